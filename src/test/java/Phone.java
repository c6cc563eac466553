import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs Rotk in MicroEmulator's headless mode with the start's device and JAD, presses its keys and
 * reads its screens and record stores. One start per JVM: the MIDlet keeps static state.
 */
final class Phone {
    static final int LEFT_SOFT = 21, RIGHT_SOFT = 22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts Rotk with Rotk.jad plus the given JAD lines, and waits for the splash. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("rotk", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("Rotk.jad")), "UTF-8"));
        for (String line : jadLines) out.write(line + "\n");
        out.close();
        Headless.main(new String[] {"--device", "org/microemu/device/default/rotk-device.xml",
            "--propertiesjad", jad.getPath(), "--appclassloader", "system", "Rotk"});
        waitFor("the splash", () -> menuMode() == 5);
    }

    /** From the splash: a key once the first 2000 ms are past opens the main menu. */
    static MenuCanvas skipSplash() {
        long end = System.currentTimeMillis() + 8000;
        while (menuMode() == 5 && System.currentTimeMillis() < end) press(53);
        return waitForMenu(7);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    static int menuMode() {
        Displayable d = screen();
        return d instanceof MenuCanvas && ((MenuCanvas) d).isShown() ? ((MenuCanvas) d).getMode() : -1;
    }

    static MenuCanvas waitForMenu(int mode) {
        waitFor("menu mode " + mode, () -> menuMode() == mode);
        return (MenuCanvas) screen();
    }

    /** Presses a key for about two frames of the game loop, as a finger does. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(100);
        display().keyReleased(key);
        sleep(60);
    }

    static void press(int... keys) {
        for (int key : keys) press(key);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        waitFor(what, done, 10000);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) { }
            }
        } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        throw new IllegalArgumentException(name);
    }

    /** The menu screen's lines as it shows them. */
    static String text(MenuCanvas menu) {
        StringBuilder b = new StringBuilder();
        for (String line : (String[]) get(menu, "currentText")) if (line != null) b.append(line).append('\n');
        return b.toString();
    }

    static String selected(MenuCanvas menu) {
        return ((String[]) get(menu, "currentText"))[(Integer) get(menu, "selected")];
    }

    /** Counts the pixels of one colour in what the screen paints. */
    static int pixels(MenuCanvas screen, int rgb) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Graphics g = image.getGraphics();
        screen.paint(g);
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : argb) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** The "hi" store as names and scores, then the sound and vibration flags. */
    static String highScores() throws Exception {
        java.io.DataInputStream hi = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("hi")));
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < 5; i++) table.append(hi.readUTF()).append(' ').append(hi.readInt()).append(' ');
        return table.append(hi.readBoolean()).append(' ').append(hi.readBoolean()).toString();
    }

    /** Record 1 of a store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] bytes = rs.getRecord(1);
            rs.closeRecordStore();
            return bytes;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }
}
