import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet that owns the game thread, swaps screens and keeps two record stores: "save" for progress
 * and "hi" for the score table plus the sound and vibration settings.
 */
public final class Rotk extends MIDlet implements Runnable
{
    public static int level;
    public static int coins;
    public static int lives;
    public static int specials;
public static SoundManager soundManager;

    
    
    public static String buildVersion;
    private static Display display;
    private long lastFrameTime, currentTime;
    
    // thread object
    private Thread gameThread;
    private Screen activeScreen;
    private Screen nextScreen;
    private byte screenId;
    
    private static final int[] defaultScores = {10000, 9000, 8000, 7000, 100};
    public static int[] scores = defaultScores;
    /**
     * Starts out sharing the defaultNames array itself, so the default score table shows those
     * strings as names.
     */
    public static String[] names = GameStrings.defaultNames;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationDisabled = false;
    public static boolean soundDisabled = false;
    public static int finalScore = 0;
    public static byte storyPage = (byte)-1;
    private static boolean hasSaveData = false;
    
    
    
    /**
    Initial application entry point. Sets up all static game
    variables and creates the game thread.
    */
    public void startApp()
    {
        // The display doubles as a run-once flag, so a later call to startApp sets nothing up
        // again.
        if (display == null)
        {
// add sound

soundManager = new SoundManager(this);

            display = Display.getDisplay(this);
            
            screenId = 5;
                
            buildVersion = getAppProperty("JAMDAT-BUILD");    
            if (buildVersion == null) buildVersion = getAppProperty("MIDlet-Version");
            
            // Only the property's presence counts; any value disables vibration.
            if (getAppProperty("VIBRATIONDISABLED") != null) 
            {
                vibrationDisabled = true;
                vibrationEnabled = false;
            }
            if (getAppProperty("SOUNDDISABLED") != null) 
            {
                soundDisabled = true;
                soundEnabled = false;
            }

            // Load the highscores and other persistent data
            hasSaveData = hasRecordStore();
            if (hasSaveData) loadSave();
            loadHighScores();
            
            
            // Taking this lock ensures the first screen is requested before the game thread
            // starts.
            synchronized (this)
            {
                changeScreen(screenId);
                
                // We are ready to start the game logic thread
                if (gameThread == null)
                {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
            }
        }
    }
    
    public static void toggleVibration()
    {
        vibrationEnabled = !vibrationEnabled;
        vibrate();
    }
    
    public static void vibrate()
    {
        if(vibrationEnabled)
        {
                    try { display.vibrate(200); } catch(Exception e) { }
        }
    }
    
    /**
     * Opening without create makes a missing store report false; any other failure also reports
     * false.
     */
    private static boolean hasRecordStore()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("save", false);
            if (rs != null) rs.closeRecordStore();
            return true;
        }
        catch(RecordStoreNotFoundException e){ }
        catch(Exception e){ }
        
