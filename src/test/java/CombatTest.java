/*
 * Plays level 4 against an archer and two orcs in one run, with the tests running in name order
 * and building on each other. The archer found in test a is kept in a static field for the later
 * tests. Each test starts where the previous one left the player and the enemies. Assertions read
 * state numbers, health and ammo by reflection.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 4: the archer, knives, the special, the follow-up blow, and orcs waiting and patrolling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Set in test a and used by tests ab to c; if test a fails it stays null and those tests fail
     * with it.
     */
    static Actor archer;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.skipSplash();
        Play.startLevel(4, 0, 2, 3);
    }

    @Test
    public void a_theArcherShootsAndTheHealthBarFalls() {
        Play.walkToX(175);
        archer = Play.find("o");
        assertEquals(6, archer.stateMachine.state);
        Phone.waitFor("an arrow", () -> archer.overlaySpeed != 0, 5000);
        Phone.waitFor("the hit", () -> Play.player().getHealth() < 100, 5000);
        assertEquals(95, Play.player().getHealth());
        assertTrue(Play.game().healthBar[2] < GameSettings.healthBarRect[2]);
    }

    @Test
    public void ab_afterACloseFightTheArcherBacksOffAndShootsAgain() {
        java.util.function.IntSupplier previous = () -> (Integer) Phone.get(archer.stateMachine, "previousState");
        Play.walkToX(archer.getX() + 40);
        // Passes once the archer has left state 6 or already records 7 as its previous state; the
        // second condition still catches a close fight that ended between two polls.
        Phone.waitFor("the close fight", () -> archer.stateMachine.state != 6 || previous.getAsInt() == 7, 5000);
        Play.walkToX(archer.getX() + 75);
        int health = Play.player().getHealth();
        // Needs a shot that starts in state 6 after state 7, with positive overlaySpeed, unlike
        // the knife's negative speed in test b.
        Phone.waitFor("a shot from state 7", () -> archer.stateMachine.state == 6 && previous.getAsInt() == 7
            && archer.overlaySpeed > 0, 15000);
        Phone.waitFor("the hit, and its end", () -> Play.player().getHealth() < health && Play.player().state != 6, 5000);
    }

    @Test
    public void b_aKnifeSpendsEnergyAndHits() {
        // Key 7 throws a knife, leaving 24 ammo straight after the press.
        Phone.press(55);
        assertEquals(24, Play.player().ammo);
        assertTrue(Play.player().overlaySpeed < 0);
        Phone.waitFor("the knife to hit", () -> archer.getHealth() == 30, 3000);
    }

    @Test
    public void c_theSpecialHurtsEveryEnemyInView() {
        Phone.waitFor("the cooldown", () -> Play.player().state == 0, 3000);
        Phone.sleep(800);
        // Key 0 is pressed only while the player is in state 0, so polls during the special's
        // animation do not fire it again. That is why exactly one of the level's 3 specials is
        // spent below.
        Phone.waitFor("the special", () -> {
            if (Play.player().state == 0) Phone.press(48);
            return archer.state == 7;
        }, 6000);
        assertEquals(2, Play.game().specials);
        assertEquals(1, Play.stat("score"));
        assertTrue(Play.texts(), Play.texts().contains("+200"));
    }

    @Test
    public void d_aSecondBlowStraightAfterIsTheFollowUp() {
        Phone.sleep(800);
        Play.strike(true);
        Phone.sleep(400);
        Phone.press(51);
        assertEquals(3, Play.player().state);
    }

    @Test
    public void e_orcsWaitPatrolThenApproachAndAttack() {
        Play.walkToY(180);
        Play.walkToX(390);
        Play.walkToY(168);
        Actor[] orcs = new Actor[2];
        for (Object o : Play.actors()) {
            Actor a = (Actor) o;
            // The two orcs past x 400 are told apart by position: the one beyond 440 goes in slot
            // 1 as the patroller, the nearer one in slot 0 as the waiting orc.
            if (a.hasTag("o") && a.getX() > 400) orcs[a.getX() > 440 ? 1 : 0] = a;
        }
        Actor waiting = orcs[0], patrol = orcs[1];
        assertEquals(5, patrol.stateMachine.state);
        int x = patrol.getX();
        Phone.sleep(1000);
        assertTrue(patrol.getX() > x);
        Phone.sleep(1000);
        assertEquals(8, waiting.stateMachine.state);
        int health = Play.player().getHealth();
        // After key 9 the waiting orc must leave state 8 for state 1 and then cost the player
        // health.
        Phone.press(57);
        Phone.waitFor("the waiting orc to come", () -> waiting.stateMachine.state == 1, 4000);
        Phone.waitFor("its blow", () -> Play.player().getHealth() < health, 10000);
    }
}
