import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** SoundManager as the game calls it, playing through the MMAPI stand-in in stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static boolean playing(int sound) {
        // Reads the static players array; a player counts as playing only while its state is
        // STARTED, so a stopped, finished or stub player reads as not playing.
        Player player = ((Player[]) Phone.get(SoundManager.class, "players"))[sound];
        return player.getState() == Player.STARTED;
    }

    static int pending() {
        // The byte pendingSound is read from the instance; the tests wait for it to return to -1
        // once a sound has ended.
        return (Byte) Phone.get(Rotk.soundManager, "pendingSound");
    }

    @Test
    public void a_splashSoundEndsThenTheNextPlaysAndOthersWaitTheirTurn() {
        Phone.waitFor("the splash sound", () -> playing(15), 3000);
        Rotk.soundManager.playSound((byte) 8);
        assertFalse(playing(8));
        // While sound 15 plays, playSound(8) starts nothing, and pending still holds 15.
        assertEquals(15, pending());
        Phone.waitFor("the end of the splash sound", () -> pending() == -1, 5000);
        assertFalse(playing(15));
        Rotk.soundManager.playSound((byte) 8);
        assertTrue(playing(8));
        Phone.waitFor("the end of the chest sound", () -> pending() == -1, 5000);
    }

    @Test
    public void ab_aSoundThatFailsToStartLetsTheNextPlay() {
        Player[] players = Phone.get(SoundManager.class, "players");
        Player chest = players[8];
        // Swaps in a player whose start always throws, then puts the chest player back before
        // asserting, so later tests find it in place.
        players[8] = new Player() {
            public void start() throws MediaException { throw new MediaException("busy"); }
            public void stop() { }
            public void deallocate() { }
            public int getState() { return 0; }
            public void addPlayerListener(PlayerListener listener) { }
        };
        Rotk.soundManager.playSound((byte) 8);
        players[8] = chest;
        // A failed start leaves nothing pending, so sound 4 plays at once.
        assertEquals(-1, pending());
        Rotk.soundManager.playSound((byte) 4);
        assertTrue(playing(4));
    }

    @Test
    public void b_turningSoundOffStopsWhatPlaysAndSilencesTheRest() throws Exception {
        MenuCanvas menu = Phone.skipSplash();
        Phone.waitFor("silence", () -> pending() == -1, 5000);
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
        // Checks which menu line is shown before the next soft key press acts on it.
        assertEquals("Ton: Ein\n", Phone.text(menu));
        Rotk.soundManager.playSound((byte) 14);
        assertTrue(playing(14));
        // Turning sound off must stop sound 14, clear pending, and keep later playSound calls
        // silent.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Rotk.soundEnabled);
        assertFalse(playing(14));
        assertEquals(-1, pending());
        Rotk.soundManager.playSound((byte) 4);
        assertFalse(playing(4));
        assertEquals(-1, pending());
    }
}
