/*
 * Runs one level of the game on a full-screen canvas. markShown reads the level resource into a
 * tile grid and a list of records, builds the tile map and sprite cache, and spawns the player; it
 * must finish before the other methods, since it sets ready and creates the map, the player and
 * the image cache. Each updateTimer call then advances the actors, resolves collisions, handles
 * death and respawn, and uses updateTriggers to spawn or despawn record entries as the camera
 * moves. paint draws tiles, y-sorted actors, floating texts, the HUD and the pause, level-complete
 * or game-over screens. Both updateTimer and paint lock the entities vector; key handlers only set
 * flags and pendingState, which getLastMode reports back.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSettings extends GameActionCanvas implements Screen {
    /**
     * Screen size and its halves, written in markShown from the canvas size after full-screen mode
     * is set, and read statically by the layout code below.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Height of the play area below the HUD (screen height minus HUD image height), used as the
     * height of every camera rectangle.
     */
    private static int panelTop;
    /**
     * Bar rectangles as {x, y, width, height}; healthBar is a working copy of healthBarRect, and
     * enemyBar is copied from enemyBarRect on the first boss spawn.
     */
    public static final int[] healthBarRect = {51, 12, 67, 4};
    public static final int[] enemyBarRect = {37, 170, 67, 4};
    public static final int[] statusBarRect = {45, 23, 38, 4};
    public static NumberRenderer numberFont;
    /**
     * Each script is thirteen triples (39 shorts); loadSprites loads an image for each of the
     * first twelve triples whose first value is non-zero, and the whole array is passed to the
     * Actor constructor.
     */
    private static final short[] playerScript = {1, 19, 10, 3, 23, 9, 2, 40, 10, 3, 51, 18, 2, 21, 7, 0, 0, 0, 0, 0, 0, 3, 38, 20, 2, 19, 7, 2, 19, 11, 0, 0, 0, 3, 34, 20, 0, 0, 0};
    private static final short[] orcScript = {1, 21, 9, 2, 22, 8, 2, 50, 18, 0, 0, 0, 2, 28, 11, 1, 21, 8, 0, 0, 0, 3, 50, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final short[] trollScript = {1, 36, 12, 2, 42, 12, 2, 61, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 45, 25, 1, 47, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] goblinScript = {1, 34, 15, 2, 37, 10, 2, 50, 14, 0, 0, 0, 0, 0, 0, 1, 21, 10, 0, 0, 0, 3, 43, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] bossScript = {1, 25, 12, 2, 28, 14, 2, 48, 17, 0, 57, 14, 0, 0, 0, 1, 20, 6, 0, 0, 0, 3, 43, 18, 0, 0, 0, 0, 0, 0, 0, 34, 14, 0, 0, 0, 0, 0, 0};
    /**
     * The chest and trapdoor scripts are a single triple each and are only handed to the Actor
     * constructor, never to loadSprites.
     */
    private static final short[] chestScript = {2, 16, 6};
    private static final short[] trapdoorScript = {3, 16, 0};
    /**
     * Stat tables share one column layout. Index 5 is the full-health value: pickups grant
     * playerStats[5] or half of it, and the enemy bar divides by bossStats[5].
     */
    public final int[] playerStats = {10, 10, 50, 2097152, 5, 100, 500, 0, 800, 300, 750, 500, 500, 10};
    public final int[] orcStats = {3, 5, 0, 917504, 6, 40, 500, 200, 500, 400, 3000, 700, 700, 10};
    public final int[] trollStats = {10, 0, 0, 524288, 13, 200, 2000, 1000, 1000, 700, 1000, 1000, 700, 30};
    public final int[] goblinStats = {3, 5, 0, 1441792, 6, 30, 500, 100, 600, 300, 3000, 700, 900, 10};
    public final int[] bossStats = {15, 5, 0, 2293760, 6, 500, 500, 10000, 400, 300, 3000, 700, 900, 10};
    public final int[] chestStats = {0, 0, 0, 0, 7, 0, 1000, 0, 0, 0, 0, 0, 0, 0};
    public final int[] trapdoorStats = {0, 0, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Every live actor, including the player. updateTimer and paint both synchronize on this
     * vector, and paint reorders it in place while sorting by y.
     */
    private Vector entities = new Vector(5, 1);
    private Actor player;
    private Actor boss;
    private TileMap map;
    /**
     * Time gathered toward the next Actor.update pass, which runs once it reaches 250 and then
     * restarts at 0.
     */
    private int tickCounter = 0;
    public static Image hudImage;
    /**
     * Current health bar rectangle; paint compares its width, healthBar[2], with the full width to
     * choose the bar color.
     */
    public int[] healthBar = new int[4];
    public int specials = 5;
    /**
     * Null until the first boss spawn; once set, paint draws the boss bar and a removed boss has
     * its health saved instead of ending the level.
     */
    public int[] enemyBar = null;
    private Image specialIcon;
    /**
     * The enemy stat table last switched to in spawnEntity; a switch to a different table calls
     * onStatsSwitch first.
     */
    public int[] activeStats = null;
    private int lives = 3;
    private TileMap backdrop = null;
    /**
     * Key handed to the player each onLayout call; Integer.MIN_VALUE means no key is held.
     */
    private int pendingKey = Integer.MIN_VALUE;
    /**
     * Tile grid indexed [row][column], filled from the level file and passed to the TileMap.
     */
    private byte[][] tileData;
    /**
     * Records read from the level file: a rectangle of four shorts followed by ladder and spawn
     * entries whose spawn flags are updated in place.
     */
    private Vector levelObjects = new Vector(15, 1);
    /**
     * currentLevel is the record last loaded by loadLevel; previousLevel is the one before it, or
     * the same record after the first load.
     */
    public short[] currentLevel;
    public short[] previousLevel;
    private int levelIndex;
    /**
     * Ladder rectangles {x, y, width, height} of the current record, rebuilt by every loadLevel
     * call.
     */
    public Vector ladders = new Vector(2, 1);
    /**
     * Images loaded by loadImage, keyed by the resource base name plus "i".
     */
    private static Hashtable imageCache;
    public static final Random random;
    private static boolean needsRedraw;
    private boolean ready = false;
    private byte pendingState = 0;
    /**
     * Countdown before a dead player respawns; Integer.MIN_VALUE means no countdown is running.
     */
    private int respawnTimer = Integer.MIN_VALUE;
    /**
     * Exit area set by a type 29 entry; once the player's position lies inside it, updateTimer
     * ends the level.
     */
    private int[] exitRect = null;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Five floating-text slots held in parallel arrays; a null text marks a free slot, and
     * positions are in world coordinates.
     */
    private String[] floatingTexts = new String[5];
    private int[] textTimers = new int[5];
    private int[] textX = new int[5];
    private int[] textY = new int[5];
    private int[] textBaseY = new int[5];
    private Font monospaceFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int coins = 0;
    /**
     * Scratch rectangle: updateTriggers and handleAttacks fill it with the visible world area,
     * activateTrigger with a record rectangle, so each user rebuilds it before use.
     */
    public int[] cameraRect = new int[4];
    /**
     * Respawn point, set when activateTrigger loads a record and when the player steps on a
     * trapdoor.
     */
    public int lastPlayerX;
    public int lastPlayerY;
    private boolean paused = false;
    private boolean confirmQuit = false;
    private boolean gameOver = false;
    private int levelNumber = 1;
    private boolean levelComplete = false;
    /**
     * Level totals read from the level file; endLevel measures score and opened chests against
     * them.
     */
    private int maxScore = 0;
    public int score = 0;
    private int totalChests = 0;
    public int chestsOpened = 0;
    private int completionPercent = 0;
    private int bonus = 0;
    private int livesBonus = 0;
    /**
     * Boss health kept when a boss actor is removed, restored on the next boss spawn.
     */
    private int savedBossHealth = -1;
    /**
     * Total elapsed time passed to updateTimer outside pause and end screens; paint shows the
     * "Pause" label only while it is below 10000.
     */
    private long pauseTimer = 0L;
    /**
     * Scratch rectangle for a record's area grown upward by the spawn margin in updateTriggers.
     */
    public int[] entityRect = new int[4];
    public Image arrowImage;
    public String statusText = null;

    /**
     * Prepares a level from Rotk's saved level, coins, lives and specials. Shared images and the
     * backdrop are created only when missing, so they survive between levels until
     * releaseResources clears them.
     */
    public void markShown() {
        this.setFullScreenMode(true);
        GameSettings.screenWidth = this.getWidth();
        GameSettings.screenHeight = this.getHeight();
        GameSettings.halfWidth = this.getWidth() / 2;
        GameSettings.halfHeight = this.getHeight() / 2;
        // Clearing ready and forcing an immediate repaint puts the loading text on screen before
        // the slow resource loading below starts.
        this.ready = false;
        this.repaint();
        this.serviceRepaints();
        if (GameSettings.numberFont == null) {
            GameSettings.numberFont = new NumberRenderer("/numbers.png");
        }
        this.levelNumber = Rotk.level;
        this.coins = Rotk.coins;
        this.lives = Rotk.lives;
        this.specials = Rotk.specials;
        if (this.arrowImage == null) {
            try {
                this.arrowImage = Image.createImage("/arrow.png");
            } catch (Exception ex) {}
        }
        if (this.backdrop == null) {
            this.backdrop = MenuCanvas.createTileMap(GameSettings.screenWidth, GameSettings.screenHeight);
        }
        if (GameSettings.imageCache == null) {
            GameSettings.imageCache = new Hashtable();
        }
        // The level resource is "m" plus the level number plus ".dat"; level 3 gives "m3.dat".
        final String fileName = new StringBuffer().append("m").append(this.levelNumber).append(".dat").toString();
        int tileSet = 0;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(fileName);
            final DataInputStream stream = new DataInputStream(resourceAsStream);
            // File layout: tile-set byte, chest total and score total as shorts, starting record
            // index byte, column and row counts as shorts, the tile bytes, then the records.
            tileSet = stream.readByte();
            this.totalChests = stream.readShort();
            this.maxScore = stream.readShort();
            this.levelIndex = stream.readByte();
            int columns = stream.readShort();
            final int rows = stream.readShort();
            // Tiles are stored row by row, so a 20-column, 10-row map is 200 bytes.
            this.tileData = new byte[rows][columns];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    this.tileData[i][j] = stream.readByte();
                }
            }
            // Each record starts with a length byte followed by that many shorts; a zero length or
            // the end of the stream stops the loop.
            int terrainLength = stream.readByte();
            while (terrainLength != 0) {
                final short[] terrain = new short[terrainLength];
                for (int k = 0; k < terrainLength; ++k) {
                    terrain[k] = stream.readShort();
                }
                this.levelObjects.addElement(terrain);
                try {
                    terrainLength = stream.readByte();
                }
                catch (EOFException eOFException) {
                    terrainLength = 0;
                }
            }
            stream.close();
        }
        catch (IOException e) {}
        // The HUD image is static and loaded once; panelTop and the special icon are set only on
        // that first load.
        if (GameSettings.hudImage == null) {
            try {
                loadHudImage();
                GameSettings.panelTop = GameSettings.screenHeight - GameSettings.hudImage.getHeight();
                this.specialIcon = Image.createImage("/p.png");
                markRedraw();
            }
            catch (Exception ex) {}
        }
        try {
            // The tile image is "/tiles" plus the tile-set byte plus ".png", for example
            // "/tiles2.png" for tile set 2.
            final Image image = Image.createImage(new StringBuffer().append("/tiles").append(tileSet).append(".png").toString());
            this.map = new TileMap(image, this.tileData, GameSettings.screenWidth, GameSettings.screenHeight);
        }
        catch (Exception ex) {}
        // Player images are loaded before loadLevel spawns the player, and loadLevel needs the map
        // created above because it calls followSprite.
        this.loadSprites("a", GameSettings.playerScript);
        this.loadLevel(this.levelIndex);
        // Resets the health bar to its full width of 67.
        System.arraycopy(GameSettings.healthBarRect, 0, this.healthBar, 0, GameSettings.healthBarRect.length);
        // Starting at 250 makes the first updateTimer call run Actor.update on every actor at
        // once.
        this.tickCounter = 250;
        // Levels 1 and 2 start with goblin stats and images, later levels with orc ones; troll and
        // boss images are loaded for every level.
        if (this.levelNumber < 3) {
            this.loadSprites("g", GameSettings.goblinScript);
            this.activeStats = this.goblinStats;
        }
        else {
            this.loadSprites("o", GameSettings.orcScript);
            this.activeStats = this.orcStats;
        }
        this.loadSprites("t", GameSettings.trollScript);
        this.loadSprites("b", GameSettings.bossScript);
        // Set last, so paint keeps showing the loading screen and keyPressed ignores keys until
        // everything above is in place.
        this.ready = true;
    }

    /**
     * Makes record levelIndex the current record, rebuilds its ladder list and spawns only its
     * player entry. Other entries are left to updateTriggers.
     */
    private void loadLevel(final int levelIndex) {
        System.gc();
        this.levelIndex = levelIndex;
        // On the first call there is no earlier record, so previousLevel is set to the new record.
        final boolean firstLoad = this.currentLevel == null;
        this.previousLevel = this.currentLevel;
        this.currentLevel = (short[])this.levelObjects.elementAt(this.levelIndex);
        if (firstLoad) {
            this.previousLevel = this.currentLevel;
        }
        // Cleared before the length check, so a record holding only its rectangle leaves no
        // ladders.
        this.ladders.removeAllElements();
        int index = 0;
        try {
            if (this.currentLevel.length <= 4) {
                return;
            }
            // The first four shorts of a record are its rectangle (x, y, width, height). After
            // that come entries: type 1 is a ladder of five values (type, x, y, w, h);
            // every other type is four values (type, x, y, flag). The flag is -1 while the entry
            // has not spawned and 1 once it has.
            index = 4;
            while (index < this.currentLevel.length) {
                final short type = this.currentLevel[index++];
                final short x = this.currentLevel[index++];
                final short y = this.currentLevel[index++];
                if (type == 1) {
                    final int[] ladder = { x, y, this.currentLevel[index++], this.currentLevel[index] };
                    this.ladders.addElement(ladder);
                }
                else if (this.currentLevel[index] == -1 && type == 50) {
                    this.spawnEntity(type, x, y, this.currentLevel);
                    this.currentLevel[index] = 1;
                    this.map.followSprite((Actor)this.entities.elementAt(this.entities.size() - 1), true);
                }
                // Steps past the spawn flag, or for a ladder past its height value, to the next
                // entry's type.
                ++index;
            }
        }
        catch (Exception e) {
            // A malformed record ends the scan and prints the index reached with the record
            // length.
            System.out.println(new StringBuffer().append("error here ").append(index).append(" ").append(this.currentLevel.length).toString());
        }
    }

    /**
     * Spawns entries of records near the visible area and despawns actors of records that have
     * left it. It runs from updateTimer only when followSprite returns true.
     */
    public void updateTriggers() {
        // Visible world area below the HUD: the scroll position offset down by the HUD height,
        // screen width wide and panelTop tall.
        this.cameraRect[0] = this.map.scrollX;
        this.cameraRect[1] = this.map.scrollY + GameSettings.hudImage.getHeight();
        this.cameraRect[2] = GameSettings.screenWidth;
        this.cameraRect[3] = GameSettings.panelTop;
        for (int size = this.levelObjects.size(), i = 0; i < size; ++i) {
            final short[] terrain = (short[])this.levelObjects.elementAt(i);
            this.entityRect[0] = terrain[0];
            this.entityRect[1] = terrain[1];
            this.entityRect[2] = terrain[2];
            this.entityRect[3] = terrain[3];
            // The record's area is extended 44 px upward while keeping its bottom edge; a record
            // at y 100 with height 50 is tested as y 56 with height 94.
            final int margin = 44;
            this.entityRect[1] -= margin;
            this.entityRect[3] += margin;
            final boolean intersects = Actor.rectsIntersect(this.cameraRect, this.entityRect);
            if (terrain.length > 4) {
                int k = 4;
                while (k < terrain.length) {
                    final short type = terrain[k++];
                    if (type == 1) {
                        // ladder: skip its four values
                        k += 4;
                    }
                    else {
                        final short x = terrain[k++];
                        final short y = terrain[k++];
                        final short fired = terrain[k++];
                        // An entry spawns when its record is near the camera, it has not spawned
                        // yet, and its point or the point 44 px above it is on screen.
                        if (intersects && fired == -1) {
                            final boolean pointInRect = Actor.pointInRect(x, y - margin, this.cameraRect);
                            this.entityRect[1] += margin;
                            this.entityRect[3] -= margin;
                            final boolean pointInRect2 = Actor.pointInRect(x, y, this.cameraRect);
                            if (pointInRect || pointInRect2) {
                                this.spawnEntity(type, x, y, terrain);
                                terrain[k - 1] = 1;
                            }
                        }
                        else if (!intersects && fired == 1) {
                            for (int j = 0; j < this.entities.size(); ++j) {
                                final Actor actor = (Actor)this.entities.elementAt(j);
                                if (actor != this.player && actor.active && actor.spawnX == x && actor.spawnY == y) {
                                    actor.active = false;
                                    actor.timer = -1;
                                    terrain[k - 1] = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first record whose rectangle contains the actor's position and for which the
     * actor's isInRange check passes, makes it current and stores that position as the respawn
     * point. Returns the new current record, or null if none matches.
     */
    public short[] activateTrigger(final Actor actor) {
        final int x = actor.getX();
        final int y = actor.getY();
        for (int size = this.levelObjects.size(), i = 0; i < size; ++i) {
            final short[] terrain = (short[])this.levelObjects.elementAt(i);
            // cameraRect is overwritten with the record rectangle here, so code that needs the
            // camera area fills it again first.
            this.cameraRect[0] = terrain[0];
            this.cameraRect[1] = terrain[1];
            this.cameraRect[2] = terrain[2];
            this.cameraRect[3] = terrain[3];
            if (Actor.pointInRect(x, y, this.cameraRect) && actor.isInRange(terrain)) {
                this.loadLevel(i);
                this.lastPlayerX = x;
                this.lastPlayerY = y;
                // The actor's state machine gets the record that now holds it.
                actor.stateMachine.setTerrain(terrain);
                return this.currentLevel;
            }
        }
        return null;
    }

    /**
     * Builds the actor for one record entry, adds it to entities and gives every non-chest actor
     * an EnemyAi that gets the record and, for some types, a starting state. data is the record
     * holding the entry.
     */
    private Actor spawnEntity(final short type, final short x, final short y, final short[] data) {
        Actor actor = null;
        // Types 51–55 are orcs, 56 a troll, 61–62 goblins, 50 the player, 30–39 chests with first
        // stat type − 30, 60 and 67 trapdoors, 29 the exit, and 63 the boss.
        if (type >= 51 && type <= 55) {
            // Switching to a different enemy stat table calls onStatsSwitch before activeStats
            // changes; repeated spawns of the same kind do not.
            if (this.activeStats != this.orcStats) {
                this.onStatsSwitch();
                this.activeStats = this.orcStats;
            }
            actor = new Actor("o", GameSettings.orcScript, this.orcStats, x, y);
            if (type == 55) {
                // Type 55 orcs carry the arrow image as their overlay.
                actor.overlay = this.arrowImage;
            }
        }
        else if (type == 56) {
            if (this.activeStats != this.trollStats) {
                this.onStatsSwitch();
                this.activeStats = this.trollStats;
            }
            actor = new Actor("t", GameSettings.trollScript, this.trollStats, x, y);
        }
        else if (type == 61 || type == 62) {
            if (this.activeStats != this.goblinStats) {
                this.onStatsSwitch();
                this.activeStats = this.goblinStats;
            }
            actor = new Actor("g", GameSettings.goblinScript, this.goblinStats, x, y);
        }
        else if (type == 50) {
            actor = new Actor("a", GameSettings.playerScript, this.playerStats, x, y);
            // The player reference used by updateTimer, collisions and input is whichever actor
            // the last type 50 entry spawned.
            this.player = actor;
            Image overlay = null;
            try {
                overlay = Image.createImage("/knife.png");
            }
            catch (Exception ex) {}
            actor.overlay = overlay;
        }
        else if (type >= 30 && type <= 39) {
            actor = new Actor("c", GameSettings.chestScript, this.chestStats, x, y);
            // Chest type 30 gives stat 0 the value 0 and type 39 the value 9; applyPickup turns
            // that stat into the reward.
            actor.setFirstStat((short)(type - 30));
        }
        else if (type == 60) {
            actor = new Actor("p", GameSettings.trapdoorScript, this.trapdoorStats, x, y);
        }
        else if (type == 67) {
            actor = new Actor("p", GameSettings.trapdoorScript, this.trapdoorStats, x, y);
        }
        else if (type == 29) {
            // The exit is not an actor: the method returns null before adding anything. Its area
            // starts at the entry's x, is 24 px wide, and takes y and height from the record, so
            // an entry at x 400 in a record at y 80, height 60 gives {400, 80, 24, 60}.
            if (this.exitRect == null) {
                this.exitRect = new int[4];
            }
            this.exitRect[0] = x;
            this.exitRect[1] = data[1];
            this.exitRect[2] = 24;
            this.exitRect[3] = data[3];
            return actor;
        }
        else if (type == 63) {
            if (this.activeStats != this.bossStats) {
                this.onStatsSwitch();
                this.activeStats = this.bossStats;
            }
            actor = new Actor("b", GameSettings.bossScript, this.bossStats, x, y);
            this.boss = actor;
            // The first boss spawn creates the enemy bar. Later spawns restore the health saved
            // when the previous boss was removed, so damage carries over after despawning.
            if (this.enemyBar == null) {
                this.enemyBar = new int[4];
                System.arraycopy(GameSettings.enemyBarRect, 0, this.enemyBar, 0, this.enemyBar.length);
            }
            else {
                this.boss.setHealth(this.savedBossHealth);
            }
        }
        // The spawn point is written again after the constructor, which also receives it.
        actor.setX(x);
        actor.setY(y);
        this.entities.addElement(actor);
        // Chests get no state machine; updateTimer then only runs their timer
        // down once they are inactive.
        if (!actor.isChest) {
            actor.stateMachine = new EnemyAi(actor);
            actor.stateMachine.setTerrain(data);
            // Types 51/61 and 52/62 both start in state 8, the first pair also facing 1. Types 53,
            // 54, 55, 60 and 67 get their own states, while the player and the boss keep the state
            // machine's default.
            if (type == 51 || type == 61) {
                actor.stateMachine.setState(8);
                actor.setFacing(1);
            }
            else if (type == 52 || type == 62) {
                actor.stateMachine.setState(8);
            }
            else if (type == 53) {
                actor.stateMachine.setState(4);
            }
            else if (type == 54) {
                actor.stateMachine.setState(5);
            }
            else if (type == 55) {
                actor.stateMachine.setState(6);
            }
            else if (type == 60) {
                actor.stateMachine.setState(-1);
            }
            else if (type == 67) {
                actor.stateMachine.setState(51);
            }
        }
        return actor;
    }

    /**
     * Computes the level-complete figures, pays the bonus in coins, saves progress and shows the
     * level-complete screen by setting levelComplete.
     */
    public void endLevel() {
        // Chests and score count equally toward completion: each chest opened and each score point
        // weighs the same.
        int total = this.totalChests + this.maxScore;
        int collected = (this.chestsOpened + this.score) * 100;
        if (total != 0) {
            this.completionPercent = Actor.divFixed(collected, total);
            this.completionPercent = Actor.mulFixed(this.completionPercent, 6553600);
            this.completionPercent >>= 16;
            // The percentage shown is the integer quotient: with 4 chests and 16 score points
            // (total 20), opening 2 chests and scoring 8 gives 1000 / 20 = 50%.
            this.completionPercent = collected / total;
        }
        // Each percent is worth 10 coins, so 50% adds 500 coins before the progress is saved.
        this.bonus = this.completionPercent * 10;
        this.addCoins(this.bonus);
        this.livesBonus = this.lives * 100;
        // After level 6 the save is deleted; after any other level the next level number is saved
        // with the current coins, lives and specials.
        if (this.levelNumber == 6) {
            Rotk.deleteSave();
        }
        else {
            Rotk.saveProgress(this.levelNumber + 1, this.coins, this.lives, this.specials);
        }
        this.levelComplete = true;
        Rotk.soundManager.playSound((byte)14);
    }

    /**
     * Advances the game by elapsed time units. Order per call: exit check, floating texts, state
     * machines, the periodic Actor.update pass, collisions, position clamping, death and respawn,
     * camera follow with spawn triggers, then removal of actors whose timer went below zero.
     */
    public void updateTimer(final long elapsed, final boolean follow) {
        if (this.paused || this.levelComplete || this.gameOver) {
            return;
        }
        this.pauseTimer += elapsed;
        synchronized (this.entities) {
            // Reaching the exit ends the level at once; levelComplete then makes every later call
            // return at the top.
            if (this.exitRect != null && Actor.pointInRect(this.player.getX(), this.player.getY(), this.exitRect) && !this.levelComplete) {
                this.endLevel();
                return;
            }
            final int delta = (int)elapsed;
            final int size = this.entities.size();
            // A floating text rises 1 px per call until it is 30 px above where it appeared, stays
            // there, and is freed once its timer goes negative.
            for (int i = 0; i < this.floatingTexts.length; ++i) {
                if (this.floatingTexts[i] != null) {
                    this.textTimers[i] -= delta;
                    --this.textY[i];
                    if (this.textY[i] < this.textBaseY[i]) {
                        this.textY[i] = this.textBaseY[i];
                    }
                    if (this.textTimers[i] < 0) {
                        this.floatingTexts[i] = null;
                    }
                }
            }
            // The player's state machine runs updateJump instead of update. Actors without one
            // (chests) only count down their timer while inactive, which later leads to their
            // removal.
            for (int j = 0; j < size; ++j) {
                final Actor actor = (Actor)this.entities.elementAt(j);
                if (actor.stateMachine != null) {
                    if (actor != this.player) {
                        actor.stateMachine.update(delta, this, this.player);
                    }
                    else {
                        actor.stateMachine.updateJump(delta, this);
                    }
                }
                else if (!actor.active) {
                    actor.timer -= delta;
                }
            }
            // Periodic pass: with calls of 100 units, Actor.update runs on the third call (300
            // units) and the counter restarts at 0.
            this.tickCounter += delta;
            if (this.tickCounter >= 250) {
                for (int k = 0; k < size; ++k) {
                    ((Actor)this.entities.elementAt(k)).update(this);
                }
                this.tickCounter = 0;
            }
            // Collisions run before clampPosition so positions moved by interactions are clamped
            // in the same call.
            this.resolveEntityCollisions();
            for (int l = 0; l < size; ++l) {
                final Actor actor3 = (Actor)this.entities.elementAt(l);
                if (actor3.stateMachine != null) {
                    actor3.stateMachine.clampPosition();
                }
            }
            // The first call after the player dies starts a 3000-unit countdown and plays a sound;
            // when it runs out a life is used.
            if (!this.player.active) {
                if (this.respawnTimer == Integer.MIN_VALUE) {
                    Rotk.soundManager.playSound((byte)10);
                    this.respawnTimer = 3000;
                }
                else {
                    this.respawnTimer -= delta;
                    if (this.respawnTimer < 0) {
                        this.respawnTimer = Integer.MIN_VALUE;
                        // A life is spent before the check, so a death at 0 lives drops to -1 and
                        // ends the game, while 3 lives become 2 and the player revives.
                        --this.lives;
                        markRedraw();
                        if (this.lives >= 0) {
                            this.player.active = true;
                            this.player.addHealth(10000, this);
                            this.player.ready = true;
                            this.player.timer = 1000;
                            // A player at or below TileMap.scrollLimit, or in state 103, is moved
                            // back to the stored respawn point; otherwise it revives where it
                            // fell.
                            if (this.player.getY() >= TileMap.scrollLimit || this.player.stateMachine.state == 103) {
                                this.player.setX(this.lastPlayerX);
                                this.player.setY(this.lastPlayerY);
                            }
                            this.player.stateMachine.ready = true;
                            this.player.stateMachine.setState(-1);
                            this.player.setState(0);
                            // Reloads the record under the revived player so ladders and the
                            // respawn point match its position.
                            this.activateTrigger(this.player);
                        }
                        else {
                            this.lives = 0;
                            // Game over saves the same level with 0 coins, 2 lives and 3 specials.
                            Rotk.saveProgress(this.levelNumber, 0, 2, 3);
                            this.gameOver = true;
                            Rotk.soundManager.playSound((byte)13);
                        }
                    }
                }
            }
            // The camera does not follow the player in states 102 and 103, and spawn triggers run
            // only when followSprite returns true.
            boolean followSprite = false;
            if (this.player.stateMachine.state != 102 && this.player.stateMachine.state != 103) {
                followSprite = this.map.followSprite(this.player, follow);
            }
            if (followSprite) {
                this.updateTriggers();
            }
            boolean objectremoved = false;
            // Walking backwards lets removeElementAt drop an actor without skipping the one after
            // it.
            for (int index = this.entities.size() - 1; index >= 0; --index) {
                final Actor actor4 = (Actor)this.entities.elementAt(index);
                if (actor4.timer < 0) {
                    this.entities.removeElementAt(index);
                    objectremoved = true;
                    if (actor4.hasTag("b")) {
                        if (this.enemyBar == null) {
                            this.endLevel();
                        }
                        else {
                            // Keeps the boss's health so a later respawn of the boss resumes
                            // from it.
                            this.savedBossHealth = actor4.getHealth();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first free floating-text slot, or -1 when all five are in use.
     */
    private int freeTextSlot() {
        for (int i = 0; i < this.floatingTexts.length; ++i) {
            if (this.floatingTexts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    public void refresh() {
        this.repaint();
    }

    /**
     * Returns the first rectangle in the vector containing the point, or null when none does or
     * the vector is null.
     */
    public int[] findRectAt(final int x, final int y, final Vector vector) {
        if (vector == null) {
            return null;
        }
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final int[] rect = (int[])vector.elementAt(i);
            if (Actor.pointInRect(x, y, rect)) {
                return rect;
            }
        }
        return null;
    }

    /**
     * Damages every active, ready, mobile actor not tagged "a" whose bounds overlap the visible
     * area, putting each into state 0 first.
     */
    public void handleAttacks() {
        for (int i = 0; i < this.entities.size(); ++i) {
            final Actor actor = (Actor)this.entities.elementAt(i);
            if (!actor.isImmobile && actor.active && actor.ready) {
                if (!actor.hasTag("a")) {
                    this.cameraRect[0] = this.map.scrollX;
                    this.cameraRect[1] = this.map.scrollY + GameSettings.hudImage.getHeight();
                    this.cameraRect[2] = GameSettings.screenWidth;
                    this.cameraRect[3] = GameSettings.panelTop;
                    actor.updateBounds();
                    if (Actor.rectsIntersect(this.cameraRect, actor.bounds)) {
                        actor.setState(0);
                        // Each hit deals playerStats[2], which is 50, credited to the player.
                        actor.takeDamage(this.playerStats[2], this.player, 5, this, true);
                    }
                }
            }
        }
    }

    /**
     * Three passes over the actors: pairwise interactions, then player melee against everyone
     * else, then overlay projectiles in both directions. Bounds are refreshed before each test
     * because earlier interactions can move actors.
     */
    private void resolveEntityCollisions() {
        final int size = this.entities.size();
        for (int i = 0; i < size; ++i) {
            final Actor actor = (Actor)this.entities.elementAt(i);
            actor.updateBounds();
            // Each pair is checked once, with j > i. Chests and inactive actors other than
            // trapdoors never start a pair, but they can still be the second actor.
            int start = i + 1;
            if (actor.isChest) {
                start = size;
            }
            if (!actor.active && !actor.isTrapdoor) {
                start = size;
            }
            for (int j = start; j < size; ++j) {
                final Actor actor2 = (Actor)this.entities.elementAt(j);
                actor2.updateBounds();
                // The trapdoor's box is shrunk 5 px from the top for this test and restored
                // afterwards. The respawn point becomes just left of it: its left edge minus the
                // player width minus 5.
                if (actor.isTrapdoor && actor2 == this.player) {
                    final int margin = 5;
                    actor.bounds[1] += margin;
                    actor.bounds[3] -= margin;
                    if (Actor.pointInRect(this.player.getX(), this.player.getY(), actor.bounds) && this.player.stateMachine.state != 102 && this.player.stateMachine.state != 103) {
                        this.player.interact(actor, this.player, this);
                        this.lastPlayerX = actor.bounds[0] - this.player.bounds[2] - 5;
                        this.lastPlayerY = actor.bounds[1];
                    }
                    actor.bounds[1] -= margin;
                    actor.bounds[3] += margin;
                }
                else {
                    if (!actor2.active) {
                        continue;
                    }
                    if (!actor.overlaps(actor2, true, true)) {
                        continue;
                    }
                    actor.interact(actor2, this.player, this);
                    actor.updateBounds();
                }
            }
        }
        // Melee pass: while the player's move is finished, only the first overlapping actor ahead
        // of the player is hit, and only that one can turn out to be a chest pickup.
        final Actor player = this.player;
        player.updateBounds();
        final boolean finishedMove = player.isFinishedMove();
        boolean hit = false;
        for (int k = 0; k < size; ++k) {
            final Actor actor3 = (Actor)this.entities.elementAt(k);
            if (actor3 != this.player) {
                actor3.updateBounds();
                if (player.overlaps(actor3, false, false)) {
                    // As long as the player's move is finished and no hit has landed, the else
                    // branch below is skipped, so enemies cannot strike back in that case.
                    if (finishedMove && !hit) {
                        if (actor3.isAheadOf(player) && player.overlaps(actor3, false, true)) {
                            this.applyPickup(actor3, player);
                            int damage = player.getStat(0);
                            if (!actor3.isImmobile && actor3.isFacingRight() == player.isFacingRight()) {
                                // Doubling applies to mobile targets facing the same way as the
                                // player: stat 0 of 10 becomes 20. The target then turns toward
                                // the player, facing 0 when it is at or left of the player's x.
                                damage *= 2;
                                this.showText("Doppelter Schaden", actor3.getX(), actor3.getY() - 15, 2000);
                                actor3.setFacing((actor3.getX() <= player.getX()) ? 0 : 1);
                            }
                            actor3.takeDamage(damage, player, player.getStat(13), this, false);
                            hit = true;
                        }
                    }
                    else {
                        // An enemy hurts the player only when its own move is finished, the player
                        // is ahead of it and their boxes overlap.
                        if (!actor3.isFinishedMove() || !player.isAheadOf(actor3) || !player.overlaps(actor3, true, false)) {
                            continue;
                        }
                        player.takeDamage(actor3.getStat(0), actor3, actor3.getStat(13), this, false);
                    }
                }
            }
        }
        // Projectile pass: overlay bounds are null when no overlay is in flight; a hit deals stat
        // 1 damage.
        player.updateBounds();
        final int[] overlayBounds = player.getOverlayBounds();
        for (int l = 0; l < size; ++l) {
            final Actor actor4 = (Actor)this.entities.elementAt(l);
            if (actor4 != this.player) {
                actor4.updateBounds();
                // A projectile overlay that hits stops (overlaySpeed 0). Trapdoors neither
                // take projectile hits nor fire them at the player.
                if (overlayBounds != null && !actor4.isTrapdoor && actor4.active && Actor.rectsIntersect(overlayBounds, actor4.hitBounds)) {
                    actor4.takeDamage(player.getStat(1), player, 5, this, true);
                    player.overlaySpeed = 0;
                }
                final int[] overlayBounds2 = actor4.getOverlayBounds();
                if (!actor4.isTrapdoor && overlayBounds2 != null && Actor.rectsIntersect(overlayBounds2, this.player.hitBounds)) {
                    this.player.takeDamage(actor4.getStat(1), actor4, 5, this, true);
                    actor4.overlaySpeed = 0;
                }
            }
        }
    }

    /**
     * Called from the melee pass before damage is applied, so striking an active chest grants its
     * reward.
     */
    public void applyPickup(final Actor actor, final Actor actor2) {
        if (actor.isChest && actor.active) {
            // Only active chests give a pickup. Stat 0 picks the effect: 0 half health (50 of
            // 100), 1 full health, 2 or 3 ammo, 4 or 5 specials, 6 an extra life, 7–9 coins.
            switch (actor.getStat(0)) {
                case 0: {
                    actor2.addHealth(this.playerStats[5] / 2, this);
                    markRedraw();
                    break;
                }
                case 1: {
                    actor2.addHealth(this.playerStats[5], this);
                    markRedraw();
                    break;
                }
                case 2: {
                    actor2.addAmmo(5, this);
                    markRedraw();
                    break;
                }
                case 3: {
                    actor2.addAmmo(10, this);
                    markRedraw();
                    break;
                }
                case 4: {
                    actor2.addSpecials(1, this);
                    break;
                }
                case 5: {
                    actor2.addSpecials(5, this);
                    markRedraw();
                    break;
                }
                case 6: {
                    ++this.lives;
                    markRedraw();
                    break;
                }
                case 7: {
                    this.addCoins(500);
                    break;
                }
                case 8: {
                    this.addCoins(1000);
                    break;
                }
                case 9: {
                    this.addCoins(5000);
                    break;
                }
            }
        }
    }

    /**
     * The HUD is repainted only while this flag is set, and paint clears it afterwards.
     */
    public static void markRedraw() {
        GameSettings.needsRedraw = true;
    }

    /**
     * Coins are added without a limit, and the HUD is flagged so the new total is drawn.
     */
    public void addCoins(final int amount) {
        this.coins += amount;
        markRedraw();
    }

    /**
     * Passes the held key to the player. Key 53 is consumed after one call, while other keys
     * repeat every call until keyReleased clears them.
     */
    public void onLayout(final int delta) {
        if (this.paused) {
            return;
        }
        this.player.handleInput(this.pendingKey, delta, this);
        if (this.pendingKey == 53) {
            this.pendingKey = Integer.MIN_VALUE;
        }
    }

    /**
     * Shows text centered at world point (x, y) for duration time units; the text is dropped when
     * no slot is free.
     */
    public void showText(final String text, final int x, final int y, final int duration) {
        final int slot = this.freeTextSlot();
        if (slot == -1) {
            return;
        }
        this.floatingTexts[slot] = text;
        this.textTimers[slot] = duration;
        this.textX[slot] = x;
        final int scrollX = this.map.scrollX;
        final int halfTextWidth = this.smallFont.stringWidth(this.floatingTexts[slot]) / 2;
        // keep the text inside the visible area
        if (this.textX[slot] - halfTextWidth < scrollX) {
            // With scrollX 100 and a text 60 px wide (half 30) at x 110, the left edge 80 is off
            // screen, so x becomes 100 + 30 + 2 = 132.
            this.textX[slot] = scrollX + halfTextWidth + 2;
        }
        else {
            final int overflow = this.textX[slot] + halfTextWidth - (scrollX + GameSettings.screenWidth);
            if (overflow > 0) {
                this.textX[slot] -= overflow + 2;
            }
        }
        this.textY[slot] = y;
        // The text rises at most 30 px from where it starts.
        this.textBaseY[slot] = this.textY[slot] - 30;
    }

    /**
     * Draws the loading screen until ready, otherwise the play area, then the HUD and bars, then
     * whichever of the pause, level-complete or game-over screens applies.
     */
    public void paint(final Graphics graphics) {
        if (!this.ready) {
            graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("Wird geladen...", GameSettings.halfWidth, GameSettings.halfHeight, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        synchronized (this.entities) {
            if (!this.levelComplete) {
                // The play area is clipped below the HUD so tiles, actors and texts never cover
                // it.
                clipBelowHud(graphics);
                this.map.paintTiles(graphics);
                int size = this.entities.size();
                // sort visible entities by their y position
                boolean swapped = true;
                // Bubble sort by y that restarts after every swap, so lower actors are painted
                // later and on top. Trapdoors sort as y = -1 and are drawn first. Pairs
                // where either actor is not ready are not swapped.
                while (swapped) {
                    swapped = false;
                    int previous = 0;
                    for (int i = 1; i < size; ++i) {
                        final Actor actor = (Actor)this.entities.elementAt(previous);
                        final Actor actor2 = (Actor)this.entities.elementAt(i);
                        final int firstY = actor.isTrapdoor ? -1 : actor.getY();
                        int secondY;
                        if (actor2.isTrapdoor) {
                            secondY = -1;
                        }
                        else {
                            secondY = actor2.getY();
                        }
                        if (firstY > secondY && actor.ready && actor2.ready) {
                            this.entities.setElementAt(actor, i);
                            this.entities.setElementAt(actor2, previous);
                            swapped = true;
                            break;
                        }
                        ++previous;
                    }
                }
                // Only ready actors are drawn, at positions shifted by the map scroll.
                for (int j = 0; j < size; ++j) {
                    final Actor actor3 = (Actor)this.entities.elementAt(j);
                    if (actor3.ready) {
                        actor3.paint(graphics, this.map.scrollX, this.map.scrollY);
                    }
                }
                clipBelowHud(graphics);
                graphics.setColor(16711680);
                graphics.setFont(this.smallFont);
                for (int k = 0; k < this.floatingTexts.length; ++k) {
                    if (this.floatingTexts[k] != null) {
                        // Texts are stored in world coordinates and shifted by the scroll here.
                        graphics.drawString(this.floatingTexts[k], this.textX[k] - this.map.scrollX, this.textY[k] - this.map.scrollY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            // The HUD image, special icons, health bar and numbers are drawn only when flagged,
            // and the clip is widened to the whole screen for them.
            if (GameSettings.needsRedraw) {
                graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                if (GameSettings.hudImage != null) {
                    graphics.drawImage(GameSettings.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Special icons start at x 81 (health bar x + 30) and y 18 (just under the health
                // bar), one icon width apart.
                int x = GameSettings.healthBarRect[0] + 30;
                final int y = GameSettings.healthBarRect[1] + GameSettings.healthBarRect[3] + 2;
                for (int l = 0; l < this.specials; ++l) {
                    graphics.drawImage(this.specialIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    x += this.specialIcon.getWidth();
                }
                // Green by default, yellow below half the full width (33 px) and red below a
                // quarter (16 px).
                int color = 65280;
                if (this.healthBar[2] < GameSettings.healthBarRect[2] / 4) {
                    color = 16711680;
                }
                else if (this.healthBar[2] < GameSettings.healthBarRect[2] / 2) {
                    color = 16776960;
                }
                graphics.setColor(color);
                graphics.fillRect(this.healthBar[0], this.healthBar[1], this.healthBar[2], this.healthBar[3]);
                GameSettings.numberFont.drawNumber(this.coins, GameSettings.healthBarRect[0] + GameSettings.healthBarRect[2], GameSettings.healthBarRect[1] - 3, graphics, Graphics.BOTTOM | Graphics.RIGHT, true, 6);
                GameSettings.numberFont.drawNumber(this.player.ammo, GameSettings.hudImage.getWidth() - 10, GameSettings.hudImage.getHeight() - 7, graphics, Graphics.BOTTOM | Graphics.RIGHT, true, 2);
                GameSettings.numberFont.drawNumberCentered(this.lives, 2, GameSettings.hudImage.getHeight() - 1, graphics, Graphics.BOTTOM | Graphics.LEFT);
                GameSettings.needsRedraw = false;
            }
            // Drawn every frame while a boss bar exists: a white outline 1 px around enemyBarRect
            // and a red fill sized to the boss's share of health.
            if (this.enemyBar != null) {
                graphics.setColor(16777215);
                graphics.drawRect(GameSettings.enemyBarRect[0] - 1, GameSettings.enemyBarRect[1] - 1, GameSettings.enemyBarRect[2] + 2, GameSettings.enemyBarRect[3] + 2);
                graphics.setColor(16711680);
                // The bar width is 67 px scaled by the boss actor's stat 5 over bossStats[5]
                // (500), with the values shifted 16 bits for the fixed-point helpers and the
                // result shifted back; 250 of 500 gives 33 px.
                final int divFixed = Actor.divFixed(this.boss.getStat(5) << 16, this.bossStats[5] << 16);
                final int mulFixed = Actor.mulFixed(GameSettings.enemyBarRect[2] << 16, divFixed);
                this.enemyBar[2] = mulFixed >> 16;
                graphics.fillRect(this.enemyBar[0], this.enemyBar[1], this.enemyBar[2], this.enemyBar[3]);
                graphics.setFont(MenuCanvas.bodyFont);
                graphics.drawString("Feind ", this.enemyBar[0] - 4, this.enemyBar[1] + GameSettings.enemyBarRect[3], Graphics.RIGHT | Graphics.BASELINE);
            }
            else if (this.pauseTimer < 10000L) {
                graphics.setColor(16711680);
                graphics.setFont(MenuCanvas.bodyFont);
                graphics.drawString("Pause", 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.LEFT);
            }
        }
        // The paused screen covers everything with the backdrop and returns early, so the end
        // screens are not drawn while paused.
        if (this.paused) {
            drawBackdrop(graphics);
            graphics.setColor(16711680);
            if (this.confirmQuit) {
                final String[] wrapText = MenuCanvas.wrapText("M\u00f6chten Sie das Spiel wirklich beenden?", graphics.getFont(), GameSettings.screenWidth);
                for (int line = 0; line < wrapText.length; ++line) {
                    graphics.drawString(wrapText[line], GameSettings.halfWidth, GameSettings.halfHeight + graphics.getFont().getHeight() * line, Graphics.BASELINE | Graphics.HCENTER);
                }
                graphics.drawString("Ja", 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.LEFT);
                graphics.drawString("Abbrechen", GameSettings.screenWidth - 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.RIGHT);
            }
            else {
                graphics.setFont(MenuCanvas.plainFont);
                graphics.drawString("Unterbrochen", GameSettings.halfWidth, GameSettings.halfHeight, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setFont(MenuCanvas.bodyFont);
                graphics.drawString("Fortfahren", 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.LEFT);
                graphics.drawString("Beenden", GameSettings.screenWidth - 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.RIGHT);
            }
            // Leaves the HUD flagged so it is drawn again on the first frame after the pause ends.
            GameSettings.needsRedraw = true;
            return;
        }
        // Level-complete screen: labels are right-aligned and values left-aligned around the
        // screen center, one font height apart, below a title placed at the HUD height.
        if (this.levelComplete) {
            drawBackdrop(graphics);
            final int labelX = GameSettings.screenWidth / 2 - 2;
            final int valueX = GameSettings.screenWidth / 2 + 2;
            int height = GameSettings.hudImage.getHeight();
            final int height2 = graphics.getFont().getHeight();
            graphics.setColor(16711680);
            graphics.setFont(MenuCanvas.plainFont);
            graphics.drawString("Level abgeschl.", GameSettings.halfWidth, height, Graphics.TOP | Graphics.HCENTER);
            height += 2 * height2;
            graphics.setFont(MenuCanvas.bodyFont);
            graphics.drawString("Punkte:", labelX, height, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(new StringBuffer().append("").append(this.score).append(" von ").append(this.maxScore).toString(), valueX, height, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Truhen:", labelX, height += height2, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(new StringBuffer().append("").append(this.chestsOpened).append(" von ").append(this.totalChests).toString(), valueX, height, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Abgeschl.:", labelX, height += height2, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(new StringBuffer().append("").append(this.completionPercent).append("%").toString(), valueX, height, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Bonus:", labelX, height += height2, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(new StringBuffer().append("").append(this.bonus).toString(), valueX, height, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Weiter", 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.LEFT);
        }
        // Game-over screen, drawn over the backdrop 24 px below the HUD height.
        if (this.gameOver) {
            drawBackdrop(graphics);
            final int top = GameSettings.hudImage.getHeight() + 24;
            graphics.setColor(16711680);
            graphics.setFont(MenuCanvas.plainFont);
            graphics.drawString("Spielende", GameSettings.halfWidth, top, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(MenuCanvas.bodyFont);
            graphics.drawString("Erneut versuchen!", GameSettings.halfWidth, top + 20, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("Beenden", 2, GameSettings.screenHeight - 6, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    /**
     * Limits drawing to the area below the HUD, or to the whole screen while no HUD image is
     * loaded.
     */
    public static void clipBelowHud(final Graphics graphics) {
        int hudHeight = 0;
        if (GameSettings.hudImage != null) {
            hudHeight = GameSettings.hudImage.getHeight();
        }
        graphics.setClip(0, hudHeight, GameSettings.screenWidth, GameSettings.screenHeight - hudHeight);
    }

    /**
     * Loads the HUD image once and returns its height.
     */
    public static int loadHudImage() {
        if (GameSettings.hudImage == null) {
            try {
                GameSettings.hudImage = Image.createImage("/hud.png");
            }
            catch (IOException ex) {}
        }
        return GameSettings.hudImage.getHeight();
    }

    /**
     * Paints the backdrop tile map over the whole screen shifted up by the HUD height, then undoes
     * the translation so later drawing uses normal coordinates.
     */
    private void drawBackdrop(final Graphics graphics) {
        graphics.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        graphics.translate(0, -GameSettings.hudImage.getHeight());
        this.backdrop.paintTiles(graphics);
        graphics.translate(0, GameSettings.hudImage.getHeight());
    }

    /**
     * Pauses and forgets the held key when the canvas is hidden, so a key held at that moment does
     * not keep acting afterwards.
     */
    public void hideNotify() {
        this.pendingKey = Integer.MIN_VALUE;
        this.paused = true;
    }

    /**
     * Flags the HUD so it is repainted when the canvas is shown again.
     */
    public void showNotify() {
        GameSettings.needsRedraw = true;
    }

    /**
     * Key 21 continues from the end screens, toggles pause or confirms quitting; key 22 opens or
     * cancels the quit prompt while paused. All other keys, and key 22, are stored for onLayout
     * unless an end screen is showing.
     */
    public synchronized void keyPressed(final int keyCode) {
        if (!this.ready) {
            return;
        }
        if (keyCode == 21) {
            if (this.levelComplete) {
                // After level 6, a coin total that qualifies for the high-score table is stored as
                // the final score.
                if (this.levelNumber == 6) {
                    if (Rotk.qualifiesForHighScore(this.coins)) {
                        Rotk.storyPage = 0;
                        Rotk.finalScore = this.coins;
                        this.pendingState = 11;
                    }
                    else {
                        Rotk.storyPage = 0;
                        this.pendingState = 10;
                    }
                }
                else {
                    // The next level number is passed through Rotk.storyPage, and pendingState is
                    // read back through getLastMode.
                    Rotk.storyPage = (byte)++this.levelNumber;
                    this.pendingState = 10;
                }
            }
            else if (this.gameOver) {
                // On game over, a qualifying coin total is likewise stored as the final score
                // before the mode changes.
                if (Rotk.qualifiesForHighScore(this.coins)) {
                    Rotk.finalScore = this.coins;
                    this.pendingState = 11;
                }
                else {
                    this.pendingState = 7;
                }
            }
            else if (!this.confirmQuit) {
                // Pausing and resuming return at once, so key 21 is never passed to the player.
                if (this.paused) {
                    this.paused = false;
                    return;
                }
                this.paused = true;
                return;
            }
            else {
                this.pendingState = 7;
            }
        }
        // Key 22 clears an open quit prompt; otherwise it opens the prompt, but only while paused.
        if (keyCode == 22) {
            if (this.confirmQuit) {
                this.confirmQuit = !this.confirmQuit;
            }
            else if (this.paused) {
                this.confirmQuit = true;
            }
        }
        if (this.levelComplete || this.gameOver) {
            return;
        }
        this.pendingKey = keyCode;
    }

    /**
     * Any release clears the held key, whichever key was released.
     */
    public synchronized void keyReleased(final int keyCode) {
        if (this.levelComplete || this.gameOver) {
            return;
        }
        this.pendingKey = Integer.MIN_VALUE;
    }

    /**
     * Drops the level's references. The static HUD image and image cache are cleared too, so the
     * next markShown loads them again; errors while stopping sound are ignored.
     */
    public void releaseResources() {
        this.entities = null;
        this.map = null;
        GameSettings.hudImage = null;
        this.healthBar = null;
        GameSettings.imageCache = null;
        this.arrowImage = null;
        try {
            Rotk.soundManager.stopQuietly();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the cached image for the base name, loading and caching it on a miss. The cache must
     * exist, which markShown ensures.
     */
    public static final Image getCachedImage(final String str, final int index, final short[] array) {
        final String key = new StringBuffer().append(str).append("i").toString();
        final Image image = (Image)GameSettings.imageCache.get(key);
        if (image != null) {
            return image;
        }
        return loadImage(str, index, array);
    }

    /**
     * Loads "/" plus the base name plus ".png" and caches it; any failure returns null and nothing
     * is cached.
     */
    public static Image loadImage(final String str, final int index, final short[] array) {
        final String fileName = new StringBuffer().append(str).append(".png").toString();
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
            if (image != null) {
                final String key = new StringBuffer().append(str).append("i").toString();
                GameSettings.imageCache.put(key, image);
            }
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * Loads the image named prefix plus triple index for each of the first twelve script triples
     * whose first value is non-zero. For the player script this is a0 to a4, a7, a8, a9 and a11,
     * nine images.
     */
    public void loadSprites(final String str, final short[] array) {
        for (int i = 0; i < 12; ++i) {
            if (array[i * 3] != 0) {
                loadImage(new StringBuffer().append(str).append(i).toString(), i, array);
            }
        }
    }

    /**
     * Called in spawnEntity just before activeStats changes to a different table; the body is
     * empty here.
     */
    public void onStatsSwitch() {
    }

    public void onHide() {
    }

    static {
        // The shared Random is created once, and the HUD starts flagged so the first frame draws
        // it.
        random = new Random();
        GameSettings.needsRedraw = true;
    }

    /**
     * Screen interface: mode 0 for this screen, and isShown reports whether markShown has
     * finished.
     */
    public byte getMode() {
        return 0;
    }

    public boolean isShown() {
        return this.ready;
    }

    /**
     * Mode chosen by keyPressed after an end screen or a confirmed quit; it stays 0 until then.
     */
    public byte getLastMode() {
        return this.pendingState;
    }

    public byte getPageIndex() {
        return 1;
    }
}
