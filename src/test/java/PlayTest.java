/*
 * Plays level 1 from a new game through to level 2 in one MIDlet run, each test picking up where
 * the previous one left the player. The tests run in name order and depend on it: position,
 * health, lives, score and the floors reached all carry over. Each test's walking route assumes
 * the floor the player ended on before. Assertions read the play screen's fields by reflection and
 * read the save store written at the level's end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 1 played through as a new user does, from "Neues Spiel" to level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.skipSplash();
        // The first left soft picks Neues Spiel and the second starts level 1 from story page 1.
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor("level 1", () -> Phone.screen() instanceof GameSettings && Play.game().isShown());
    }

    @Test
    public void a_levelOneOpensWithTheHud() {
        GameSettings game = Play.game();
        assertEquals(GameSettings.healthBarRect[2], game.healthBar[2]);
        assertEquals(2, Play.stat("lives"));
        assertEquals(3, game.specials);
        assertEquals(40, Play.player().getX());
        assertEquals(168, Play.player().getY());
        assertNotNull(GameSettings.hudImage);
    }

    @Test
    public void b_walkingMovesThePlayerAndTheCameraWhichSpawnsTheGoblin() {
        // Holds the RIGHT direction key directly for 500 ms; the player must move beyond x 45 from
        // its start at 40.
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.sleep(500);
        Phone.display().keyReleased(Phone.RIGHT);
        assertTrue(Play.player().getX() > 45);
        Play.walkToY(156);
        Play.walkToY(168);
        // Walking only up and down keeps the camera at 0 with no goblin yet. Walking right to 150
        // then scrolls the camera and the goblin appears.
        assertEquals(0, Play.scrollX());
        assertNull(Play.find("g"));
        Play.walkToY(155);
        Play.walkToX(150);
        assertTrue(Play.scrollX() > 0);
        assertNotNull(Play.find("g"));
    }

    @Test
    public void c_meleeKillsTheGoblinForPoints() {
        Actor goblin = Play.find("g");
        Play.fight(goblin, 30000);
        assertTrue(Play.texts(), Play.texts().contains("+100"));
        // The score stat counts kills: 1 after this goblin, and 2 after the second one in test f.
        assertEquals(1, Play.stat("score"));
        assertEquals(100, Play.stat("coins"));
        Phone.waitFor("the body to go", () -> Play.find("g") == null, 3000);
    }

    @Test
    public void d_aHitOpensTheChestWhichHeals() {
        Play.walkToY(155);
        Play.walkToX(112);
        Play.walkToY(168);
        int health = Play.player().getHealth();
        Play.strike(false);
        assertTrue(Play.texts(), Play.texts().contains("+50 Energie"));
        assertEquals(1, Play.stat("chestsOpened"));
        // The chest heals 50 but health is capped at 100, so 70 health becomes 100 and 40 becomes
        // 90.
        assertEquals(Math.min(100, health + 50), Play.player().getHealth());
    }

    @Test
    public void e_theLadderLeadsUpAndDownBetweenFloors() {
        Play.walkToX(240);
        Play.walkToY(156);
        Play.climb(50);
        // Floors are compared by identity with the level records: on record 1 the player's y is
        // below 120, and on record 0 it is above 144.
        assertSame(Play.record(1), Play.floor(Play.player()));
        assertTrue(Play.player().getY() < 120);
        Play.climb(56);
        assertSame(Play.record(0), Play.floor(Play.player()));
        assertTrue(Play.player().getY() > 144);
        Play.climb(50);
        assertSame(Play.record(1), Play.floor(Play.player()));
    }

    @Test
    public void f_aBlowFromBehindDoesDoubleDamage() {
        Actor goblin = Play.find("g");
        // The second goblin waits in state 8, and one blow from x 285 leaves it at 10 health with
        // the double-damage text.
        assertEquals(8, goblin.stateMachine.state);
        Play.walkToY(96);
        Play.walkToX(285);
        Play.strike(true);
        assertEquals(10, goblin.getHealth());
        assertTrue(Play.texts().contains("Doppelter Schaden"));
        Play.fight(goblin, 30000);
        assertEquals(2, Play.stat("score"));
    }

    @Test
    public void g_aJumpDownHurtsAndTheSecondChestRestoresHealth() {
        Play.walkToX(176);
        int health = Play.player().getHealth();
        Play.jump();
        assertSame(Play.record(0), Play.floor(Play.player()));
        // Dropping from record 1 to record 0 costs at least 48 health.
        assertTrue(Play.player().getHealth() <= health - 48);
        Play.walkToX(240);
        Play.walkToY(156);
        Play.climb(50);
        Play.walkToY(85);
        Play.walkToX(250);
        Play.strike(true);
        assertTrue(Play.texts().contains("Maximale Energie"));
        assertEquals(100, Play.player().getHealth());
    }

    @Test
    public void h_theTrapdoorDropsThePlayerWhoSpendsALife() {
        // Walking to x 384 reaches the trapdoor. The player goes inactive while falling, then
        // comes back active left of x 380 with full health and one life fewer.
        Play.walkToY(100);
        Play.walkToX(384);
        Phone.waitFor("the fall", () -> !Play.player().active, 8000);
        Phone.waitFor("the respawn", () -> Play.player().active, 6000);
        assertEquals(1, Play.stat("lives"));
        assertTrue(Play.player().getX() < 380);
        assertEquals(100, Play.player().getHealth());
    }

    @Test
    public void i_aJumpOverTheGapReachesTheExit() throws Exception {
        Play.walkToY(80);
        Play.walkToX(450);
        Play.walkToY(96);
        Play.walkToX(522);
        // The jump from x 522 must land on record 2 without losing health, unlike the drop in test
        // g.
        Play.jump();
        assertSame(Play.record(2), Play.floor(Play.player()));
        assertEquals(100, Play.player().getHealth());
        Play.walkToX(625);
        Phone.waitFor("the summary", () -> (Boolean) Phone.get(Play.game(), "levelComplete"));
        assertEquals(100, Play.stat("completionPercent"));
        assertEquals(1000, Play.stat("bonus"));
        // The save already names level 2, with the summary's coins and the one life left after the
        // trapdoor.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(Phone.record("save")));
        assertEquals(2, save.readInt());
        assertEquals(Play.stat("coins"), save.readInt());
        assertEquals(1, save.readInt());
    }

    @Test
    public void j_weiterOpensTheNextStoryPageAndStartTheNextLevel() {
        Phone.press(Phone.LEFT_SOFT);
        MenuCanvas page = Phone.waitForMenu(10);
        // Weiter leads to story page 2, whose left soft key starts level 2 with the life count
        // carried over.
        assertEquals(2, page.getPageIndex());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("level 2", () -> Phone.screen() instanceof GameSettings && Play.game().isShown());
        assertEquals(2, Play.stat("levelNumber"));
        assertEquals(1, Play.stat("lives"));
    }
}
