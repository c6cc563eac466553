/*
 * Walks the menus of one MIDlet run test by test in name order, and each test waits for the main
 * menu and returns to it. State carries over between tests. Test b relies on no save existing yet,
 * c creates one at level 1, d replaces it with level 4, and e needs that save to get the overwrite
 * question. The save and hi record stores are read directly, and the menu's text and selection are
 * read by reflection.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The menu jobs, in one run of the MIDlet: each test starts at the main menu and ends there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The colour the disabled continue entry is drawn in; counting its pixels tells whether that
     * entry is greyed.
     */
    static final int GREY = 0x777777;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static int savedLevel() throws Exception {
        byte[] save = Phone.record("save");
        // The save's first int is its level; -1 means no save store exists.
        return save == null ? -1 : new DataInputStream(new ByteArrayInputStream(save)).readInt();
    }

    @Test
    public void a_splashGivesWayToTheMainMenu() {
        // Unlike the other test classes, no key skips the splash here: the main menu must appear
        // on its own within 8 seconds.
        Phone.waitFor("the main menu", () -> Phone.menuMode() == 7, 8000);
        assertEquals("Neues Spiel\nSpiel fortsetzen\nBestenliste\nOptionen\nBeenden\n", Phone.text((MenuCanvas) Phone.screen()));
    }

    @Test
    public void b_withNoSaveContinueIsGreyAndSkipped() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        assertEquals(-1, savedLevel());
        assertTrue(Phone.pixels(menu, GREY) > 0);
        // With no save, UP from the first entry wraps to the last, and DOWN from the first skips
        // the greyed entry and lands on Bestenliste.
        Phone.press(Phone.UP);
        assertEquals("Beenden", Phone.selected(menu));
        Phone.press(Phone.DOWN);
        assertEquals("Neues Spiel", Phone.selected(menu));
        Phone.press(Phone.DOWN);
        assertEquals("Bestenliste", Phone.selected(menu));
        Phone.press(Phone.UP);
        assertEquals("Neues Spiel", Phone.selected(menu));
    }

    @Test
    public void c_newGameOpensStoryPageOneAndSaves() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, menu.getMode());
        assertEquals(1, menu.getPageIndex());
        assertTrue(Phone.text(menu).startsWith("Pfade der Toten\nAragorn"));
        assertEquals("Start", Phone.get(menu, "leftSoftKey"));
        // Choosing Neues Spiel writes a level-1 save already on the story page, before any level
        // starts.
        assertEquals(1, savedLevel());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, menu.getMode());
    }

    @Test
    public void d_continueOpensTheStoryPageOfTheSavedLevel() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        // No grey is painted, because the save from test c has made continue selectable.
        assertEquals(0, Phone.pixels(menu, GREY));
        Rotk.saveProgress(4, 0, 2, 3);
        Phone.press(Phone.DOWN);
        assertEquals("Spiel fortsetzen", Phone.selected(menu));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, menu.getMode());
        assertEquals(4, menu.getPageIndex());
        assertTrue(Phone.text(menu).startsWith("Minas Tirith\nAragorn wird gerufen"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_newGameOverASaveAsksFirst() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(12, menu.getMode());
        assertTrue(Phone.text(menu).contains("gel\u00f6scht"));
        // Right soft declines and keeps the level-4 save. The two left soft presses then confirm
        // and open story page 1 with a new level-1 save.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, menu.getMode());
        assertEquals(4, savedLevel());
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(10, menu.getMode());
        assertEquals(1, menu.getPageIndex());
        assertEquals(1, savedLevel());
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void f_highScoresAreShownAndResetAfterYes() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        // 9500 ranks second, between AAA's 10000 and BBB's 9000.
        Rotk.insertHighScore(9500, "ZZZ");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(2, menu.getMode());
        assertEquals("ZZZ", Rotk.names[1]);
        // The first reset question is answered no with right soft, so ZZZ stays. The later left
        // soft pair answers yes and resets the table to AAA through EEE.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(2, menu.getMode());
        assertTrue(Phone.highScores().startsWith("AAA 10000 ZZZ 9500 BBB 9000 "));
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(2, menu.getMode());
        assertTrue(Phone.highScores().startsWith("AAA 10000 BBB 9000 CCC 8000 DDD 7000 EEE 100 "));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void g_optionsHelpPagesAndCredits() {
        MenuCanvas menu = Phone.waitForMenu(7);
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertEquals("Hilfe\nTon\nVibration\nInfo\n", Phone.text(menu));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, menu.getMode());
        assertTrue(Phone.text(menu).startsWith("Anleitungen\n\n2 - nach oben\n"));
        Phone.press(Phone.DOWN);
        // DOWN on a help page moves the selection by a whole page of lines, and UP brings it back
        // to 0.
        assertEquals(menu.linesPerPage, (int) (Integer) Phone.get(menu, "selected"));
        Phone.press(Phone.UP);
        assertEquals(0, (int) (Integer) Phone.get(menu, "selected"));
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(14, menu.getMode());
        assertTrue(Phone.text(menu).contains("Version: 1.0.0"));
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    }

    @Test
    public void h_soundAndVibrationTogglesAreKeptInTheHiStore() throws Exception {
        MenuCanvas menu = Phone.waitForMenu(7);
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("Ton: Ein\n", Phone.text(menu));
        // Left soft on the single Ton line turns sound off and stores it at once, so the hi store
        // ends with false for sound and true for vibration.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, menu.getMode());
        assertTrue(Phone.highScores().endsWith("false true"));
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("Ton: Aus\n", Phone.text(menu));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("Vibration: Ein\n", Phone.text(menu));
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("Vibration: Aus\n", Phone.text(menu));
        assertTrue(Phone.highScores().endsWith("false false"));
        // Toggling sound once more stores true for sound, while vibration stays false.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertTrue(Phone.highScores().endsWith("true false"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, menu.getMode());
    }
}
