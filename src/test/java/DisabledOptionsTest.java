/*
 * Starts the MIDlet with two extra JAD lines that disable sound and vibration. It then checks that
 * the options menu shows only its other two entries, that selection wraps between them, and that
 * both flags are off.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class DisabledOptionsTest {
    @Test
    public void soundAndVibrationAreHiddenWhenTheJadDisablesThem() throws Exception {
        Phone.start("SOUNDDISABLED: 1", "VIBRATIONDISABLED: 1");
        MenuCanvas menu = Phone.skipSplash();
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        assertEquals("Hilfe\nInfo\n", Phone.text(menu));
        Phone.press(Phone.DOWN);
        assertEquals("Info", Phone.selected(menu));
        Phone.press(Phone.DOWN);
        assertEquals("Hilfe", Phone.selected(menu));
        assertFalse(Rotk.soundEnabled);
        assertFalse(Rotk.vibrationEnabled);
    }
}
