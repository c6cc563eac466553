/*
 * Checks that the last main-menu entry asks for confirmation and that the right soft key cancels
 * back to mode 7. It then confirms the exit and checks that this stops the MIDlet's game thread
 * and replaces the current MIDlet.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidletAndItsThread() throws Exception {
        Phone.start();
        MenuCanvas menu = Phone.skipSplash();
        MIDlet rotk = MIDletBridge.getCurrentMIDlet();
        Thread gameThread = Phone.get(rotk, "gameThread");
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertTrue(Phone.text(menu).contains("beenden?"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, menu.getMode());
        Phone.press(Phone.UP, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        assertNotSame(rotk, MIDletBridge.getCurrentMIDlet());
    }
}
