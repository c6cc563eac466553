/*
 * Starts each level from a save and checks that the totals the game computes match what its level
 * records place. It then opens the chests near the start and exercises floors, pause and the
 * troll. The static items set gathers chest items across all tests, so its final check in test e
 * holds only after tests a to d have run first in name order. Each test ends with quit, which
 * returns to the main menu that the next startLevel needs.
 */
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Each level as GameSettings loads it; the chests near the starts; the troll hit; pause and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    /**
     * Items 0 to 9, taken from chest types 30 to 39. add fails on a duplicate, so no two chests in
     * any level may give the same item.
     */
    static final TreeSet<Integer> items = new TreeSet<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.skipSplash();
    }

    /** Checks the loaded level's totals against what it places, and notes its chests' items. */
    static void checkLevel(int level) {
        GameSettings game = Play.startLevel(level, 0, 2, 3);
        Vector records = Phone.get(game, "levelObjects");
        int chests = 0, enemies = 0, exits = 0;
        for (int r = 0; r < records.size(); r++) {
            short[] record = (short[]) records.elementAt(r);
            // Objects start at index 4. An object of type 1 takes five shorts and any other type
            // takes four, so in a record holding a type-1 object and then a chest, the types are
            // read at indices 4 and 9.
            for (int k = 4; k < record.length; k += record[k] == 1 ? 5 : 4) {
                int type = record[k];
                if (type >= 30 && type <= 39) { chests++; assertTrue(items.add(type - 30)); }
                if (type >= 51 && type <= 56 || type >= 61 && type <= 63) enemies++;
                if (type == 29) exits++;
            }
        }
        assertEquals(Play.stat("totalChests"), chests);
        assertEquals(Play.stat("maxScore"), enemies);
        assertEquals(1, exits);
        // Compares by identity: the player's AI must stand on the very record the game names by
        // levelIndex.
        assertSame(Play.record(Play.stat("levelIndex")), Play.floor(Play.player()));
    }

    /** Opens the chest at x on the floor line y with a blow from its left. */
    static void openChest(int x, int y, String item) {
        Play.walkToY(y);
        Play.walkToX(x - 20);
        Play.strike(true);
        assertTrue(Play.texts(), Play.texts().contains(item));
    }

    static void quit() {
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.waitForMenu(7);
    }

    /** How many pixels wide the actor paints itself, 20 rows below its top. */
    static int paintedWidth(Actor actor) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 200);
        actor.paint(image.getGraphics(), actor.getX() - 120, actor.getY() - 150);
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, actor.getTop(actor.getY() - 150) + 20, 240, 1);
        int n = 0;
        // A mutable MIDP image starts white, so any pixel that is not white, with alpha ignored,
        // belongs to the painted actor.
        for (int p : row) if ((p & 0xFFFFFF) != 0xFFFFFF) n++;
        return n;
    }

    /** The actor standing at x, or null. */
    static Actor at(int x) {
        // Matches x exactly, so only an actor at that precise x is found, and the first match
        // wins.
        for (Object o : Play.actors()) if (((Actor) o).getX() == x) return (Actor) o;
        return null;
    }

    @Test
    public void a_levelOneActorsGoWhenTheCameraLeavesTheirFloorAndComeBackWithIt() {
        checkLevel(1);
        Play.walkToY(155);
        Play.walkToX(150);
        Play.fight(Play.find("g"), 30000);
        Play.walkToX(240);
        Play.walkToY(156);
        Play.climb(50);
        Play.walkToY(96);
        Play.walkToX(285);
        Play.fight(at(310), 30000);
        assertNotNull(at(90));
        Play.walkToX(250);
        Play.walkToY(85);
        Play.strike(true);
        Play.walkToY(80);
        Play.walkToX(420);
        // At x 420 the actor at 90 is gone from the actor list, and the short at index 11 of
        // record 0 reads -1.
        assertNull(at(90));
        assertEquals(-1, Play.record(0)[11]);
        Play.walkToX(240);
        Play.walkToY(105);
        Play.climb(56);
        Play.walkToX(150);
        // Back on that floor, an actor is again at x 90, tagged c.
        assertTrue(at(90).hasTag("c"));
        quit();
    }

    @Test
    public void b_levelTwoPausesAndItsChestsGiveKnives() {
        checkLevel(2);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get(Play.game(), "paused"));
        // Holding key 6 for 400 ms while paused must leave the player at its start x of 40.
        Phone.display().keyPressed(54);
        Phone.sleep(400);
        Phone.display().keyReleased(54);
        assertEquals(40, Play.player().getX());
        // After two right soft presses the game is still paused with no quit question open; left
        // soft then resumes it.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertTrue((Boolean) Phone.get(Play.game(), "paused"));
        assertFalse((Boolean) Phone.get(Play.game(), "confirmQuit"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(Play.game(), "paused"));
        openChest(90, 168, "+5 Munition");
        assertEquals(30, Play.player().ammo);
        openChest(120, 150, "+10 Munition");
        assertEquals(40, Play.player().ammo);
        quit();
    }

    @Test
    public void c_levelThreeChestsGiveSpecialsUpToFive() {
        checkLevel(3);
        openChest(90, 168, "St\u00e4rke");
        assertEquals(4, Play.game().specials);
        openChest(120, 150, "Maximale St\u00e4rke");
        assertEquals(5, Play.game().specials);
        quit();
    }

    @Test
    public void d_levelFourChestsGiveALifeAndCoins() {
        checkLevel(4);
        openChest(290, 168, "Plus 1");
        assertEquals(3, Play.stat("lives"));
        openChest(320, 150, "+500");
        assertEquals(500, Play.stat("coins"));
        quit();
    }

    @Test
    public void e_levelsFiveAndSixChestsGiveCoinsAndTheTrollShowsItsHit() {
        checkLevel(5);
        openChest(290, 168, "+1000");
        assertEquals(1000, Play.stat("coins"));
        Play.walkToX(360);
        Actor troll = Play.find("t");
        // Reads the second of the three shorts stored per state in frameData, for state 6 at index
        // 19.
        int frameWidth = ((short[]) Phone.get(troll, "frameData"))[6 * 3 + 1];
        Phone.waitFor("the troll's hit drawn as wide as its state 6 frame", () -> {
            // Strikes toward the troll whenever it is out of state 6, and keeps polling until its
            // painted row in state 6 is exactly that frame's width.
            if (troll.state != 6) Play.strike(troll.getX() > Play.player().getX());
            int width = paintedWidth(troll);
            return troll.state == 6 && width == frameWidth;
        }, 15000);
        quit();
        checkLevel(6);
        openChest(90, 168, "+5000");
        assertEquals(5000, Play.stat("coins"));
        quit();
        // All ten items, one per chest type 30 to 39, are found across the six levels with none
        // repeated.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", items.toString());
    }
}
