/*
 * Drives level 6 to the boss's death twice in one MIDlet run and checks both ways the game ends.
 * The tests run in name order and share state: test a leaves the game on its level-complete
 * summary with 10500 coins, and test b takes that score through the high-score form. Test c first
 * fills the table with five 99999 entries, so the same win earns no place and goes straight to the
 * closing page.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 6: the boss fight ends the game, through the high-score form or to the closing page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.skipSplash();
    }

    @Test
    public void a_theBossBarFallsAndItsDeathEndsTheGame() throws Exception {
        Play.startLevel(6, 0, 5, 5);
        Play.killTheBoss();
        Phone.waitFor("the summary", () -> (Boolean) Phone.get(Play.game(), "levelComplete"), 8000);
        assertNull(Play.game().enemyBar);
        // Phone.record returns null only when no save store exists, so beating the last level must
        // leave no save behind.
        assertNull(Phone.record("save"));
        assertEquals(10500, Play.stat("coins"));
    }

    @Test
    public void b_aWinningScoreGoesToTheHighScoreFormThenTheClosingPage() throws Exception {
        Play.enterInitials("ab");
        MenuCanvas page = Phone.waitForMenu(10);
        assertEquals(0, page.getPageIndex());
        assertTrue(Phone.text(page).startsWith("Auf Mittelerde"));
        assertTrue(Phone.highScores().startsWith("AB 10500 AAA 10000 "));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu(7);
    }

    @Test
    public void c_aScoreWithNoPlaceEndsOnTheClosingPage() {
        for (int i = 0; i < 5; i++) Rotk.insertHighScore(99999, "TOP");
        Play.startLevel(6, 0, 5, 5);
        Play.killTheBoss();
        Phone.waitFor("the summary", () -> (Boolean) Phone.get(Play.game(), "levelComplete"), 8000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.waitForMenu(10).getPageIndex());
    }
}
