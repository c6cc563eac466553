/*
 * Ends the game on level 2 by letting a player with no lives left fall through the trapdoor, then
 * checks what follows. The tests run in name order in one MIDlet run. Test a dies with 5000 coins,
 * test b enters initials for that score, and test c dies again with 0 coins, which earns no place.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 2 with no life left: the self-opening trapdoor ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.skipSplash();
    }

    static void dieOnTheTrapdoor() {
        Play.walkToY(178);
        Play.walkToX(178);
        Phone.waitFor("Spielende", () -> (Boolean) Phone.get(Play.game(), "gameOver"), 15000);
    }

    @Test
    public void a_withNoLifeLeftTheGameEndsAndTheSaveIsResetToTheLevel() throws Exception {
        Play.startLevel(2, 5000, 0, 1);
        dieOnTheTrapdoor();
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(Phone.record("save")));
        // The save is rewritten as level 2, 0 coins, 2 lives and 3 specials, not the 5000 coins, 0
        // lives and 1 special the run began with.
        assertEquals("2 0 2 3", save.readInt() + " " + save.readInt() + " " + save.readInt() + " " + save.readInt());
    }

    @Test
    public void b_aQualifyingScoreEntersInitialsInUpperCaseAtTheirPlace() throws Exception {
        Play.enterInitials("xy");
        Phone.waitForMenu(7);
        assertTrue(Phone.highScores().startsWith("AAA 10000 BBB 9000 CCC 8000 DDD 7000 XY 5000 "));
    }

    @Test
    public void c_aScoreWithNoPlaceReturnsToTheMainMenu() throws Exception {
        Play.startLevel(2, 0, 0, 1);
        dieOnTheTrapdoor();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu(7);
        assertTrue(Phone.highScores().endsWith("XY 5000 true true"));
    }
}
