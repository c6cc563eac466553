import java.util.Vector;

import static org.junit.Assert.*;

/** Play helpers: the play screen, its player and actors, and walking by keys. */
final class Play {
    static GameSettings game() {
        return (GameSettings) Phone.screen();
    }

    /** From the main menu: continues a save of the given level and starts it. */
    static GameSettings startLevel(int level, int coins, int lives, int specials) {
        MenuCanvas menu = Phone.waitForMenu(7);
        Rotk.saveProgress(level, coins, lives, specials);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(level, menu.getPageIndex());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("level " + level, () -> Phone.screen() instanceof GameSettings && game().isShown());
        return game();
    }

    static Actor player() {
        return Phone.get(game(), "player");
    }

    static Vector actors() {
        return Phone.get(game(), "entities");
    }

    /** The first actor of a kind ("g", "o", "t", "b", "c", "p"), or null. */
    static Actor find(String kind) {
        Vector actors = actors();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.hasTag(kind)) return a;
        }
        return null;
    }

    static int stat(String name) {
        return (Integer) Phone.get(game(), name);
    }

    /** Holds 4 or 6 until the player's x reaches x. */
    static void walkToX(int x) {
        walk(52, 54, x, () -> player().getX());
    }

    /** Holds 2 or 8 until the player's y reaches y. */
    static void walkToY(int y) {
        walk(50, 56, y, () -> player().getY());
    }

    private static void walk(int back, int forth, int target, java.util.function.IntSupplier at) {
        int key = at.getAsInt() < target ? forth : back;
        Phone.display().keyPressed(key);
        Phone.waitFor("the player at " + target, () -> key == forth ? at.getAsInt() >= target : at.getAsInt() <= target, 30000);
        Phone.display().keyReleased(key);
        Phone.sleep(100);
    }

    /** Strikes with 1 (left) or 3 (right) and waits for the blow to end. */
    static void strike(boolean right) {
        Phone.press(right ? 51 : 49);
        Phone.waitFor("the blow", () -> player().state != 2 && player().state != 3, 3000);
    }

    /** Fights the actor until it dies: steps up to it and strikes toward it. */
    static void fight(Actor enemy, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (enemy.active && enemy.state != 7) {
            assertTrue("the fight lasted too long", System.currentTimeMillis() < end);
            Actor p = player();
            if (!p.active) { Phone.sleep(200); continue; }
            int dx = enemy.getX() - p.getX();
            if (Math.abs(enemy.getY() - p.getY()) > 4) walkToY(enemy.getY());
            else if (Math.abs(dx) > 28) walkToX(enemy.getX() - (dx > 0 ? 24 : -24));
            else strike(dx > 0);
        }
    }

    /** The texts floating over the play screen. */
    static String texts() {
        return java.util.Arrays.toString((String[]) Phone.get(game(), "floatingTexts"));
    }

    /** The floor record the actor's AI stands on. */
    static short[] floor(Actor actor) {
        return Phone.get(actor.stateMachine, "terrain");
    }

    static short[] record(int index) {
        return (short[]) ((Vector) Phone.get(game(), "levelObjects")).elementAt(index);
    }

    static int scrollX() {
        return ((TileMap) Phone.get(game(), "map")).scrollX;
    }

    /** Presses 5 and waits for the jump or fall to end. */
    static void jump() {
        Phone.press(53);
        Phone.waitFor("the landing", () -> player().stateMachine.state == -1 || !player().active, 5000);
    }

    /** Holds 2 or 8 until the player has climbed onto another floor. */
    static void climb(int key) {
        short[] from = floor(player());
        Phone.display().keyPressed(key);
        Phone.waitFor("the other floor", () -> floor(player()) != from && !player().onLadder, 15000);
        Phone.display().keyReleased(key);
        Phone.sleep(100);
    }

    /** Plays level 6 from the start to the boss's death with every special spent first. */
    static Actor killTheBoss() {
        Play.walkToY(150);
        Play.walkToX(110);
        Play.walkToY(168);
        Play.walkToX(185);
        Phone.waitFor("the boss", () -> find("b") != null, 3000);
        Actor boss = find("b");
        assertEquals(GameSettings.enemyBarRect[2], game().enemyBar[2]);
        while (game().specials > 0) {
            Phone.press(48);
            Phone.waitFor("the special", () -> player().state != 11, 3000);
            Phone.sleep(600);
        }
        assertTrue(game().enemyBar[2] < GameSettings.enemyBarRect[2] * boss.getHealth() / 400);
        fight(boss, 150000);
        return boss;
    }

    /** Leaves the game for the high-score form and enters the initials there with OK. */
    static void enterInitials(String initials) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the form", () -> Phone.screen() instanceof HighScoreForm);
        HighScoreForm form = (HighScoreForm) Phone.screen();
        ((javax.microedition.lcdui.TextField) Phone.get(form, "initialField")).setString(initials);
        Phone.display().commandAction((javax.microedition.lcdui.Command) Phone.get(form, "okCmd"), form);
    }
}