        return false;
    }
    
    public static boolean isSaveLoaded() { return hasSaveData; }
    
    public static void deleteSave()
    {
        // Erase anything we may have loaded
        try
        {
            // If the delete throws, resetDefaults is skipped and the loaded values and save flag
            // stay as they were.
            RecordStore.deleteRecordStore("save");
            resetDefaults();
        }
        catch(Exception e){ }
    }
    
    /**
     * Record 1 holds four ints in this order: level, coins, lives, specials (16 bytes). The order
     * must match saveProgress. If the record is short, the fields read before the error keep their
     * new values and the rest keep their old ones.
     */
    public static void loadSave()
    {
        if (hasRecordStore())
        {
            RecordStore rs = null;
            byte[] bytes = null;
            
            try
            {
                rs = RecordStore.openRecordStore("save", false);
                bytes = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
            }
            catch(Exception e){ try { if (rs != null) rs.closeRecordStore(); } catch (Exception x) { } }

            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            
            try
            {
                if (bytes != null)
                {
                    bais = new ByteArrayInputStream(bytes);
                    dis = new DataInputStream(bais);
                    level = dis.readInt();
                    coins = dis.readInt();
                    lives = dis.readInt();
                    specials = dis.readInt();
                    
                    try { dis.close(); dis = null; } catch (Exception e){ }
                    try { bais.close(); bais = null; } catch (Exception e){ }
                }
            }
            catch(Exception e){}
            finally
            {
                dis = null;
                bais = null;
            }
        }
        else
        {
            resetDefaults();
        }
    }
    
    private static void resetDefaults()
    {
        hasSaveData = false;
        level = 1;
        coins = 0;
        lives = 3;
        specials = 3;
    }
    
    /**
     * The statics are updated even when the write later fails.
     */
    public static void saveProgress(int level, int coins, int lives, int specials)
    {
        Rotk.level = level;
        Rotk.coins = coins;
        Rotk.lives = lives;
        Rotk.specials = specials;
        // A fresh store gets the first record through addRecord, which makes it record 1. Later
        // saves overwrite record 1.
        boolean add = !isSaveLoaded();
        
        // Try opening with create=true to avoid an exists test
        RecordStore rs = null;
        try { rs = RecordStore.openRecordStore("save", true); }
        catch(Exception e){}

        if (rs != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] bytes = null;
            
            try
            {
                
                dos.writeInt(Rotk.level);
                dos.writeInt(Rotk.coins);
                dos.writeInt(Rotk.lives);
                dos.writeInt(Rotk.specials);
                
                bytes = baos.toByteArray();
                dos.close();
                dos = null;
                baos = null;
            }
            catch (Exception e)
            {
                // bytes stays null if serialization failed
            }
            
            // If serialization was successful, write to the recstore
            if (bytes != null)
            {
                try
                {
                    if (add) rs.addRecord(bytes, 0, bytes.length);
                    else rs.setRecord(1, bytes, 0, bytes.length);
                    
                    rs.closeRecordStore();
                    rs = null;

                    // If we've opened the record store, we've definitely
                    // added a record, with even invalid formatted data
                    hasSaveData = true;
                }
                catch (Exception e)
                {
                    // eat the error
                }
            }
            // A failed write leaves the store open; it is closed here.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
        }
    }
    
    /**
     * The layout is, per entry, a UTF name then an int score, then the sound flag and the
     * vibration flag. The number of entries must match what saveHighScores wrote. A missing store
     * is recreated with the defaults.
     */
    public static void loadHighScores()
    {
        RecordStore rs = null;
        byte[] bytes = null;
        
        try
        {
            rs = RecordStore.openRecordStore("hi", false);
            bytes = rs.getRecord(1);
        }
        catch(RecordStoreNotFoundException e)
        {
            resetHighScores(true);
            return;
        }
        catch(RecordStoreException e){ }
        
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        
        int i = 0;
        
        try
        {
            // Fresh arrays are used so that reading never writes into the shared default arrays.
            scores = new int[GameStrings.defaultNames.length];
            names = new String[GameStrings.defaultNames.length];
            
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            for (i = 0; i < GameStrings.defaultNames.length; i++)
            {
                names[i] = dis.readUTF();
                scores[i] = dis.readInt();
            }
            soundEnabled = dis.readBoolean();
            vibrationEnabled = dis.readBoolean();
            try { dis.close(); dis = null; } catch (Exception e){ }
            try { bais.close(); bais = null; } catch (Exception e){ }
            try { rs.closeRecordStore(); rs = null; } catch (Exception e) { }
        }
        catch(Exception e)
        {
            // An unreadable table is replaced by a copy of the defaults, which is written back:
            // added when record 1 could not be read, else over it.
            for (i = 0; i < names.length; i++) { names[i] = GameStrings.defaultNames[i]; scores[i] = defaultScores[i]; }
            saveHighScores(bytes == null);
        }
        finally
        {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
            rs = null;
            dis = null;
            bais = null;
        }
    }
    
    /**
     * Assigns the default arrays themselves rather than copies.
     */
    public static void resetHighScores(boolean add)
    {
        names = GameStrings.defaultNames;
        scores = defaultScores;
        saveHighScores(add);
    }
    
    public static void saveHighScores(boolean add)
    {
        // Try opening with create=true to avoid an exists test
        RecordStore rs = null;
        try { rs = RecordStore.openRecordStore("hi", true); }
        catch(RecordStoreException e){}

        if (rs != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] bytes = null;
            
            try
            {
                for (int i = 0; i < scores.length; i++)
                {
                    dos.writeUTF(names[i]);
                    dos.writeInt(scores[i]);
                }
                dos.writeBoolean(soundEnabled);
                dos.writeBoolean(vibrationEnabled);
                
                bytes = baos.toByteArray();
                dos.close();
                dos = null;
                baos = null;
            }
            catch (Exception e)
            {
                // bytes stays null if serialization failed
            }
            
            // If serialization was successful, write to the recstore
            if (bytes != null)
            {
                try
                {
                    if (add) rs.addRecord(bytes, 0, bytes.length);
                    else rs.setRecord(1, bytes, 0, bytes.length);
                    
                    rs.closeRecordStore();
                    rs = null;
                }
                catch (Exception e)
                {
                    // eat the error
                }
            }
            // A failed write or serialization leaves the store open; it is closed here.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
        }
    }
    
    
    
    
    /**
     * Ties qualify. With the defaults, 100 qualifies and 99 does not.
     */
    public static boolean qualifiesForHighScore(int scoreToTest)
    {
        for (int i = 0; i < scores.length; i++)
        {
            if (scoreToTest >= scores[i]) return true;
        }
        
        return false;
    }
    
    
    /**
     * The table is reloaded first so the insert works on the stored order, which runs from highest
     * to lowest. It is saved with setRecord even when nothing was inserted.
     */
    public static void insertHighScore(int scoreToInsert, String name)
    {
        loadHighScores();
        
        int index = 0;

        // find where it fits
        while (index < scores.length && scoreToInsert < scores[index]) index++;
        
        if (index < scores.length)
        {
            // defaultScores.length is 5, so we are always safe inserting at last place
            int[] oldScores = new int[defaultScores.length];
            System.arraycopy(scores, 0, oldScores, 0, scores.length);
            String[] oldNames = new String[defaultScores.length];
            System.arraycopy(names, 0, oldNames, 0, names.length);
            
            // put the value here
            int oldIndex = 0;
            
            for (int i = 0; i < scores.length; i++)
            {
                if (i == index)
                {
                    scores[i] = scoreToInsert;
                    names[i] = name;
                }
                else
                {
                    scores[i] = oldScores[oldIndex];
                    names[i] = oldNames[oldIndex];
                    
                    oldIndex++;
                }
            }
        }
        
        saveHighScores(false);
    }
    
    
    
    /**
    This method changes the game state when a different game(Screen) flow is required.
    Calling this method allows the game thread to start transitioning towards
    the supplied "mode", specifying which class should be rendered to the display.
    */
    private synchronized void changeScreen(byte mode)
    {
        // Modes 9 and 1 share the settings screen, 11 opens the high score form and 127 calls
        // destroyApp. Every other mode is handed to MenuCanvas.
        if ( mode == 9 || mode == 1 )
        {
            nextScreen = new GameSettings();
        }
        else if ( mode == 11 )
        {
            nextScreen = new HighScoreForm(finalScore);
        }else if(mode == 127){

destroyApp(false);

        }
        else
        {
            nextScreen = new MenuCanvas(mode, storyPage);
        }
        // The new screen is only requested here. The run loop makes it active once the display
        // reports it as current.
        display.setCurrent((Displayable)nextScreen);
    }
    
    /**
    Called when the MIDlet is paused. Disregarded in Rotk
    */
    public void pauseApp()
    {
    }
    
    /**
    Called when the application is to be terminated.
    */
    public void destroyApp(boolean finalize)
    {
        // destroy the screens, game thread
        releaseResources(true);
        
        // notify the application that we're done
        if (!finalize) notifyDestroyed();
    }
    
    /**
    This method performs the following:
    <p><ul><li>Stops the game thread if requested
    <li>Calls all the screen's release methods</ul>
    */
    private synchronized void releaseResources(boolean kill)
    {
        Thread kthread;
        if (kill && gameThread != null)
        {
            kthread = gameThread;
            // Clearing the field ends the run loop's while test, so join returns after the loop's
            // current pass and sleep. On the game thread itself (exit from the menu) there is
            // nothing to wait for: its loop ends when this pass returns.
            gameThread = null;

            // wait for thread to exit before releasing all resources
            try { if (kthread != Thread.currentThread()) kthread.join(); }
            catch (Exception e) { }
        }
        
        if (activeScreen != null)
        {
            activeScreen.releaseResources();
            activeScreen = null;
        }
        if (nextScreen != null)
        {
            nextScreen.releaseResources();
            nextScreen = null;
        }
        
    }
    
    /**
    This method performs the following:
    <p><ul><li> replaces <b>activeScreen</b> with <b>nextScreen</b> once the
    display shows it
    <li>Call the layout, timer and refresh code for the active Screen
    </ul>
    */
    public void run()
    {
        long sml;
        
        // Get the currentTime of the physics frame
        currentTime = System.currentTimeMillis();

Thread thisThread = Thread.currentThread();
        // The loop keeps running only while gameThread still refers to this thread.
        while (gameThread == thisThread)
        {
            try
            {
                boolean firstSlice = true;
                
                lastFrameTime = currentTime;
                
                // Trivial game loop
                currentTime = System.currentTimeMillis();
                
                long delta = currentTime - lastFrameTime;
                
                // A long stall becomes at most 200 ms, which is eight 25 ms timer slices.
                if (delta > 200) delta = 200;
                
                
                if (nextScreen != null)
                {
                    // Swap in the next screen once the display is showing it
                    if (nextScreen == display.getCurrent())
                    {
                        // onHide is called before releaseResources so the outgoing screen is told
                        // it is hidden before its resources go.
                        if (activeScreen != null) activeScreen.onHide();

                        if (activeScreen != null) activeScreen.releaseResources();
                        activeScreen = nextScreen;
                        // screenId follows the mode of the screen actually shown.
                        screenId = activeScreen.getMode();
                        nextScreen = null;
                        activeScreen.markShown();
                    }
                }
                else if (activeScreen != null && activeScreen.isShown())
                {
                    activeScreen.onLayout((int) delta);
                    
                    // Step the screen's timer in slices of at most 25 ms
                    while(delta > 25)
                    {
                        // Only the first slice of a frame has firstSlice true. A 60 ms delta steps
                        // 25 (true), 25 (false), 10 (false).
                        activeScreen.updateTimer(25, firstSlice);
                        delta -= 25;
                        firstSlice = false;
                    }
                    // A zero delta produces no timer call.
                    if (delta > 0)
                    {
                        activeScreen.updateTimer(delta, firstSlice);
                    }
                    
                    activeScreen.refresh();
                    
                    // A screen asks to move on by making getLastMode differ from getMode.
                    if (activeScreen.getLastMode() != activeScreen.getMode())
                    {
                        changeScreen(activeScreen.getLastMode());
                    }
                }
                
                // This is 40 plus the time the frame took, so it is never below 40, and the floor
                // raises it to at least 50. A 15 ms frame sleeps 55 ms.
                sml = 40 - (currentTime - System.currentTimeMillis());
                
                if (sml < 50) sml = 50;
                Thread.sleep(sml);
            }
            catch(Exception e){}
        }
    }
}
