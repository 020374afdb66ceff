/*
 * Runs a side-scrolling, two-character action game on a MIDP full-screen canvas. screenState
 * selects what paint draws and how keyPressed reacts. loopState, a GameLoop shared with its own
 * thread, holds a state value; at 1000, paint shows only a Loading message while images are being
 * swapped. A level is set up by enterLevel, restartLevel and startLevel, which load the map and
 * images from resource packs through Renderer. Each updateTick runs the training schedule, the
 * clock, updatePlayer, column scrolling, updateSprites, weather and spawning in that order, and
 * clears scrollDelta only at the end. During play every other actor, shot and effect lives in the
 * newest-first sprites array, and progress survives in a 19-byte record written by writeSaveData
 * and read by loadSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Game canvas: menus, cutscenes, level logic, sprite updates and rendering.
// Images come from "res.lmp", level geometry from "map.lmp",
// cutscene text from "cutscene.lmp" and help pages from "help.lmp".
final class GameScreen extends FullScreenCanvas {
    /**
     * Owning MIDlet. In this class it serves two calls only: reading the MIDlet-Version property
     * appended to help page 4, and notifyDestroyed in exitApp.
     */
    private Elektra midlet;
    /**
     * Active sprites, newest at index 0, or null when there are none; every loop tests for null
     * before touching it, and removeSprite sets it back to null when the last sprite leaves.
     * During play the player is not in it, because startLevel spawns the player and then clears
     * the array. updateSprites and removeDeadSprites walk a copied snapshot because they add or
     * remove sprites while iterating.
     */
    private Sprite[] sprites = null;
    // --- Image references ---
    private Image tileImage = null;
    private Image titleImage = null;
    private Image buttonImage = null;
    /**
     * Logo image. initGame loads it for the opening wipe (paint state 4) and the exit confirmation
     * loads it again for the exit splash (state 22); unloadImages clears it with the other images.
     */
    protected Image logoImage = null;
    protected Image elektraImage = null;
    protected Image abbyImage = null;
    protected Image enemyImage = null;
    protected Image pageImage = null;
    protected Image miscImage = null;
    private Image numberImage = null;
    protected Image weaponImage = null;
    /**
     * Single source of randomness for gameplay and effects. startLevel reseeds it per level right
     * before drawing the spawn columns, so those columns come out the same every time a level
     * starts; later draws depend on how many calls came before.
     */
    private Random random = new Random();
    // Tile geometry: images are split into 16x16 tiles.
    // 'tileRows' is the tile row count, 'mapWidthTiles' the map width in tiles.
    private byte tileRows = 16;
    /**
     * Map width in tile columns, recomputed by startLevel as mapData.length / tileRows: a
     * 1024-byte map gives 64 columns and a 2048-byte map gives 128. It limits scrolling in
     * updateTick and updatePlayer; tileAt bounds its own lookups at column 127.
     */
    private int mapWidthTiles = 128;
    protected int canvasWidth;
    protected int canvasHeight;
    protected int centerX;
    protected int centerY;
    protected final int screenWidthPx;
    protected final int screenHeightPx;
    protected final int halfWidthPx;
    // --- State ---
    protected byte screenState;
    /**
     * Loop object shared with the thread started by startThread. This class writes its state: 1000
     * before images are swapped, 5 for play, 100 while a text page is up, and 0, 1, 2 or 6 on
     * other screens. It reads textScrollY on the picture pages.
     */
    protected GameLoop loopState;
    // --- Text / font ---
    private Image letterImage;
    private Image specialImage;
    private Image letterWhiteImage;
    private Image specialWhiteImage;
    // --- Menu ---
    protected int menuCursor = 0;
    // --- Scroll / wipe effect ---
    private int wipeRight;
    private int wipeLeft;
    private int wipeY;
    private int wipeHeight;
    /**
     * Width of the sliding logo strip. The revealed part of the logo is clipped from 2 pixels
     * before the strip's right end, so the two pieces overlap slightly while the strip moves.
     */
    private int wipeStripWidth = 24;
    private int wipeOverlap = 10;
    /**
     * Set by paint once scrollX has dropped below -20 during the logo wipe; from then on paint
     * stops moving the strip.
     */
    protected boolean logoWipeDone = false;
    // --- Strings ---
    private String[] menuItems;
    /**
     * Left edge of the white 6-pixel band shown over highlighted text. drawText moves it 4 pixels
     * per call and restarts it 6 pixels left of the text once it leaves the text.
     */
    protected int highlightSweepX = 0;
    /**
     * Start and end characters of the line drawTextLine produced last. The next call begins at
     * textEndIndex, so repeated calls walk one string line by line. paint saves and restores both
     * around measuring passes so that measuring does not advance the text.
     */
    private int textStartIndex = 0;
    private int textEndIndex = 0;

    /**
     * Strings of the current help page, tutorial page or cutscene, indexed by textIndex. loadHelp
     * stores the page title at entry 0 and body strings after it; loadCutscene stores one string
     * per spoken line, parallel to lineSpeakerA and lineSpeakerB.
     */
    private String[] helpLines;
    /**
     * Per cutscene line, two speaker codes read from the pack. enterLevel
     * and the cutscene paint compare them with 1, 2, 4, 5, 6 and 7 to pick images and the side of
     * the speech bubble.
     */
    private int[] lineSpeakerA;
    private int[] lineSpeakerB;
    /**
     * Index of the helpLines entry on screen. drawTextLine advances it when it finishes drawing a
     * string, and key handlers compare it with helpLines.length to tell when a page set or
     * cutscene has run out.
     */
    private int textIndex = 0;
    // Key codes 2, 4, 3, 2, 8 entered in the help menu enable the debug keys
    private static final int[] cheatCode = {KEY_NUM2, KEY_NUM4, KEY_NUM3, KEY_NUM2, KEY_NUM8};
    /**
     * Keys typed in the help menu, filled from slot 0. Once all five slots are used, each further
     * key overwrites slot 4. cheatActive becomes true when all five slots equal cheatCode in
     * order.
     */
    private int[] cheatInput = {0, 0, 0, 0, 0};
    /**
     * Set from gameInProgress when Play or Continue is chosen in the main menu. startLevel then
     * skips its whole reset block, keeping the running level's counters and player, and only
     * reseeds the spawn schedule; it clears the flag before returning.
     */
    private boolean skipInit = false;
    /**
     * Set by pauseGame; the next key press clears it and, if hideNotify had switched sound off,
     * switches it back on.
     */
    protected boolean paused = false;
    protected boolean painting = false;
    /**
     * Which main menu page is showing: true for the menu, false for the hi-score page. paint flips
     * it every 100 frames, and any key in the main menu resets it to true.
     */
    private boolean menuPageFlag = true;
    // --- Misc ---
    private int menuPageTimer = 0;
    /**
     * Records that hideNotify switched sound off, so keyPressed can switch it back on when play
     * resumes.
     */
    private boolean soundWasOn = false;
    private boolean fastMove = false;
    /**
     * Three bytes per tile type from map.lmp. Byte 0 picks the image cell. Byte 1 is a kind code:
     * isUnsupported treats 1 as ground, and drawMap fills 9 with sky and 4 with black. Byte 2
     * slows a sprite standing on it when it equals 3.
     */
    private byte[][] tileInfo;
    /**
     * Tile columns drawn per frame: the visible columns plus two, one for drawMap's 16-pixel left
     * shift and one for the partly scrolled column.
     */
    private int viewTilesX;
    protected int viewTilesY;
    /**
     * Sub-tile horizontal scroll of the map, in pixels. updatePlayer adds to it as the view moves
     * right, and updateTick turns each full 16 into one step of scrollX; at the map's right end it
     * may rest at 16.
     */
    private int pixelOffsetX = 0;
    protected Sprite player;
    /**
     * Sprite handed to the status bar for the boss health bar during play; in cutscenes it is the
     * right-hand speaker. startLevelExit clears it.
     */
    private Sprite boss = null;
    /**
     * Pixels the world scrolled this tick. updateSprites subtracts it from every sprite, and
     * updateParticles subtracts it from every particle. updateTick zeroes it at the very end,
     * so anything that moves by it must run before that.
     */
    private int scrollDelta;
    // --- Level data ---
    protected int level = 0;
    /**
     * Vertical move per fallStep, subtracted from y, so positive entries lift and negative ones
     * drop. Steps 0 to 4 rise 16, 8, 4, 4, 4, step 5 holds, and steps 6 to 10 fall 4, 4, 4, 8, 16.
     * applyGravity never advances past step 10, so a long fall keeps moving 16 per tick.
     */
    private static final byte[] fallSpeeds = {16, 8, 4, 4, 4, 0, -4, -4, -4, -8, -16};
    /**
     * Translation that centres the screenWidthPx by screenHeightPx play area on the canvas. It is
     * set once in the constructor and applied by paint in the gameplay state.
     */
    protected int offsetX;
    protected int offsetY;
    private boolean cheatActive = false;
    /**
     * Leftmost map column drawn, in tiles, and the progress measure used by the training schedule
     * and the spawn lists. Before any level exists, initGame and paint state 4 use it as the x
     * position of the sliding logo strip.
     */
    private int scrollX = 0;
    /**
     * Top map row drawn. startLevel sets it to tileRows - viewTilesY + 1 so that the view rests on
     * the bottom of the 16-row map, and every conversion between screen and map coordinates adds
     * it.
     */
    private int scrollY = 0;

    /**
     * Tile type indices, column-major with 16 bytes per column: cell (column c, row r) is at c *
     * 16 + r. startLevel replaces it with a 1024- or 2048-byte array filled from map.lmp.
     */
    private byte[] mapData = new byte[4096];
    protected int highestScore = 0;
    protected int score = 0;
    /**
     * Score when the current level began. A restart sets score back to it, writeSaveData stores it
     * instead of the live score, and the tally and cutscene handlers update it from score when a
     * level ends.
     */
    protected int levelStartScore = 0;
    /**
     * Index 0 to 4 into speedTable for the player's run speed: it rises by one per tick while
     * walking and falls by one per tick otherwise. drawTitleScreen reuses it as its frame counter,
     * and cutscene setup resets it.
     */
    protected int stepCounter = 0;
    /**
     * Run speeds in pixels per tick, indexed by stepCounter and filled in the static initialiser.
     * Walking enemies use entry 3, which is 6 pixels, and type 44 uses entries 4 plus 1, which is
     * 10.
     */
    private static final int[] speedTable;
    /**
     * False from an attack key press until that key is released. The attack in updatePlayer keeps
     * cycling while it is false, and returns to idle once the cooldown has run out with this flag
     * true.
     */
    private boolean fireKeyUp = false;
    private int spawnTimer = 0;
    /**
     * Number of spawned enemies (types 40 to 49) not yet removed. Spawning raises it,
     * removeDeadSprites lowers it with a floor of 0, and the boss appears only when it is zero
     * after the spawn phase.
     */
    private int liveEnemies = 0;
    protected int fireFlash = 0;
    /**
     * Invulnerability ticks after a hit; damagePlayer sets 20 and updatePlayer counts down. Above
     * 17 the player is lifted and play keys are ignored, above 15 it is knocked back, and
     * damagePlayer ignores hits until the timer reaches 0.
     */
    protected int invulnTimer = 0;
    private int bossBarFlash = 0;
    /**
     * Throwing stars held. Each level starts with 0, the 143 pickup adds 3 up to 9, and each
     * thrown star uses one.
     */
    protected int shurikens = 5;
    private int hpBarFlash = 0;
    private int hpBarValue = 50;
    private int bossBarValue = 50;
    /**
     * Level clock in ticks. startLevel sets it to 900 - (level / 2) * 50, so level 7 gets 750. The
     * 142 pickup adds 50, and at 0 updateTick zeroes all health.
     */
    protected int timeLeft = 600;
    private int enemiesDefeated = 0;
    /**
     * Bonus being counted in the level tally: 100 per kill, less 10 per 10 elapsed ticks, then
     * moved into score.
     */
    private int pendingBonus = 0;
    /**
     * Ticks between timed spawns; each spawn draws a new value.
     */
    private int spawnInterval = 50;
    /**
     * True while the level's final enemy (type 44) or a boss is fighting. It freezes the clock,
     * stops spawning and pins the view, so the player walks instead of scrolling.
     */
    private boolean bossActive = false;
    /**
     * Marks the end of regular spawning; the next spawning tick with no live enemies brings in the
     * boss.
     */
    private boolean spawnPhaseDone = false;
    /**
     * Ticks the clock has run this level; the tally charges 10 for every full 10 ticks.
     */
    private int elapsedTime = 0;
    /**
     * True from restartLevel until the level ends or the player quits. It makes the menu offer
     * Continue instead of Play, makes Play restart the running level, and decides whether pausing
     * goes to the menu.
     */
    private boolean gameInProgress = false;
    /**
     * Set when the game is paused during a cutscene; choosing Continue then replays that cutscene
     * through enterLevel.
     */
    private boolean resumeAvailable = false;
    // --- Bonus / scoring ---
    private int killCount = 0;
    /**
     * Tally progress: killCount is the kills counted so far and timeBonusCount the 10-tick blocks
     * charged so far. The tally is finished when they equal enemiesDefeated and elapsedTime / 10
     * and pendingBonus is 0.
     */
    private int timeBonusCount = 0;
    // Renderer draws sprites and the HUD, plays sound and loads pack resources
    protected Renderer renderer;
    // Storm / weather effects
    private boolean stormFlash = false;
    /**
     * Frames the current lightning flash has lasted; updateTick ends a flash after two or three
     * ticks.
     */
    private int stormFlashTimer = 0;
    private boolean stormActive = false;
    /**
     * Ticks left in the current storm. The drop count grows while more than 39 remain and shrinks
     * below that.
     */
    private int stormTimer = 0;
    /**
     * Number of rain drops drawn from the arrays below, at most 20.
     */
    private int stormCount = 0;
    /**
     * Rain drop positions in screen pixels and their fall speeds, 20 slots; only the first
     * stormCount are drawn.
     */
    private int[] stormX = new int[20];
    private int[] stormY = new int[20];
    private int[] stormSpeed = new int[20];
    /**
     * Request to swap characters, set by the star key or when the active character runs out of
     * health while the other still has some. updatePlayer performs it only when no swap is in
     * progress.
     */
    private boolean switchRequested = false;
    /**
     * True while the incoming character walks in from the left. updatePlayer moves it 8 pixels per
     * tick until x reaches 32 and skips the rest of the player update meanwhile; startLevel sets
     * it too, so each level opens with that walk-in.
     */
    private boolean switching = false;
    /**
     * True while the outgoing character's walk-off sprite is on screen. It blocks another swap and
     * is cleared when that sprite passes x -32.
     */
    private boolean switchEffect = false;
    // Character state
    private int elektraEnergy = 0;
    private int abbyEnergy = 0;
    private int elektraHealth = 100;
    private int abbyHealth = 100;
    /**
     * Character type that starts the next level, recorded when a level ends or the player dies.
     * Training and level 1 ignore it and always start as type 0.
     */
    private int startCharacter = 0;
    /**
     * Health each character had when the current level began. It is saved to the record store,
     * copied into live health by startLevel, and refreshed from live health when a fresh level
     * starts.
     */
    private int elektraStartHealth = 100;
    private int abbyStartHealth = 100;
    /**
     * Special-attack meter of the active character, 0 to 100. Key 0 starts the special only at
     * exactly 100. Hits taken, player strikes and the 141 pickup raise it; swaps, enemy shots and
     * the special lower it.
     */
    protected int energy = 0;
    // --- Scheduled spawn queue ---
    private int spawnColumnIndex = 0;
    /**
     * Position in the second spawn list; like spawnColumnIndex it wraps after the fourth entry.
     */
    private int spawnColumnIndex2 = 0;
    /**
     * Map columns at which a scripted enemy enters: reaching the current entry of the first list
     * spawns type 42, and of the second list type 48. Spent entries become -1, which the spawn
     * test replaces with 999999 so a spent entry never matches.
     */
    private int[] spawnColumns = {-1, -1, -1, -1};
    private int[] spawnColumns2 = {-1, -1, -1, -1};
    /**
     * True once startLevelExit has run. updatePlayer stops, the clock and spawning stop, and paint
     * shows the completion message.
     */
    private boolean levelComplete = false;
    /**
     * Exit walkers that have crossed the right edge; updateTick ends the level when it reaches 2.
     */
    private int exitedWalkers = 0;
    /**
     * Ticks of poison left. While it is positive, updatePlayer takes 1 health per tick (2 on
     * hard); swapping away from Abby charges the whole remainder at once.
     */
    protected int poisonTimer = 0;
    private boolean hardDifficulty = false;
    /**
     * Difficulty change chosen during a game. startLevel applies it at the next level start and
     * then clears it.
     */
    private boolean difficultyChanged = false;
    private String dialogText = "";
    /**
     * Whether the current cutscene follows a boss fight. After the last line, the key handler uses
     * it to move to the next level instead of starting this one.
     */
    private boolean afterBossLevel = false;
    /**
     * Dive request from a held UP or DOWN key; updatePlayer consumes it in the same tick.
     */
    private boolean diveRequested = false;
    /**
     * Horizontal wind added to the rain each tick. It decays toward 0 and gets random pushes.
     */
    private int stormDrift = 0;
    private boolean tutorialActive = false;
    /**
     * Training progress. keyPressed advances it when a tutorial page is dismissed, and updateTick
     * matches it with scrollX to decide the next pickup or page.
     */
    private int tutorialStep = 0;
    /**
     * Move gates. All start true; the training level turns them off at its first step and back on
     * one at a time, and the key handlers check them before starting a move.
     */
    private boolean diveUnlocked = true;
    private boolean switchUnlocked = true;
    private boolean specialUnlocked = true;
    private boolean attackUnlocked = true;
    private boolean climbUnlocked = true;

    /**
     * One-shot guards, so each early training pickup spawns only once while its step waits for the
     * player to walk further.
     */
    private boolean spawn1Done = false;
    private boolean spawn2Done = false;
    private boolean spawn3Done = false;
    /**
     * Boss health per percent of its bar, rounded up: health 250 gives (250 + 99) / 100 = 3.
     */
    protected int bossHealthPerPixel = 0;

    /**
     * Ticks UP has been held. A release before 3 ticks counts as a tap (action 6); holding it 2
     * ticks under the dive conditions starts a dive instead. The DOWN pair works the same way with
     * action 11.
     */
    private int upHoldFrames = 0;
    private boolean upPressed = false;
    private int downHoldFrames = 0;
    private boolean downPressed = false;

    static {
        // Entry 0 is zero, so a player at rest does not move; entry 4 is top speed, halved to 4 on
        // slow tiles.
        speedTable = new int[]{0, 2, 4, 6, 8};
    }

    public GameScreen(Elektra midlet) {
        this.midlet = midlet;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        // Renderer must exist before loadSaveData, which sets its soundOn flag, and before
        // initGame loads images through it.
        this.renderer = new Renderer(this);
        this.centerX = this.canvasWidth >> 1;
        this.centerY = this.canvasHeight >> 1;
        // Round the width down to whole 16-pixel tiles: a 178-pixel canvas plays on 176.
        this.screenWidthPx = this.canvasWidth - (this.canvasWidth & 15);
        // Round the height up to whole tiles, so the play area can extend past the canvas edge:
        // 200 becomes 208, and 208 stays 208.
        if ((this.canvasHeight & 15) > 0) {
            this.screenHeightPx = this.canvasHeight - (this.canvasHeight & 15) + 16;
        } else {
            this.screenHeightPx = this.canvasHeight;
        }
        // One spare column and one spare row for drawMap's 16-pixel up-left shift, and one more
        // for the partly scrolled tile: a 176 by 208 area draws 13 by 15 cells.
        this.viewTilesX = (this.screenWidthPx >> 4) + 2;
        this.viewTilesY = (this.screenHeightPx >> 4) + 2;
        this.halfWidthPx = this.screenWidthPx >> 1;
        // Center the play area on this device's screen
        this.offsetX = this.offsetX + this.centerX - this.halfWidthPx;
        // A rounded-up height gives a negative offset: canvas 200 with play height 208 gives 100 -
        // 104 = -4, so the extra rows are split off the top. On the horizontal axis, canvas 178
        // gives 89 - 88 = 1.
        this.offsetY = this.offsetY + this.centerY - (this.screenHeightPx >> 1);
        // Save data loads before initGame, so sound, level, difficulty and scores are known for
        // the first screen.
        this.loadSaveData();
        this.initGame();
    }

    // Load save data from the RecordStore. Format (19 bytes):
    // [0] sound on/off
    // [1] current level
    // [2..5] highest score
    // [6..9] Elektra health
    // [10..13] Abby health
    // [14] difficulty (0 = easy, 1 = hard)
    // [15..18] score at the start of the current level
    private final void loadSaveData() {
        // A missing store, a short record or any other error lands in a catch that rewrites the
        // record from the current field values, so the next start finds a complete record. Fields
        // read before a failure keep their loaded values.
        try {
            RecordStore store = RecordStore.openRecordStore("r", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            this.renderer.soundOn = data[0] == 1;
            this.level = data[1];
            // Levels run from 0 to 13; any other stored value starts over at training.
            if (this.level < 0 || this.level > 13) {
                this.level = 0;
            }
            // Big-endian 32-bit reads: bytes 0, 0, 1, 244 give 1 * 256 + 244 = 500.
            this.highestScore = ((data[2] & 255) << 24) + ((data[3] & 255) << 16) + ((data[4] & 255) << 8) + ((data[5] & 255) << 0);
            this.elektraStartHealth = ((data[6] & 255) << 24) + ((data[7] & 255) << 16) + ((data[8] & 255) << 8) + ((data[9] & 255) << 0);
            this.abbyStartHealth = ((data[10] & 255) << 24) + ((data[11] & 255) << 16) + ((data[12] & 255) << 8) + ((data[13] & 255) << 0);
            this.hardDifficulty = data[14] != 0;
            this.score = ((data[15] & 255) << 24) + ((data[16] & 255) << 16) + ((data[17] & 255) << 8) + ((data[18] & 255) << 0);
            // The stored score is the one from the level's start, so resuming continues from it.
            this.levelStartScore = this.score;
        } catch (RecordStoreNotFoundException notFound) {
            this.writeSaveData();
        } catch (Exception error) {
            this.writeSaveData();
        }
    }

    // Write save data to the RecordStore (19 bytes).
    private final void writeSaveData() {
        // Writes the same 19-byte layout that loadSaveData reads. The score slot takes
        // levelStartScore, so a save made mid-level records the score the level began with. Errors
        // are swallowed and the game continues.
        try {
            byte[] data = new byte[19];
            data[0] = (byte) (this.renderer.soundOn ? 1 : 0);
            data[1] = (byte) this.level;
            data[2] = (byte) (this.highestScore >> 24 & 255);
            data[3] = (byte) (this.highestScore >> 16 & 255);
            data[4] = (byte) (this.highestScore >> 8 & 255);
            data[5] = (byte) (this.highestScore >> 0 & 255);
            data[6] = (byte) (this.elektraStartHealth >> 24 & 255);
            data[7] = (byte) (this.elektraStartHealth >> 16 & 255);
            data[8] = (byte) (this.elektraStartHealth >> 8 & 255);
            data[9] = (byte) (this.elektraStartHealth >> 0 & 255);
            data[10] = (byte) (this.abbyStartHealth >> 24 & 255);
            data[11] = (byte) (this.abbyStartHealth >> 16 & 255);
            data[12] = (byte) (this.abbyStartHealth >> 8 & 255);
            data[13] = (byte) (this.abbyStartHealth >> 0 & 255);
            data[14] = (byte) (this.hardDifficulty ? 1 : 0);
            data[15] = (byte) (this.levelStartScore >> 24 & 255);
            data[16] = (byte) (this.levelStartScore >> 16 & 255);
            data[17] = (byte) (this.levelStartScore >> 8 & 255);
            data[18] = (byte) (this.levelStartScore >> 0 & 255);
            RecordStore store = RecordStore.openRecordStore("r", true);
            // A new store numbers its first record 1, so the first addRecord creates the record
            // that getRecord(1) reads later; after that the record is overwritten in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception error) {
        }
    }

    // Add a sprite to the front of the active sprite array.
    private void addSprite(Sprite sprite) {
        // The first sprite creates a one-element array.
        if (this.sprites == null) {
            this.sprites = new Sprite[1];
            this.sprites[0] = sprite;
            return;
        }
        // Each addition copies into a new array one longer, shifting the old sprites up so the new
        // one sits at index 0. paint visits index 0 first, so a newer sprite is drawn beneath
        // older ones of the same pass.
        Sprite[] grown = new Sprite[this.sprites.length + 1];
        System.arraycopy(this.sprites, 0, grown, 1, this.sprites.length);
        grown[0] = sprite;
        this.sprites = null;
        this.sprites = grown;
    }

    // Remove a sprite from the active sprite array.
    private void removeSprite(Sprite sprite) {
        // Precondition: sprites is non-null. A one-element array is taken to hold this sprite and
        // becomes null.
        if (this.sprites.length == 1) {
            this.sprites = null;
            return;
        }
        Sprite[] shrunk = new Sprite[this.sprites.length - 1];
        int index;
        for (index = 0; index < this.sprites.length && this.sprites[index] != sprite; ++index) {
            // nop
        }
        // Copies around the found index: removing index 2 of 5 copies entries 0 and 1, then
        // entries 3 and 4 into slots 2 and 3.
        if (index == 0) {
            System.arraycopy(this.sprites, 1, shrunk, 0, this.sprites.length - 1);
        } else if (index == this.sprites.length - 1) {
            System.arraycopy(this.sprites, 0, shrunk, 0, this.sprites.length - 1);
        } else {
            System.arraycopy(this.sprites, 0, shrunk, 0, index);
            System.arraycopy(this.sprites, index + 1, shrunk, index, shrunk.length - index);
        }
        this.sprites = null;
        this.sprites = shrunk;
    }

    /**
     * Runs when the canvas leaves the screen. Sound is switched off, with soundWasOn recording
     * that it was on so keyPressed can restore it, and then the game pauses.
     */
    protected final void hideNotify() {
        this.soundWasOn = false;
        if (this.renderer.soundOn) {
            this.soundWasOn = true;
            this.renderer.toggleSound();
        }
        this.pauseGame();
    }

    // Launch the GameLoop on a new thread.
    public final void startThread() {
        // Runs loopState on a new thread. loopState is created in initGame, so this works only
        // after the constructor has finished.
        this.loopState.thread = new Thread(this.loopState);
        this.loopState.thread.start();
    }

    // Initialize a level: reset counters, create the player, load the map
    // from map.lmp (when loadMap is set) and seed the spawn schedule.
    private final void startLevel(boolean loadMap) {
        // Frees images, keeping sprites, before anything large is allocated.
        this.unloadImages(false, true);
        if (!this.skipInit) {
            this.renderer.playSound(this.level);
            this.scrollDelta = 0;
            this.pixelOffsetX = 0;
            this.stepCounter = 0;
            this.liveEnemies = 0;
            this.spawnTimer = 0;
            this.fireFlash = 0;
            this.invulnTimer = 0;
            this.bossBarFlash = 0;
            this.shurikens = 0;
            this.hpBarFlash = 0;
            this.hpBarValue = 50;
            this.bossBarValue = 50;
            this.poisonTimer = 0;
            // Level clock: 900 ticks less 50 for every two levels, so level 5 gets 900 - 2 * 50 =
            // 800.
            this.timeLeft = 900 - (this.level >> 1) * 50;
            this.enemiesDefeated = 0;
            this.bossActive = false;
            this.spawnPhaseDone = false;
            this.elapsedTime = 0;
            this.killCount = 0;
            this.timeBonusCount = 0;
            this.boss = null;
            this.player = null;
            this.levelComplete = false;
            this.switchRequested = false;
            this.switching = false;
            this.switchEffect = false;
            this.exitedWalkers = 0;
            this.energy = 0;
            this.abbyEnergy = 0;
            this.elektraEnergy = 0;
            this.abbyHealth = this.abbyStartHealth;
            this.elektraHealth = this.elektraStartHealth;
            this.scrollX = 0;
            this.scrollY = 0;
            this.stormDrift = 0;
            this.tutorialActive = false;
            this.tutorialStep = 0;
            this.stormActive = false;
            // A difficulty change queued mid-game takes effect here and is cleared.
            if (this.difficultyChanged) {
                this.hardDifficulty = !this.hardDifficulty;
                this.difficultyChanged = false;
            }
            // The player starts off screen at x -32, walking right. With switching set below,
            // updatePlayer walks it in to x 32 before input matters.
            this.player = this.spawnSprite(0, -32, this.screenHeightPx - 48, 32, 32, 0, -1, 1, true);
            this.player.particleX = new int[10];
            this.player.particleY = new int[10];
            // New arrays hold zeros, so each of the ten slots is seeded just below and right of
            // the player whenever the player's y is 0 or more.
            for (int i = 0; i < 10; i++) {
                if (this.player.particleY[i] <= this.player.y) {
                    this.player.particleY[i] = this.player.y + this.randomBits(31) - 2;
                    this.player.particleX[i] = this.player.x + this.randomBits(15);
                }
            }
            this.player.type = this.level != 0 && this.level != 1 ? this.startCharacter : 0;
            this.switching = true;
            if (this.level == 0) {
                // Training always starts with 75 health; other levels use the character's saved
                // start health.
                this.player.health = 75;
            } else if (this.player.type == 0) {
                this.player.health = this.elektraStartHealth;
            } else {
                this.player.health = this.abbyStartHealth;
            }
            // Clears the sprite array, which also removes the player that spawnSprite just added;
            // from here on the player is reached only through the player field.
            this.unloadImages(true, false);
            // Rest the view on the bottom of the map: tileRows 16 and viewTilesY 15 give scrollY
            // 2.
            this.scrollY = this.tileRows - this.viewTilesY + 1;
        }
        if (loadMap) {
            this.mapData = null;
            // Boss levels 3, 6, 9 and 12, and level 13, load a 1024-byte map of 64 columns; all
            // other levels, training included, load 2048 bytes, or 128 columns.
            if (this.level % 3 == 0 && this.level != 0 || this.level == 13) {
                this.mapData = new byte[1024];
            } else {
                this.mapData = new byte[2048];
            }
            this.mapWidthTiles = this.mapData.length / this.tileRows;
            // Entry name is "m" plus the level number. Byte 1 of the entry holds the tile type
            // count, tile records start at offset 7, and the map bytes follow the records.
            byte[] pack = this.renderer.readPackEntry("map.lmp", "m" + this.level);
            byte tileCount = pack[1];
            this.tileInfo = new byte[tileCount][3];
            // Tile header: three bytes per tile type, starting at offset 7
            for (int idx = 0; idx < tileCount; idx++) {
                // Tile type idx starts at offset 7 + idx * 3; with 5 types the records span
                // offsets 7 to 21 and the map begins at 22.
                this.tileInfo[idx][0] = pack[7 + idx * 3];
                this.tileInfo[idx][1] = pack[7 + idx * 3 + 1];
                this.tileInfo[idx][2] = pack[7 + idx * 3 + 2];
            }
            // now unpack the map data
            System.arraycopy(pack, 7 + tileCount * 3, this.mapData, 0, this.mapData.length);
        }
        // One fixed seed per level index 0 to 13. With the reseed below, a level's spawn columns
        // are the same on every attempt.
        long[] seeds = new long[]{213213123L, 213217361L, 2137234124L, 89428232L, 9812391823L, 2372472423L, 64634122L, 743782352L, 347864235L, 12374L, 12841294L, 38947234L, 542313L, 4224876L};
        this.random.setSeed(seeds[this.level]);
        this.spawnColumnIndex = 0;
        this.spawnColumnIndex2 = 0;
        // First-list windows: entry 0 falls in 15 to 30, entry 1 in 35 to 50, entry 2 in 65 to 80
        // and entry 3 in 85 to 100, each plus level / 2. The windows do not overlap, so the list
        // is sorted and spawnColumnIndex consumes it from left to right.
        this.spawnColumns[0] = this.randomBits(15) + 15 + (this.level >> 1);
        this.spawnColumns[1] = this.randomBits(15) + 35 + (this.level >> 1);
        this.spawnColumns[2] = this.randomBits(15) + 65 + (this.level >> 1);
        this.spawnColumns[3] = this.randomBits(15) + 85 + (this.level >> 1);
        // Second-list windows are 30 to 37, 50 to 57, 70 to 77 and 90 to 97, plus level / 2; on
        // level 4, entry 0 is one of 32 to 39.
        this.spawnColumns2[0] = this.randomBits(7) + 30 + (this.level >> 1);
        this.spawnColumns2[1] = this.randomBits(7) + 50 + (this.level >> 1);
        this.spawnColumns2[2] = this.randomBits(7) + 70 + (this.level >> 1);
        this.spawnColumns2[3] = this.randomBits(7) + 90 + (this.level >> 1);
        this.skipInit = false;
    }

    /**
     * Loads the cutscene lines for the current level. The pack entry is the level number, the
     * scene letter and ".c", so level 3 with scene 97 reads "3a.c". The stream holds a line count,
     * then for each line two speaker codes and a UTF string.
     */
    private final void loadCutscene(int sceneId) {
        this.unloadImages(false, true);
        this.textIndex = 0;
        byte[] data = this.renderer.readPackEntry("cutscene.lmp", this.level + "" + (char) sceneId + ".c");
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            int count = input.readInt();
            this.helpLines = new String[count];
            this.lineSpeakerA = new int[count];
            this.lineSpeakerB = new int[count];
            for (int line = 0; line < count; ++line) {
                this.lineSpeakerA[line] = input.readInt();
                this.lineSpeakerB[line] = input.readInt();
                this.helpLines[line] = input.readUTF();
            }
            input.close();
        } catch (Exception error) {
        }
        // Requests a collection once the pack bytes are no longer referenced, before the caller
        // loads cutscene images.
        Runtime.getRuntime().gc();
    }

    /**
     * Loads help page "page.h": a count, then count + 1 UTF strings. paint draws entry 0 as the
     * page title, and the help screens set textIndex to 1 to start with the body; the training
     * tutorial shows strings from entry 0.
     */
    protected final void loadHelp(int page) {
        // Reset before loading, so the first drawTextLine call starts at character 0 of its
        // string.
        this.textIndex = 0;
        this.textStartIndex = 0;
        this.textEndIndex = 0;
        byte[] data = this.renderer.readPackEntry("help.lmp", page + ".h");
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            int count = input.readInt();
            this.helpLines = new String[count + 1];
            for (int line = 0; line <= count; ++line) {
                this.helpLines[line] = input.readUTF();
            }
            input.close();
            // Page 4 is the About page. drawTextLine treats '~' as a forced line break, so the
            // version starts on a new line after the last string.
            if (page == 4) {
                this.helpLines[count] = new StringBuffer().append(this.helpLines[count]).append("~Version: ").append(this.midlet.getAppProperty("MIDlet-Version")).toString();
            }
        } catch (Exception error) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Outside a running level and outside a cutscene this only marks the game paused. Otherwise it
     * loads menu images, shows the main menu and sets loop state 2; pausing in a cutscene (state
     * 21) also sets resumeAvailable so that Continue replays it.
     */
    protected final void pauseGame() {
        if (!this.gameInProgress && this.screenState != 21) {
            this.paused = true;
            return;
        }
        if (this.screenState == 21) {
            this.resumeAvailable = true;
        }
        this.loadMenuImages((byte) 1);
        this.loopState.state = 2;
        this.paused = true;
    }

    /**
     * Starts, restarts or introduces a level. With no level running it shows Loading, then either
     * starts a normal level directly or, for level 1, boss levels and level 13, plays a cutscene
     * first. With a level running it restarts the current level.
     */
    private final void enterLevel(boolean unused, boolean afterBossLevel) {
        if (!this.gameInProgress) {
            // repaint followed by serviceRepaints pushes the Loading screen out before the slow
            // loads that follow.
            this.screenState = 34;
            this.repaint();
            this.serviceRepaints();
            // Levels 0, 2, 4, 5, 7, 8, 10 and 11 start directly.
            if (this.level != 1 && this.level != 13 && (this.level % 3 != 0 || this.level == 0)) {
                this.restartLevel(false);
            } else {
                this.loopState.state = 100;
                // Level 1 and any fresh entry play scene 'a'. A cleared boss level, entered with
                // afterBossLevel set, plays scene 'z'.
                this.loadCutscene(this.level != 13 && (this.level % 3 != 0 || this.level == 0) || !afterBossLevel ? 97 : 122);
                this.afterBossLevel = afterBossLevel;
                this.unloadImages(false, true);
                this.buttonImage = this.renderer.loadImageFromPack("res.lmp", "okcancel.png");
                this.tileImage = this.renderer.loadImageFromPack("res.lmp", "tiles" + (this.level > 6 ? 2 : 1) + ".png");
                // Cutscene actors: the player stands 26 pixels from the left and the other
                // speaker, held in the boss field, 42 pixels from the right edge, both 48 pixels
                // above the bottom. Their sprite types decide which images paint uses.
                this.player = this.spawnSprite(0, 26, this.canvasHeight - 48, 32, 32, 0, -1, 0, true);
                this.stepCounter = 0;
                this.boss = this.spawnSprite(0, this.canvasWidth - 42, this.canvasHeight - 48, 32, 32, 0, -1, 0, false);
                // The first line's speaker codes choose the right-hand actor: code 4 loads boss1
                // as type 45, 5 boss2 as 46, 6 boss3 as 47, and 2 loads Abby as 103. The first
                // match in that order wins.
                if (this.lineSpeakerA[0] != 4 && this.lineSpeakerB[0] != 4) {
                    if (this.lineSpeakerA[0] != 5 && this.lineSpeakerB[0] != 5) {
                        if (this.lineSpeakerA[0] != 6 && this.lineSpeakerB[0] != 6) {
                            if (this.lineSpeakerA[0] == 2 || this.lineSpeakerB[0] == 2) {
                                this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "abby.png");
                                this.boss.type = 103;
                            }
                        } else {
                            this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss3.png");
                            this.boss.type = 47;
                        }
                    } else {
                        this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss2.png");
                        this.boss.type = 46;
                    }
                } else {
                    this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss1.png");
                    this.boss.type = 45;
                }
                // Code 1 on the first line puts Elektra (type 0) on the left; otherwise Abby (type
                // 1) stands there.
                if (this.lineSpeakerA[0] != 1 && this.lineSpeakerB[0] != 1) {
                    this.elektraImage = this.renderer.loadImageFromPack("res.lmp", "abby.png");
                    this.player.type = 1;
                } else {
                    this.elektraImage = this.renderer.loadImageFromPack("res.lmp", "elektra.png");
                    this.player.type = 0;
                }
                // State 21 shows the cutscene, and keyPressed steps through its lines.
                this.screenState = 21;
            }
            this.repaint();
            return;
        }
        this.restartLevel(true);
    }

    private final void restartLevel(boolean restart) {
        if (restart) {
            System.out.println("Restarting level");
            // Replaying a level resets the score to its value at the level's start.
            this.score = this.levelStartScore;
        } else {
            System.out.println("Fresh level");
        }
        // Block paint before images are freed and replaced.
        this.loopState.state = 1000;
        this.repaint();
        this.serviceRepaints();
        this.helpLines = null;
        this.lineSpeakerA = null;
        this.lineSpeakerB = null;
        // The save runs before the start healths below are updated, so the record keeps the
        // previous values until the next save.
        this.writeSaveData();
        if (!restart) {
            // A fresh level begins with the health the characters ended the last level with.
            this.elektraStartHealth = this.elektraHealth;
            this.abbyStartHealth = this.abbyHealth;
        }
        // Only a fresh start reloads the map; a restart keeps the map already in memory.
        this.startLevel(!restart);
        this.numberImage = this.renderer.loadImageFromPack("res.lmp", "bignum.png");
        this.tileImage = this.renderer.loadImageFromPack("res.lmp", "tiles" + (this.level > 6 ? 2 : 1) + ".png");
        this.miscImage = this.renderer.loadImageFromPack("res.lmp", "misc.png");
        this.weaponImage = this.renderer.loadImageFromPack("res.lmp", "weapon.png");
        // Boss levels load the boss image for their range, other levels the regular enemy image,
        // and training loads none.
        if (this.level != 0) {
            if (this.level % 3 == 0 && this.level != 0 || this.level == 13) {
                if (this.level < 7) {
                    this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss1.png");
                } else if (this.level < 13) {
                    this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss2.png");
                } else {
                    this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "boss3.png");
                }
            } else {
                this.enemyImage = this.renderer.loadImageFromPack("res.lmp", "ninja.png");
            }
        }
        this.elektraImage = this.renderer.loadImageFromPack("res.lmp", "elektra.png");
        this.abbyImage = this.renderer.loadImageFromPack("res.lmp", "abby.png");
        // State 7 clears the whole canvas once and then falls into gameplay drawing as state 3.
        this.screenState = 7;
        this.gameInProgress = true;
        this.loopState.state = 5;
    }

    /**
     * Switches to a menu-type screen. Paint is blocked with loop state 1000 while all images are
     * dropped and the font, title and button images load, and screenState is set last. The loop
     * state is left at 1000, so callers set it afterwards.
     */
    protected final void loadMenuImages(byte nextState) {
        this.loopState.state = 1000;
        this.repaint();
        this.serviceRepaints();
        this.unloadImages(false, true);
        this.specialImage = this.renderer.loadImageFromPack("res.lmp", "special.png");
        this.letterImage = this.renderer.loadImageFromPack("res.lmp", "letter.png");
        this.specialWhiteImage = this.renderer.loadImageFromPack("res.lmp", "specialwhite.png");
        this.letterWhiteImage = this.renderer.loadImageFromPack("res.lmp", "letterwhite.png");
        this.titleImage = this.renderer.loadImageFromPack("res.lmp", "title.png");
        this.buttonImage = this.renderer.loadImageFromPack("res.lmp", "okcancel.png");
        this.screenState = nextState;
    }

    /**
     * First screen: loads the logo, sets up the wipe geometry with a 31-pixel band centred
     * vertically, and creates the GameLoop in state 0.
     */
    private final void initGame() {
        this.unloadImages(false, true);
        this.logoImage = this.renderer.loadImage("mf1.png");
        // scrollX starts at the canvas width, and paint state 4 moves it 8 pixels left per frame.
        this.scrollX = this.canvasWidth;
        this.scrollDelta = 0;
        this.wipeHeight = 31;
        this.wipeY = this.centerY - (this.wipeHeight >> 1);
        this.wipeLeft = this.centerX - (this.logoImage.getWidth() >> 1);
        this.wipeRight = this.wipeLeft + this.logoImage.getWidth() - this.wipeOverlap;
        this.screenState = 4;
        // loopState is created here, so startThread must not run before the constructor has
        // finished.
        this.loopState = new GameLoop(this);
        this.loopState.state = 0;
        this.renderer.playSound(-1);
    }

    public final void exitApp() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Fills the whole canvas in the given colour and leaves the clip on the full canvas and the
     * current colour white, which the plain strings drawn next on some screens use.
     */
    private final void clearScreen(Graphics g, int red, int green, int blue) {
        g.setColor(red, green, blue);
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(255, 255, 255);
    }

    // Draws a base letter plus an accent mark taken from the special glyph sheet.
    protected final int drawLetterGlyph(Graphics g, boolean highlight, int x, int y, int offset, char letter, int accent) {
        // The letter sheet holds a to z as 6-pixel cells in one row. Drawing the sheet shifted
        // left by index * 6 under a 6-pixel clip shows one letter, so 'e' (index 4) is drawn from
        // x - 24.
        int letterIndex = letter - 'a';
        g.setClip(x + offset, y, 6, 12);
        g.drawImage(this.letterImage, x + offset - letterIndex * 6, y, Graphics.TOP | Graphics.LEFT);

        if (highlight) {
            g.clipRect(this.highlightSweepX, y, 6, 6);
            g.drawImage(this.letterWhiteImage, x + offset - letterIndex * 6, y, Graphics.TOP | Graphics.LEFT);
        }

        // The accent comes from a 4 by 4 clip 5 pixels above the letter; accent n starts 24 + n *
        // 6 pixels across the special sheet.
        g.setClip(x + offset, y - 5, 4, 4);
        g.drawImage(this.specialImage, x + offset - 24 - accent * 6, y - 7 - 12, Graphics.TOP | Graphics.LEFT);
        // Returns the base letter's width, so the accent adds nothing to the advance.
        return this.renderer.charWidth(letter);
    }

    // Draws text with the bitmap font; "##" switches the rest of the string to big digits.
    protected final void drawText(Graphics g, String text, int x, int y, int anchor, boolean highlight) {
        // Draws text from the bitmap font sheets, measuring it first for centred or right-aligned
        // anchors. Each glyph advances by its width plus one pixel, and spaces and big digits are
        // 6 pixels wide.
        int pos = 0;
        int width = 0;
        boolean bigDigits = false;
        // The text is lower-cased, so capitals are drawn with the lowercase glyphs.
        String lower = text.toLowerCase();
        int length = lower.length();
        // TOP | LEFT needs no measuring. TOP | HCENTER centres the text on x and TOP | RIGHT
        // right-aligns it.
        if (anchor != (Graphics.TOP | Graphics.LEFT)) {
            // Measuring uses the same widths as drawing: "ab" with 5-pixel letters measures 5 + 1
            // + 5 + 1 = 12.
            while (pos < length) {
                char ch;
                if ((ch = lower.charAt(pos)) == '#' && lower.charAt(pos + 1) == '#') {
                    bigDigits = true;
                    pos += 2;
                    continue;
                }
                if (ch == ' ') {
                    width += 6;
                } else if (bigDigits) {
                    width += 6;
                } else {
                    width += this.renderer.charWidth(ch);
                }
                ++width;
                ++pos;
            }
        }
        switch (anchor) {
            case Graphics.TOP | Graphics.HCENTER:
                // Centred: text 40 pixels wide anchored at x 88 starts at 68.
                x -= width >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                x -= width;
                break;
            default:
                break;
        }

        if (highlight) {
            // While the band stays within x - 6 to x + width it moves 4 pixels right per call;
            // once past, it restarts at x - 6, so repeated paints show a band crossing the
            // highlighted text.
            this.highlightSweepX = this.highlightSweepX + 4 <= x + width && this.highlightSweepX >= x - 6 ? this.highlightSweepX + 4 : x - 6;
        }

        int penX = 0;

        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = lower.charAt(i)) == ' ') {
                penX += 6;
                ++penX;
            } else if (ch == '#' && lower.charAt(i + 1) == '#') {
                bigDigits = true;
                // Skip the second '#' as well; the loop increment moves past the pair.
                ++i;
            } else if (ch >= '!' && ch <= '@') {
                if (bigDigits) {
                    g.setClip(x + penX, y, 6, 6);
                    // After '##', digits come from the number sheet: '7' is drawn from x 42 of it.
                    g.drawImage(this.numberImage, x + penX - (ch - '0') * 6, y, Graphics.TOP | Graphics.LEFT);
                    penX += 6;
                    ++penX;
                } else {
                    g.setClip(x + penX, y, this.renderer.charWidth(ch), 6);
                    g.drawImage(this.specialImage, x + penX - (ch - '!' & 15) * 6, y - (ch - '!' >> 4) * 6, Graphics.TOP | Graphics.LEFT);
                    if (highlight) {
                        g.clipRect(this.highlightSweepX, y, 6, 6);
                        g.drawImage(this.specialWhiteImage, x + penX - (ch - '!' & 15) * 6, y - (ch - '!' >> 4) * 6, Graphics.TOP | Graphics.LEFT);
                    }

                    penX += this.renderer.charWidth(ch);
                    ++penX;
                }
            } else if (ch >= 'a' && ch <= 'z') {
                g.setClip(x + penX, y, this.renderer.charWidth(ch), 6);
                g.drawImage(this.letterImage, x + penX - (ch - 'a') * 6, y, Graphics.TOP | Graphics.LEFT);
                if (highlight) {
                    g.clipRect(this.highlightSweepX, y, 6, 6);
                    g.drawImage(this.letterWhiteImage, x + penX - (ch - 'a') * 6, y, Graphics.TOP | Graphics.LEFT);
                }

                penX += this.renderer.charWidth(ch);
                ++penX;
            } else {
                // Other characters: accented vowels and n combine a base letter with an accent
                // cell through drawLetterGlyph, and the characters with a cell of their own are
                // drawn from a fixed row 84 pixels down the special sheet. Anything else takes
                // only the one-pixel gap added below.
                switch (ch) {
                    case '¡':
                        g.setClip(x + penX, y, 6, 6);
                        g.drawImage(this.specialImage, x + penX - 10, y - 84, Graphics.TOP | Graphics.LEFT);
                        if (highlight) {
                            g.clipRect(this.highlightSweepX, y, 6, 6);
                            g.drawImage(this.specialWhiteImage, x + penX - 10, y - 84, Graphics.TOP | Graphics.LEFT);
                        }

                        penX += 6;
                        break;
                    case '¿':
                        g.setClip(x + penX, y, 6, 6);
                        g.drawImage(this.specialImage, x + penX - 15, y - 84, Graphics.TOP | Graphics.LEFT);
                        if (highlight) {
                            g.clipRect(this.highlightSweepX, y, 6, 6);
                            g.drawImage(this.specialWhiteImage, x + penX - 15, y - 84, Graphics.TOP | Graphics.LEFT);
                        }

                        penX += 6;
                        break;
                    case 'ß':
                        g.setClip(x + penX, y, 6, 6);
                        g.drawImage(this.specialImage, x + penX - 0, y - 84, Graphics.TOP | Graphics.LEFT);
                        if (highlight) {
                            g.clipRect(this.highlightSweepX, y, 6, 6);
                            g.drawImage(this.specialWhiteImage, x + penX - 0, y - 84, Graphics.TOP | Graphics.LEFT);
                        }

                        penX += 6;
                        break;
                    case 'à':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'a', 2);
                        break;
                    case 'á':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'a', 4);
                        break;
                    case 'â':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'a', 1);
                        break;
                    case 'ã':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'a', 6);
                        break;
                    case 'ä':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'a', 0);
                        break;
                    case 'ç':
                        g.setClip(x + penX, y, 6, 6);
                        g.drawImage(this.specialImage, x + penX - 5, y - 84, Graphics.TOP | Graphics.LEFT);
                        if (highlight) {
                            g.clipRect(this.highlightSweepX, y, 6, 6);
                            g.drawImage(this.specialWhiteImage, x + penX - 5, y - 84, Graphics.TOP | Graphics.LEFT);
                        }

                        penX += 6;
                        break;
                    case 'è':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'e', 2);
                        break;
                    case 'é':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'e', 4);
                        break;
                    case 'ê':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'e', 1);
                        break;
                    case 'ì':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'i', 2);
                        break;
                    case 'í':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'i', 4);
                        break;
                    case 'î':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'i', 1);
                        break;
                    case 'ñ':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'n', 6);
                        break;
                    case 'ó':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'o', 4);
                        break;
                    case 'ô':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'o', 1);
                        break;
                    case 'õ':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'o', 6);
                        break;
                    case 'ö':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'o', 0);
                        break;
                    case 'ù':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'u', 2);
                        break;
                    case 'ú':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'u', 4);
                        break;
                    case 'û':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'u', 1);
                        break;
                    case 'ü':
                        penX += this.drawLetterGlyph(g, highlight, x, y, penX, 'u', 0);
                        break;
                    default:
                        break;
                }

                ++penX;
            }
        }

        // Leave the full-canvas clip for whatever is drawn next.
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    }

    // Draws (or only measures) the next word-wrapped line of text; '~' forces a line break.
    // Returns true once the end of the text has been reached.
    private boolean drawTextLine(Graphics g, int y, String text, int maxWidth, boolean wrap, boolean measureOnly, int x, int anchor) {
        // Uses Renderer's system font, not the bitmap sheets that drawText uses.
        g.setFont(this.renderer.font);
        int breakPos = 0;
        int width = 0;
        // Each call continues where the previous one ended.
        this.textStartIndex = this.textEndIndex;
        try {
            // Take characters until the width reaches maxWidth; the character that crosses it is
            // included.
            while (width < maxWidth && this.textEndIndex < text.length()) {
                char ch;
                if ((ch = text.charAt(this.textEndIndex)) == ' ') {
                    breakPos = this.textEndIndex + 1;
                    width += this.renderer.font.charWidth(ch);
                } else {
                    // '~' ends the line and is consumed, so the next line starts after it.
                    if (ch == '~') {
                        ++this.textEndIndex;
                        break;
                    }

                    width += this.renderer.font.charWidth(ch);
                }

                ++this.textEndIndex;
            }

            // An overflowing line is cut back to just after its last space, so the word that did
            // not fit opens the next line; a line with no space breaks mid-word.
            if (width >= maxWidth && breakPos > 0) {
                this.textEndIndex = breakPos;
            }

            if (!measureOnly) {
                // Any '~' inside the range is drawn as a space.
                g.drawString(text.substring(this.textStartIndex, this.textEndIndex).replace('~', ' '), x, y, anchor);
            }

            // At the end of the string, a drawing call moves textIndex to the next string and
            // resets the range to 0; a measuring call leaves everything for the caller to restore.
            if (this.textEndIndex >= text.length()) {
                if (!measureOnly) {
                    ++this.textIndex;
                    this.textStartIndex = 0;
                    this.textEndIndex = 0;
                }

                return true;
            }
            return false;
        } catch (Exception error) {
            if (!measureOnly) {
                ++this.textIndex;
                this.textStartIndex = 0;
                this.textEndIndex = 0;
            }

            return true;
        }
    }

    /**
     * Draws viewTilesX by viewTilesY cells, each shifted 16 px left and by pixelOffsetX, so
     * the extra column covers the gap while scrolling. Precondition: scrollX + viewTilesX stays
     * within the map.
     */
    private final void drawMap(Graphics g, boolean unused) {
        for (int tileX = 0; tileX < this.viewTilesX; ++tileX) {
            for (int tileY = 0; tileY < this.viewTilesY; ++tileY) {
                // Column-major lookup: (tileX + scrollX) * 16 + tileY + scrollY.
                byte tileIdx = this.mapData[(tileX + this.scrollX << 4) + tileY + this.scrollY];
                if (tileY >= 0 && tileY < this.tileRows) {
                    if (this.tileInfo[tileIdx][1] == 9) {
                        // Sky tile: flash white during lightning, otherwise fill with the sky colour
                        if (this.stormFlash && this.stormFlashTimer != 1) {
                            g.setClip((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                            g.setColor(255, 255, 255);
                            g.fillRect((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                        } else {
                            g.setColor(65, 70, 124);
                            g.setClip((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                            g.fillRect((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                        }
                        g.setClip((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                        g.drawImage(this.tileImage, (tileX << 4) - ((this.tileInfo[tileIdx][0] & 7) << 4) - this.pixelOffsetX - 16, (tileY << 4) - (this.tileInfo[tileIdx][0] >> 3 << 4) - 16, Graphics.TOP | Graphics.LEFT);
                    } else if (this.tileInfo[tileIdx][1] == 4) {
                        // Type 4: fill with black, no image
                        g.setColor(0, 0, 0);
                        g.setClip((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                        g.fillRect((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                    } else {
                        // Normal tile: clip to 16x16 cell and draw from tileset
                        g.setClip((tileX << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, 16, 16);
                        g.drawImage(this.tileImage, (tileX << 4) - (this.tileInfo[tileIdx][0] << 4) - this.pixelOffsetX - 16, (tileY << 4) - 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setClip(0, 0, this.screenWidthPx, this.screenHeightPx);
        if (this.fireFlash > 0) {
            --this.fireFlash;
        }
    }

    private final void drawTitleScreen(Graphics g) {
        this.clearScreen(g, 16, 0, 0);
        for (int i = 0; i < 128; i += 2) {
            g.setColor(64 + i, 0, 0);
            g.fillRect(0, this.canvasHeight - 128 + i, this.canvasWidth, 2);
        }

        if (this.stepCounter <= 10) {
            int opening = this.canvasWidth / 10 * this.stepCounter;
            if (this.stepCounter < 0) {
                opening = 0;
            }

            g.setColor(0, 0, 0);
            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            g.fillRect(0, 0, this.centerX - (opening >> 1), this.canvasHeight);
            g.fillRect(this.centerX + (opening >> 1), 0, this.centerX, this.canvasHeight);
        }

        if (this.stepCounter <= 20) {
            int rise = this.canvasHeight / 20 * this.stepCounter;
            g.drawImage(this.titleImage, this.centerX, 5 + (this.canvasHeight - rise), Graphics.TOP | Graphics.HCENTER);
        } else {
            int slide = this.canvasWidth / 10 * (this.stepCounter - 20);
            g.drawImage(this.titleImage, this.centerX, 5, Graphics.TOP | Graphics.HCENTER);
            this.drawText(g, "assassin", 61 + (this.canvasWidth - slide), 25, Graphics.TOP | Graphics.LEFT, false);
            this.menuItems = new String[]{!this.gameInProgress && !this.resumeAvailable ? "Play" : "Continue", "Options", "Help", "About", "Exit game"};

            for (int item = 0; item < this.menuItems.length; ++item) {
                this.drawText(g, this.menuItems[item], (item & 1) == 0 ? 0 + (slide >> 1) : this.canvasWidth - (slide >> 1), this.centerY - 8 + 8 * item + 2 * item, Graphics.TOP | Graphics.HCENTER, false);
            }
        }

        if (this.stepCounter >= 30) {
            this.screenState = 1;
            this.loopState.state = 2;
            return;
        }
        ++this.stepCounter;
    }

    private final void drawBackdrop(Graphics g, boolean showTitle) {
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        this.clearScreen(g, 16, 0, 0);
        for (int i = 0; i < this.canvasHeight; i += 2) {
            g.setColor(192 - i, 0, 0);
            g.fillRect(0, this.canvasHeight - i - 2, this.canvasWidth, 2);
        }

        if (showTitle) {
            g.drawImage(this.titleImage, this.centerX, 5, Graphics.TOP | Graphics.HCENTER);
            this.drawText(g, "assassin", 61, 25, Graphics.TOP | Graphics.LEFT, false);
        }
    }

    private final void drawButtons(Graphics g, boolean showOk, boolean showCancel, boolean alternate) {
        int frameOffset = alternate ? 10 : 0;
        if (showOk) {
            g.setClip((this.canvasWidth - this.screenWidthPx >> 1) + 1, this.canvasHeight - 11, 10, 10);
            g.drawImage(this.buttonImage, (this.canvasWidth - this.screenWidthPx >> 1) + 1 - frameOffset, this.canvasHeight - 11, Graphics.TOP | Graphics.LEFT);
        }

        if (showCancel) {
            g.setClip(this.canvasWidth - (this.canvasWidth - this.screenWidthPx >> 1) - 11, this.canvasHeight - 11, 10, 10);
            g.drawImage(this.buttonImage, this.canvasWidth - (this.canvasWidth - this.screenWidthPx >> 1) - 11 - frameOffset, this.canvasHeight - 11 - 10, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        try {
            if (this.loopState.state != 1000) {
                this.painting = true;
                switch (this.screenState) {
                    case 1:
                        if (this.menuPageFlag) {
                            this.drawBackdrop(g, true);
                            if (!this.gameInProgress && !this.resumeAvailable) {
                                this.menuItems = new String[]{"Play", "Options", "Help", "About", "Exit game"};
                            } else {
                                this.menuItems = new String[]{"Continue", "Options", "Help", "Main Menu"};
                            }

                            for (int item = 0; item < this.menuItems.length; ++item) {
                                this.drawText(g, this.menuItems[item], this.centerX, this.centerY - 8 + 8 * item + 2 * item, Graphics.TOP | Graphics.HCENTER, item == this.menuCursor);
                            }

                            this.drawButtons(g, true, false, false);
                        } else {
                            this.drawBackdrop(g, true);
                            this.menuItems = new String[]{"Hi-Score", "" + this.highestScore};

                            for (int item = 0; item < this.menuItems.length; ++item) {
                                this.drawText(g, this.menuItems[item], this.centerX, this.centerY - 8 + 8 * item + 2 * item, Graphics.TOP | Graphics.HCENTER, item == 1);
                            }

                            this.drawButtons(g, false, true, false);
                        }

                        if (this.menuPageTimer >= 100) {
                            this.menuPageTimer = 0;
                            this.menuPageFlag = !this.menuPageFlag;
                            break;
                        }
                        ++this.menuPageTimer;
                        break;
                    case 7:
                        this.clearScreen(g, 0, 0, 0);
                        this.screenState = 3;
                        // falls through to draw the first game frame
                    case 3: {
                        g.translate(this.offsetX, this.offsetY);
                        this.drawMap(g, false);
                        if (this.sprites != null) {
                            for (int i = 0; i < this.sprites.length; ++i) {
                                Sprite sprite;
                                if ((sprite = this.sprites[i]).type < 1000 && sprite.x > -64 && sprite.x < this.screenWidthPx) {
                                    if (sprite.type != 101 && sprite.type != 102 && sprite.type != 103 && sprite.type != 104) {
                                        this.renderer.drawActor(g, sprite, this.enemyImage);
                                    } else {
                                        this.renderer.drawCharacter(g, sprite, sprite.type != 102 && sprite.type != 104 ? this.abbyImage : this.elektraImage);
                                    }
                                }
                            }
                        }

                        this.renderer.drawCharacter(g, this.player, this.player.type == 0 ? this.elektraImage : this.abbyImage);
                        if (this.sprites != null) {
                            for (int i = 0; i < this.sprites.length; ++i) {
                                Sprite sprite;
                                if ((sprite = this.sprites[i]).type >= 1000 && sprite.type != 1002 && sprite.x > -64 && sprite.x < this.screenWidthPx) {
                                    this.renderer.drawActor(g, sprite, null);
                                }
                            }
                        }

                        if (this.stormActive) {
                            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);

                            for (int i = 0; i < this.stormCount; ++i) {
                                g.setColor(128, 128, 128 + this.randomBits(15));
                                if (this.stormY[i] == this.tileRows - 2 - this.scrollY << 4) {
                                    g.fillRect(this.stormX[i] - 1, this.stormY[i], 3, 1);
                                } else {
                                    g.fillRect(this.stormX[i], this.stormY[i], 1, 8);
                                }
                            }
                        }

                        g.setFont(this.renderer.font);
                        if (this.levelComplete) {
                            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                            g.setColor(0, 0, 0);
                            g.drawString(this.level == 0 ? "TRAINING COMPLETE" : "LEVEL COMPLETE", this.centerX - 1, this.centerY - 1, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(240, 240, 16);
                            g.drawString(this.level == 0 ? "TRAINING COMPLETE" : "LEVEL COMPLETE", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
                        } else if (this.timeLeft <= 0) {
                            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                            g.setColor(0, 0, 0);
                            g.drawString("OUT OF TIME", this.centerX - 1, this.centerY - 1, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(240, 240, 16);
                            g.drawString("OUT OF TIME", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        g.fillRect(0, 0, this.canvasWidth - this.screenWidthPx >> 1, this.canvasHeight);
                        g.fillRect(this.canvasWidth - (this.canvasWidth - this.screenWidthPx >> 1), 0, this.canvasWidth - this.screenWidthPx >> 1, this.canvasHeight);
                        this.renderer.drawStatus(g, this.player, this.boss, this.miscImage, this.bossBarValue, this.hpBarValue, this.hpBarFlash, this.bossBarFlash);

                        if (this.level == 0 && this.tutorialActive) {
                            // Tutorial text box: measure the lines first, then draw the box and the text
                            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                            int margin = this.canvasWidth > 128 ? 16 : 2;
                            int maxLines = (this.canvasHeight - (margin << 1) - 32 + 6 + this.renderer.fontHeight) / this.renderer.fontHeight - 2;
                            int top = margin;
                            int lastLine = 0;
                            int savedStart = this.textStartIndex;
                            int savedEnd = this.textEndIndex;

                            for (int line = 0; line < maxLines; ++line) {
                                if (this.drawTextLine(g, margin + line * this.renderer.fontHeight, this.helpLines[this.textIndex], this.canvasWidth - (margin << 1), true, true, 4, Graphics.TOP | Graphics.LEFT)) {
                                    lastLine = line;
                                    break;
                                }
                                lastLine = line;
                            }

                            this.textStartIndex = savedStart;
                            this.textEndIndex = savedEnd;
                            g.setColor(0, 0, 0);
                            g.fillRoundRect(margin - (this.canvasWidth > 128 ? 5 : 3), top - (this.canvasWidth > 128 ? 5 : 3), this.canvasWidth - (margin << 1) + (this.canvasWidth > 128 ? 10 : 6), (lastLine + 1) * this.renderer.fontHeight + (this.canvasWidth > 128 ? 10 : 6), 16, 16);
                            g.setColor(255, 255, 255);
                            g.fillRoundRect(margin - (this.canvasWidth > 128 ? 4 : 2), top - (this.canvasWidth > 128 ? 4 : 2), this.canvasWidth - (margin << 1) + (this.canvasWidth > 128 ? 8 : 4), (lastLine + 1) * this.renderer.fontHeight + (this.canvasWidth > 128 ? 8 : 4), 16, 16);
                            g.setColor(0, 0, 0);

                            for (int line = 0; line < maxLines && !this.drawTextLine(g, top + line * this.renderer.fontHeight, this.helpLines[this.textIndex], this.canvasWidth - (margin << 1), true, false, 4, Graphics.TOP | Graphics.LEFT); ++line) {
                                // nop
                            }
                        }
                        break;
                    }
                    case 4:
                        this.clearScreen(g, 0, 0, 0);
                        if (this.scrollX >= -20) {
                            this.scrollX -= 8;
                        } else {
                            this.logoWipeDone = true;
                        }

                        if (this.scrollX >= this.wipeLeft) {
                            g.setClip(this.scrollX + (this.wipeStripWidth - 2), this.wipeY, this.wipeRight - (this.scrollX + (this.wipeStripWidth - 2)), this.wipeHeight - 8);
                            g.drawImage(this.logoImage, this.centerX, this.wipeY, Graphics.TOP | Graphics.HCENTER);
                            g.setClip(this.scrollX, this.wipeY, this.wipeStripWidth, this.wipeHeight - 8);
                            g.drawImage(this.logoImage, this.scrollX, this.wipeY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setClip(0, this.wipeY, this.canvasWidth, this.wipeHeight);
                            g.drawImage(this.logoImage, this.centerX, this.wipeY, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        break;
                    case 5:
                        g.setFont(this.renderer.font);
                        this.drawTitleScreen(g);
                        break;
                    case 14:
                        this.drawBackdrop(g, true);
                        this.menuItems = new String[]{"Reset game", "Sound: " + (this.renderer.soundOn ? "On" : "Off"), "Difficulty: " + (this.hardDifficulty ? "Hard" : "Easy")};

                        for (int item = 0; item < this.menuItems.length; ++item) {
                            this.drawText(g, this.menuItems[item], this.centerX, this.centerY - 8 + 8 * item + 2 * item, Graphics.TOP | Graphics.HCENTER, item == this.menuCursor);
                        }

                        this.drawButtons(g, true, true, false);
                        break;
                    case 15:
                    case 19:
                    case 29:
                    case 31:
                    case 35:
                        this.drawBackdrop(g, true);
                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        g.setColor(255, 255, 255);

                        for (int line = 0; line < (this.canvasHeight - (16 + this.renderer.fontHeight * 3)) / this.renderer.fontHeight && !this.drawTextLine(g, this.titleImage.getHeight() + this.renderer.fontHeight + line * this.renderer.fontHeight, this.dialogText, this.canvasWidth - 24, true, false, 16, Graphics.TOP | Graphics.LEFT); ++line) {
                            // nop
                        }

                        this.drawButtons(g, true, this.screenState != 29 && this.screenState != 19, this.screenState == 31 || this.screenState == 35 || this.screenState == 15);
                        break;
                    case 21: {
                        this.clearScreen(g, 0, 0, 0);
                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        int groundTile = this.level > 6 ? 64 : 48;
                        int wallTile = this.level > 6 ? 0 : 32;
                        for (int tileY = this.canvasHeight - 16; tileY > -16; tileY -= 16) {
                            for (int tileX = 0; tileX < this.canvasWidth + 16; tileX += 16) {
                                g.setClip(tileX, tileY, 16, 16);
                                g.drawImage(this.tileImage, tileX - (tileY == this.canvasHeight - 16 ? groundTile : wallTile), tileY, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        if (this.lineSpeakerA[this.textIndex] == 1 || this.lineSpeakerA[this.textIndex] == 7 || this.lineSpeakerB[this.textIndex] == 1 || this.lineSpeakerB[this.textIndex] == 7) {
                            this.renderer.drawCharacter(g, this.player, this.elektraImage);
                        }

                        if (this.lineSpeakerA[this.textIndex] != 2 && this.lineSpeakerB[this.textIndex] != 2) {
                            this.renderer.drawActor(g, this.boss, this.enemyImage);
                        } else {
                            this.renderer.drawCharacter(g, this.boss, this.enemyImage);
                        }

                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        int maxLines = (this.canvasHeight - 32 - 32 + 6 + this.renderer.fontHeight) / this.renderer.fontHeight - 2;
                        int lastLine = 0;
                        int savedStart = this.textStartIndex;
                        int savedEnd = this.textEndIndex;

                        for (int line = 0; line < maxLines; ++line) {
                            if (this.drawTextLine(g, 16 + line * this.renderer.fontHeight, this.helpLines[this.textIndex], this.canvasWidth - 32, true, true, 16, Graphics.TOP | Graphics.LEFT)) {
                                lastLine = line;
                                break;
                            }

                            lastLine = line;
                        }

                        this.textStartIndex = savedStart;
                        this.textEndIndex = savedEnd;
                        int top = 16 + maxLines * this.renderer.fontHeight - (lastLine + 1) * this.renderer.fontHeight;
                        g.setColor(0, 0, 0);
                        g.fillRoundRect(16 - (this.canvasWidth > 128 ? 6 : 4), top - (this.canvasWidth > 128 ? 5 : 3), this.canvasWidth - 32 + (this.canvasWidth > 128 ? 14 : 10), (lastLine + 1) * this.renderer.fontHeight + (this.canvasWidth > 128 ? 10 : 6), this.canvasWidth > 128 ? 16 : 4, this.canvasWidth > 128 ? 16 : 4);
                        g.setColor(255, 255, 255);
                        g.fillRoundRect(16 - (this.canvasWidth > 128 ? 5 : 3), top - (this.canvasWidth > 128 ? 4 : 2), this.canvasWidth - 32 + (this.canvasWidth > 128 ? 12 : 8), (lastLine + 1) * this.renderer.fontHeight + (this.canvasWidth > 128 ? 8 : 4), this.canvasWidth > 128 ? 16 : 4, this.canvasWidth > 128 ? 16 : 4);
                        // Speech bubble tail points at the speaker
                        if (this.lineSpeakerA[this.textIndex] > 1 && this.lineSpeakerA[this.textIndex] < 7) {
                            g.fillArc(this.canvasWidth - 64 - 16, this.canvasHeight - 2 - 16 - 32 - 16, 64, 32, 130, 15);
                        } else {
                            g.fillArc(16, this.canvasHeight - 2 - 16 - 32 - 16, 64, 32, 40, 15);
                        }

                        g.setColor(0, 0, 0);

                        for (int line = 0; line < maxLines && !this.drawTextLine(g, top + line * this.renderer.fontHeight, this.helpLines[this.textIndex], this.canvasWidth - 32, true, false, 16, Graphics.TOP | Graphics.LEFT); ++line) {
                            // nop
                        }

                        this.drawButtons(g, true, false, false);
                        break;
                    }
                    case 22:
                        this.renderer.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        this.renderer.fontHeight = this.renderer.font.getHeight();
                        g.setFont(this.renderer.font);
                        this.clearScreen(g, 0, 0, 0);
                        g.drawString("games.example/elektra", this.centerX, this.canvasHeight - (this.centerY >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                        if (this.logoImage != null) {
                            g.setClip(0, this.wipeY, this.canvasWidth, this.wipeHeight);
                            g.drawImage(this.logoImage, this.centerX, this.wipeY, Graphics.TOP | Graphics.HCENTER);
                        }

                        g.setClip(0, 2, this.canvasWidth, 9);
                        g.drawImage(this.logoImage, this.centerX, 2 - this.wipeHeight, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 24:
                        this.drawBackdrop(g, true);
                        this.menuItems = new String[]{"Story", "Controls", "Power Ups", "Enemies"};

                        for (int item = 0; item < this.menuItems.length; ++item) {
                            this.drawText(g, this.menuItems[item], this.centerX, this.centerY - 8 + 8 * item + 2 * item, Graphics.TOP | Graphics.HCENTER, item == this.menuCursor);
                        }

                        this.drawButtons(g, true, true, false);
                        break;
                    case 25:
                    case 30: {
                        this.drawBackdrop(g, false);
                        int margin = this.canvasWidth > 128 ? 16 : 2;
                        this.drawText(g, this.helpLines[0], this.centerX, margin + 8, Graphics.TOP | Graphics.HCENTER, false);
                        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        g.setColor(255, 255, 255);

                        for (int line = 0; line < (this.canvasHeight - this.renderer.fontHeight * 3) / this.renderer.fontHeight && !this.drawTextLine(g, (this.renderer.fontHeight << 1) + line * this.renderer.fontHeight, this.helpLines[this.textIndex], this.canvasWidth - 24, true, false, 16, Graphics.TOP | Graphics.LEFT); ++line) {
                            // nop
                        }

                        this.drawButtons(g, true, true, false);
                        break;
                    }
                    case 26:
                        this.drawBackdrop(g, false);
                        this.drawText(g, "Level: " + this.level, this.centerX, 8, Graphics.TOP | Graphics.HCENTER, false);
                        this.drawText(g, "Kills: ", 16, this.centerY - 8, Graphics.TOP | Graphics.LEFT, false);
                        this.drawText(g, "" + this.killCount, this.canvasWidth - 16, this.centerY - 8, Graphics.TOP | Graphics.RIGHT, false);
                        this.drawText(g, "Time: ", 16, this.centerY - 8 + 8 + 2, Graphics.TOP | Graphics.LEFT, false);
                        this.drawText(g, "" + this.timeBonusCount, this.canvasWidth - 16, this.centerY - 8 + 8 + 2, Graphics.TOP | Graphics.RIGHT, false);
                        this.drawText(g, "Bonus: ", 16, this.centerY - 8 + 16 + 4, Graphics.TOP | Graphics.LEFT, false);
                        this.drawText(g, "" + this.pendingBonus, this.canvasWidth - 16, this.centerY - 8 + 16 + 4, Graphics.TOP | Graphics.RIGHT, false);
                        this.drawText(g, "Score: ", 16, this.centerY - 8 + 32 + 8, Graphics.TOP | Graphics.LEFT, false);
                        this.drawText(g, "" + this.score, this.canvasWidth - 16, this.centerY - 8 + 32 + 8, Graphics.TOP | Graphics.RIGHT, false);
                        if (this.killCount < this.enemiesDefeated) {
                            this.pendingBonus += 100;
                            ++this.killCount;
                        } else if (this.timeBonusCount < this.elapsedTime / 10) {
                            this.pendingBonus -= this.pendingBonus >= 10 ? 10 : 0;
                            ++this.timeBonusCount;
                        } else if (this.pendingBonus > 0) {
                            if (this.pendingBonus - 100 > 0) {
                                this.score += 100;
                                this.pendingBonus -= 100;
                            } else {
                                this.score += this.pendingBonus;
                                this.pendingBonus = 0;
                            }
                        } else if (this.killCount == this.enemiesDefeated && this.timeBonusCount == this.elapsedTime / 10 && this.pendingBonus == 0) {
                            this.drawButtons(g, true, false, false);
                        }
                        break;
                    case 27:
                        this.drawBackdrop(g, false);
                        if (this.level == 0) {
                            this.renderer.drawMessage(g, "Training Mode");
                        } else {
                            this.renderer.drawMessage(g, "Level " + this.level);
                        }

                        this.drawButtons(g, true, true, false);
                        break;
                    case 28:
                    case 33: {
                        Font savedFont = this.renderer.font;
                        this.renderer.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        this.renderer.fontHeight = this.renderer.font.getHeight();
                        Image picture = this.screenState == 28 ? this.pageImage : this.enemyImage;
                        this.clearScreen(g, 0, 0, 0);
                        g.drawImage(picture, this.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 4 + picture.getHeight(), this.canvasWidth, this.canvasHeight);
                        g.setColor(255, 255, 255);
                        int line;
                        // loopState.textScrollY is the vertical scroll offset of the text.
                        for (line = 0; !this.drawTextLine(g, 4 + picture.getHeight() - this.loopState.textScrollY + line * this.renderer.fontHeight, this.helpLines[0], this.canvasWidth - 16, true, false, this.centerX, Graphics.TOP | Graphics.HCENTER); ++line) {
                            // nop
                        }

                        if (4 + picture.getHeight() + line * this.renderer.fontHeight + this.renderer.fontHeight - this.loopState.textScrollY > this.canvasHeight) {
                            this.loopState.textScrollY += 2;
                        } else {
                            this.loopState.textScrollY = -1;
                        }

                        this.renderer.font = savedFont;
                        this.renderer.fontHeight = this.renderer.font.getHeight();
                        break;
                    }
                    case 32:
                        this.drawBackdrop(g, true);
                        this.clearScreen(g, 0, 0, 0);
                        this.drawText(g, "The End", this.centerX, this.centerY - 8, Graphics.TOP | Graphics.HCENTER, false);
                        this.drawText(g, "Score: ", 16, this.centerY + 2, Graphics.TOP | Graphics.LEFT, false);
                        this.drawText(g, "" + this.score, this.canvasWidth - 16, this.centerY + 2, Graphics.TOP | Graphics.RIGHT, false);
                        this.drawButtons(g, false, true, false);
                        break;
                    case 34:
                        this.clearScreen(g, 0, 0, 0);
                        g.setColor(240, 240, 16);
                        g.drawString("Loading", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }

                if (this.screenState != 3 && this.screenState != 4 && this.screenState != 22) {
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    g.fillRect(0, 0, this.canvasWidth - this.screenWidthPx >> 1, this.canvasHeight);
                    g.fillRect(this.canvasWidth - (this.canvasWidth - this.screenWidthPx >> 1), 0, this.canvasWidth - this.screenWidthPx >> 1, this.canvasHeight);
                }
            } else {
                this.clearScreen(g, 0, 0, 0);
                g.setColor(240, 240, 16);
                g.drawString("Loading", this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
            }
            this.painting = false;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.paused) {
            this.paused = false;
            if (this.soundWasOn) {
                this.renderer.toggleSound();
            }
        }

        switch (this.screenState) {
            case 1:
                if (this.menuPageFlag) {
                    if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE) {
                        if (this.renderer.gameAction(keyCode) == UP) {
                            this.menuCursor = this.menuCursor == 0 ? this.menuItems.length - 1 : this.menuCursor - 1;
                        } else if (this.renderer.gameAction(keyCode) == DOWN) {
                            this.menuCursor = this.menuCursor == this.menuItems.length - 1 ? 0 : this.menuCursor + 1;
                        }
                    } else {
                        switch (this.menuCursor) {
                            case 0:
                                if (this.resumeAvailable) {
                                    this.resumeAvailable = false;
                                    this.textEndIndex = 0;
                                    this.enterLevel(false, this.afterBossLevel);
                                    return;
                                }

                                this.skipInit = this.gameInProgress;
                                this.screenState = 27;
                                break;
                            case 1:
                                this.menuCursor = 0;
                                this.screenState = 14;
                                break;
                            case 2:
                                this.menuCursor = 0;
                                this.screenState = 24;
                                break;
                            case 3:
                                if (!this.gameInProgress && !this.resumeAvailable) {
                                    this.loopState.state = 100;
                                    this.loadHelp(4);
                                    this.textIndex = 1;
                                    this.screenState = 30;
                                    this.repaint();
                                    break;
                                }
                                this.dialogText = "Are you sure you want to quit to the Main Menu?";
                                this.screenState = 31;
                                break;
                            case 4:
                                this.dialogText = "Are you sure you want to exit the game?";
                                this.screenState = 31;
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.menuPageTimer = 0;
                this.menuPageFlag = true;
                return;
            case 3:
                if (this.tutorialActive) {
                    if (this.textIndex >= this.helpLines.length) {
                        this.loopState.state = 5;
                        this.tutorialActive = false;
                        this.tutorialStep++;
                        return;
                    }
                    this.repaint();
                    return;
                }
                if (this.player.action != 28 && this.player.action != 9 && this.player.action != 21 && this.player.action != 3 && this.loopState.state == 5 && this.player.action != 18 && this.player.action != 17 && this.invulnTimer < 17) {
                    // The right soft key pauses the game (below); everything else is a play key.
                    if (!this.renderer.isRightSoftKey(keyCode)) {
                        if (this.renderer.isRightSoftKey(keyCode)) {
                            return;
                        }
                        if (this.renderer.gameAction(keyCode) == UP) {
                            this.upPressed = true;
                            return;
                        }
                        if (this.renderer.gameAction(keyCode) == DOWN) {
                            this.downPressed = true;
                            return;
                        }
                        if (this.renderer.gameAction(keyCode) == LEFT) {
                            this.player.action = 2;
                            return;
                        }
                        if (this.renderer.gameAction(keyCode) == RIGHT) {
                            this.player.action = 1;
                            return;
                        }
                        if (this.renderer.gameAction(keyCode) == FIRE && this.player.cooldown == 0 && this.attackUnlocked && !this.player.airborne) {
                            this.player.action = 18;
                            this.fireKeyUp = false;
                            return;
                        }
                        if (keyCode == KEY_NUM0 && this.player.cooldown == 0 && this.energy == 100 && this.specialUnlocked) {
                            this.player.action = 16;
                            return;
                        }
                        if (keyCode == KEY_NUM3 && this.player.cooldown == 0) {
                            if (this.shurikens > 0) {
                                this.player.action = 3;
                            }
                            this.fireKeyUp = false;
                            return;
                        }
                        if (keyCode == KEY_STAR && this.player.cooldown == 0 && this.switchUnlocked) {
                            this.switchRequested = true;
                            return;
                        }
                        if (this.cheatActive) {
                            if (keyCode == KEY_NUM1) {
                                this.player.health = 100;
                                this.energy = 100;
                                this.timeLeft += 10;
                                return;
                            }
                            if (keyCode == KEY_NUM7) {
                                this.startLevelExit();
                                return;
                            }
                        }
                        break;
                    }

                    this.loopState.state = 1000;
                    this.repaint();
                    this.serviceRepaints();
                    this.pauseGame();
                    System.out.println("pause " + this.paused);
                    this.paused = false;
                    return;
                }
                break;
            case 5:
                return;
            case 14:
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.menuCursor = 0;
                    this.screenState = 1;
                    return;
                }
                // The left soft key or game action 8 activates the entry; on the Sound and
                // Difficulty entries, game actions 2 and 5 toggle them too.
                if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE && (this.renderer.gameAction(keyCode) != LEFT && this.renderer.gameAction(keyCode) != RIGHT || this.menuCursor != 1 && this.menuCursor != 2)) {
                    if (this.renderer.gameAction(keyCode) == UP) {
                        this.menuCursor = this.menuCursor == 0 ? this.menuItems.length - 1 : this.menuCursor - 1;
                        return;
                    }
                    if (this.renderer.gameAction(keyCode) == DOWN) {
                        this.menuCursor = this.menuCursor == this.menuItems.length - 1 ? 0 : this.menuCursor + 1;
                        return;
                    }
                    break;
                }
                switch (this.menuCursor) {
                    case 0:
                        this.dialogText = "Are you sure you want to completely reset the game?";
                        this.screenState = 15;
                        break;
                    case 1:
                        this.renderer.toggleSound();
                        break;
                    case 2:
                        if (!this.gameInProgress && !this.resumeAvailable) {
                            this.hardDifficulty = !this.hardDifficulty;
                            break;
                        }
                        this.difficultyChanged = !this.difficultyChanged;
                        this.dialogText = "Difficulty will change to " + (this.difficultyChanged ^ this.hardDifficulty ? "Hard" : "Easy") + " next time level is started.";
                        this.screenState = 29;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                if (this.renderer.isLeftSoftKey(keyCode)) {
                    this.gameInProgress = false;
                    this.resumeAvailable = false;
                    this.highestScore = 0;
                    this.score = 0;
                    this.levelStartScore = 0;
                    this.level = 0;
                    this.energy = 0;
                    this.abbyEnergy = 0;
                    this.elektraEnergy = 0;
                    this.abbyHealth = 100;
                    this.elektraHealth = 100;
                    this.abbyStartHealth = 100;
                    this.elektraStartHealth = 100;
                    this.startCharacter = 0;
                    this.difficultyChanged = false;
                    this.hardDifficulty = false;
                    this.writeSaveData();
                    this.menuCursor = 0;
                    this.dialogText = "Your game has been reset.";
                    this.screenState = 19;
                    return;
                }
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.menuCursor = 0;
                    this.screenState = 14;
                    return;
                }
                break;
            case 19:
            case 29:
                this.menuCursor = 0;
                this.screenState = 14;
                return;
            case 21:
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.loopState.state = 1000;
                    this.repaint();
                    this.serviceRepaints();
                    this.pauseGame();
                    this.paused = false;
                }

                if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE) {
                    break;
                }
                if (this.textIndex >= this.helpLines.length) {
                    if (this.score > this.highestScore) {
                        this.highestScore = this.score;
                    }

                    this.levelStartScore = this.score;
                    if (this.afterBossLevel) {
                        if (this.level < 13) {
                            this.loadMenuImages((byte) 27);
                            this.loopState.state = 1;
                            ++this.level;
                            this.writeSaveData();
                            return;
                        }
                        this.loadMenuImages((byte) 32);
                        this.loopState.state = 1;
                        return;
                    }
                    this.restartLevel(false);
                    return;
                }
                this.repaint();
                return;
            case 22:
                this.exitApp();
                return;
            case 24:
                if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE) {
                    if (this.renderer.isRightSoftKey(keyCode)) {
                        this.menuCursor = 0;
                        this.screenState = 1;
                        this.helpLines = null;
                    } else if (this.renderer.gameAction(keyCode) == UP) {
                        this.menuCursor = this.menuCursor == 0 ? this.menuItems.length - 1 : this.menuCursor - 1;
                    } else if (this.renderer.gameAction(keyCode) == DOWN) {
                        this.menuCursor = this.menuCursor == this.menuItems.length - 1 ? 0 : this.menuCursor + 1;
                    }
                } else {
                    this.loopState.state = 100;
                    this.loadHelp(this.menuCursor);
                    this.textIndex = 1;
                    this.screenState = 25;
                    this.repaint();
                }

                if (!this.cheatActive) {
                    int slot;
                    for (slot = 0; this.cheatInput[slot] != 0 && slot < 4; ++slot) {
                        // nop
                    }

                    this.cheatInput[slot] = keyCode;
                    this.cheatActive = false;
                    for (int i = 0; i < 5; ++i) {
                        if (this.cheatInput[i] != cheatCode[i]) {
                            this.cheatActive = false;
                            break;
                        }
                        this.cheatActive = true;
                        if (i == 4) {
                            this.menuCursor = 0;
                            this.screenState = 1;
                            this.helpLines = null;
                        }
                    }
                    return;
                }
                break;
            case 25:
            case 30:
                if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE) {
                    if (this.renderer.isRightSoftKey(keyCode)) {
                        this.menuCursor = 0;
                        this.screenState = this.screenState == 30 ? (byte) 1 : (byte) 24;
                        this.loopState.state = 1;
                        return;
                    }
                    break;
                }
                if (this.textIndex >= this.helpLines.length) {
                    this.menuCursor = 0;
                    this.screenState = this.screenState == 30 ? (byte) 1 : (byte) 24;
                    this.loopState.state = 1;
                    return;
                }
                this.repaint();
                return;
            case 26:
                if (this.level % 3 == 0 && this.level == 13) {
                    break;
                }
                if (this.killCount == this.enemiesDefeated && this.timeBonusCount == this.elapsedTime / 10 && this.pendingBonus == 0) {
                    if (this.score > this.highestScore) {
                        this.highestScore = this.score;
                    }

                    this.levelStartScore = this.score;
                    if (this.level % 3 == 0 && this.level != 0 || this.level == 13) {
                        this.enterLevel(false, true);
                        return;
                    }

                    this.screenState = 27;
                    ++this.level;
                    this.writeSaveData();
                    return;
                }
                if (this.killCount < this.enemiesDefeated) {
                    this.score += (this.enemiesDefeated - this.killCount) * 100;
                    this.killCount = this.enemiesDefeated;
                }

                if (this.timeBonusCount < this.elapsedTime / 10) {
                    this.score -= (this.elapsedTime / 10 - this.timeBonusCount) * 10;
                    this.timeBonusCount = this.elapsedTime / 10;
                }

                if (this.pendingBonus > 0) {
                    this.score += this.pendingBonus;
                    this.pendingBonus = 0;
                    return;
                }
                break;
            case 27:
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.dialogText = "Are you sure you want to quit to the Main Menu?";
                    this.screenState = 35;
                    return;
                }
                if (!this.renderer.isLeftSoftKey(keyCode) && this.renderer.gameAction(keyCode) != FIRE) {
                    break;
                }
                this.enterLevel(false, false);
                break;
            case 31:
                if (this.renderer.isLeftSoftKey(keyCode)) {
                    this.writeSaveData();
                    if (!this.gameInProgress && !this.resumeAvailable) {
                        if (this.renderer.soundOn) {
                            this.renderer.toggleSound();
                        }

                        this.loopState.state = 1000;
                        this.unloadImages(false, true);
                        this.logoImage = this.renderer.loadImage("mf1.png");
                        this.loopState.state = 6;
                        this.loopState.counter = 0;
                        this.screenState = 22;
                    } else {
                        this.gameInProgress = false;
                        this.resumeAvailable = false;
                        this.menuCursor = 0;
                        this.loopState.state = 2;
                        this.screenState = 1;
                    }

                    this.repaint();
                    return;
                }
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.menuCursor = 0;
                    this.screenState = 1;
                    return;
                }
                break;
            case 32:
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.helpLines = null;
                    this.level = 0;
                    this.score = 0;
                    this.levelStartScore = 0;
                    this.writeSaveData();
                    this.gameInProgress = false;
                    this.resumeAvailable = false;
                    this.menuCursor = 0;
                    this.loadMenuImages((byte) 1);
                    this.loopState.state = 2;
                    return;
                }
                break;
            case 35:
                if (this.renderer.isLeftSoftKey(keyCode)) {
                    this.writeSaveData();
                    this.gameInProgress = false;
                    this.menuCursor = 0;
                    this.loopState.state = 2;
                    this.screenState = 1;
                    return;
                }
                if (this.renderer.isRightSoftKey(keyCode)) {
                    this.screenState = 27;
                    return;
                }
                break;
            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.screenState == 3) {
            if ((this.renderer.gameAction(keyCode) == LEFT || this.renderer.gameAction(keyCode) == RIGHT) && (this.player.action == 1 || this.player.action == 2 || this.player.action == 11)) {
                this.player.action = 0;
                this.player.frame = 0;
                return;
            }

            if (this.renderer.gameAction(keyCode) == UP) {
                if (this.upPressed) {
                    this.upPressed = false;
                    if (this.upHoldFrames < 3 && this.climbUnlocked) {
                        this.player.action = 6;
                    }
                    this.upHoldFrames = 0;
                    return;
                }
            } else if (this.renderer.gameAction(keyCode) == DOWN) {
                if (this.downPressed) {
                    this.downPressed = false;
                    if (this.downHoldFrames < 3 && this.climbUnlocked) {
                        this.player.action = 11;
                    }
                    this.downHoldFrames = 0;
                    return;
                }
            } else if (this.renderer.gameAction(keyCode) == FIRE || keyCode == KEY_NUM3) {
                this.fireKeyUp = true;
            }
        }
    }

    // Returns the given tile info field of the map cell near the sprite, or 0 outside the map.
    private final int tileAt(Sprite sprite, int field, int dx, int dy, int tileDx, int tileDy) {
        int py = sprite.y + dy;
        int px = sprite.x + dx;
        if ((py >> 4) + (tileDy + 1) + this.scrollY >= 0 && (px >> 4) + (tileDx + 2) + this.scrollX >= 0 && (py >> 4) + (tileDy + 1) + this.scrollY <= 15 && (px >> 4) + (tileDx + 2) + this.scrollX <= 127) {
            return this.tileInfo[this.mapData[((px >> 4) + (tileDx + 2) + this.scrollX << 4) + (py >> 4) + (tileDy + 1) + this.scrollY]][field];
        }
        return 0;
    }

    // True when the sprite has no ground below it.
    private boolean isUnsupported(Sprite sprite, boolean force) {
        int subX = sprite == this.player ? this.pixelOffsetX : sprite.x - this.pixelOffsetX & 15;
        if (sprite.fallStep <= 5 && !force || this.tileAt(sprite, 1, 0, 0, 0, sprite.height >> 4) != 1 && (subX < 0 || subX > 8 || this.tileAt(sprite, 1, 0, 0, -1, sprite.height >> 4) != 1)) {
            return true;
        }
        return false;
    }

    private void applyGravity(Sprite sprite) {
        if (sprite.y > this.screenHeightPx - (sprite.height + 16)) {
            sprite.y = this.screenHeightPx - (sprite.height + 16);
            sprite.airborne = false;
            sprite.frame = 0;
            if (sprite.action != 9) {
                sprite.action = sprite.action != 2 && sprite.action != 1 ? 0 : sprite.action;
            }

            sprite.fallStep = 0;
            return;
        }
        if (!this.isUnsupported(sprite, false)) {
            sprite.y += (sprite.y & 15) == 0 ? 0 : -(sprite.y & 15);
            sprite.airborne = false;
            sprite.frame = 0;
            if (sprite.action != 9) {
                sprite.action = sprite.action != 2 && sprite.action != 1 ? 0 : sprite.action;
            }

            sprite.fallStep = 0;
            return;
        }
        if (sprite.fallStep < fallSpeeds.length - 1) {
            ++sprite.fallStep;
        }

        sprite.y -= fallSpeeds[sprite.fallStep];
    }

    private final void damagePlayer(int amount) {
        if (this.invulnTimer <= 0 && this.player.action != 17) {
            this.player.action = 20;
            this.player.frame = 0;
            this.invulnTimer = 20;
            int shift = this.hardDifficulty ? 1 : 0;
            this.player.health -= amount << shift;
            this.energy = this.energy + (amount << shift) < 100 ? this.energy + (amount << shift) : 100;
        }
    }

    /**
     * Ends the level once: the active character walks off to the right from its current spot, the
     * other walks in from the left, and the level finishes when both have crossed the right edge
     * (exitedWalkers 2).
     */
    private final void startLevelExit() {
        if (!this.levelComplete) {
            this.invulnTimer = 0;
            this.poisonTimer = 0;
            this.boss = null;
            this.bossActive = false;
            this.levelComplete = true;
            this.exitedWalkers = 0;
            this.spawnSprite(this.player.type == 0 ? 104 : 103, this.player.x, this.player.y, 16, 32, 0, -1, 1, true);
            int groundY = 0;

            for (int row = 15; row > 2; --row) {
                if (this.tileInfo[this.mapData[(this.scrollX << 4) + row]][1] == 1) {
                    groundY = (row - this.scrollY - 1 << 4) - 32;
                    break;
                }
            }

            this.spawnSprite(this.player.type == 0 ? 103 : 104, -32, groundY, 16, 32, 0, -1, 1, true);
            this.player.x = -128;
        }
    }

    private final void initParticles(Sprite sprite, int pattern) {
        sprite.particleX = new int[6];
        sprite.particleY = new int[6];

        for (int i = 0; i < 6; ++i) {
            switch (pattern) {
                case 0:
                case 1:
                case 5:
                    if (sprite.particleY[i] <= sprite.y) {
                        sprite.particleY[i] = sprite.y + this.randomBits(31) - 2;
                        sprite.particleX[i] = sprite.x + this.randomBits(15);
                    }
                    break;
                case 2:
                    sprite.particleX[i] += sprite.x + this.randomBits(15);
                    sprite.particleY[i] = sprite.y + this.randomBits(31);
                    break;
                case 3:
                    sprite.particleY[i] = sprite.y + this.randomBits(31) - 2;
                    sprite.particleX[i] = sprite.x + this.randomBits(15);
                    break;
                case 4:
                    sprite.particleY[i] += 30;
                    sprite.particleX[i] = sprite.x + this.randomBits(15);
                    break;
                default:
                    break;
            }
        }
    }

    private final void updateParticles(Sprite sprite, int pattern) {
        for (int i = 0; i < 6; ++i) {
            switch (pattern) {
                case 0:
                    if (sprite.particleY[i] <= sprite.y) {
                        sprite.particleY[i] += 30;
                        sprite.particleX[i] = sprite.x + this.randomBits(15);
                    } else {
                        sprite.particleY[i] -= 4;
                    }

                    sprite.particleX[i] -= this.scrollDelta;
                    break;
                case 1: {
                    int dy = sprite.particleY[i] - (sprite.y + 8);
                    sprite.particleY[i] += 8 - (dy >> 1);
                    sprite.particleX[i] += sprite.facingRight ? -6 : 6;
                    sprite.particleX[i] -= this.scrollDelta;
                    if (sprite.particleX[i] > sprite.x - 16 && sprite.particleX[i] < sprite.x + 32 && sprite.particleY[i] > sprite.y && sprite.particleY[i] <= sprite.y + 32) {
                        break;
                    }
                    sprite.particleY[i] = sprite.y + this.randomBits(31) - 2;
                    sprite.particleX[i] = sprite.x - (sprite.facingRight ? 0 : 8) + this.randomBits(15);
                    break;
                }
                case 2:
                    if (sprite.particleX[i] > sprite.x && sprite.particleX[i] < sprite.x + 32) {
                        sprite.particleX[i] += sprite.facingRight ? -8 : 8;
                    } else {
                        sprite.particleX[i] = sprite.x + this.randomBits(15);
                        sprite.particleY[i] = sprite.y + this.randomBits(31);
                    }

                    sprite.particleX[i] -= this.scrollDelta;
                    break;
                case 3:
                    if (sprite.particleX[i] <= sprite.x + 32 && sprite.particleX[i] >= sprite.x && sprite.particleY[i] <= sprite.y + 32 && sprite.particleY[i] > sprite.y) {
                        sprite.particleY[i] = sprite.y + 32 - this.randomBits(127);
                        sprite.particleX[i] = sprite.x - 64 + (this.randomBits(1) << 7);
                    } else {
                        int dx = sprite.particleX[i] - (sprite.x + 8);
                        int dy = sprite.particleY[i] - (sprite.y + 8);
                        sprite.particleX[i] += dx < 0 ? 16 : -16;
                        sprite.particleY[i] += dy < 0 ? -(dy >> 2) : dy >> 2;
                    }

                    sprite.particleX[i] -= this.scrollDelta;
                    break;
                case 4: {
                    int dx;
                    if ((dx = sprite.particleX[i] - (sprite.x + 8)) < 0) {
                        sprite.particleX[i] -= 4 - (dx >> 1);
                        sprite.particleY[i] -= 8 - (dx >> 1);
                    } else {
                        sprite.particleX[i] += 4 + (dx >> 1);
                        sprite.particleY[i] -= 8 + (dx >> 1);
                    }

                    sprite.particleX[i] -= this.scrollDelta;
                    break;
                }
                case 5:
                    if (sprite.particleX[i] > sprite.x - 16 && sprite.particleX[i] < sprite.x + 32 && sprite.particleY[i] > sprite.y && sprite.particleY[i] <= sprite.y + 32) {
                        int dx;
                        if ((dx = sprite.particleX[i] - (sprite.x + 8)) < 0) {
                            sprite.particleY[i] -= dx >> 1;
                            sprite.particleX[i] -= 4;
                        } else {
                            sprite.particleY[i] -= dx >> 1;
                            sprite.particleX[i] += 4;
                        }
                    } else {
                        sprite.particleY[i] = sprite.y + this.randomBits(31) - 2;
                        sprite.particleX[i] = sprite.x + this.randomBits(15);
                    }

                    sprite.particleX[i] -= this.scrollDelta;
                    break;
                default:
                    break;
            }
        }
    }

    protected final void updateTick() {
        if (this.level == 0) {
            // Training level: unlock moves step by step and show the matching help page
            if (this.tutorialStep == 0 && this.scrollX >= 0 && !this.switching) {
                this.switchUnlocked = false;
                this.specialUnlocked = false;
                this.attackUnlocked = false;
                this.climbUnlocked = false;
                this.diveUnlocked = false;
                this.spawn1Done = false;
                this.spawn2Done = false;
                this.spawn3Done = false;
                this.loadHelp(5);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 1 && this.scrollX >= 5 && !this.spawn1Done) {
                this.spawn1Done = true;
                Sprite pickup = this.spawnSprite(148, this.screenWidthPx - 32, -16, 16, 32, 0, -1, 0, false);
                pickup.idleCounter = 0 + this.randomBits(1) + this.randomBits(1);
            } else if (this.tutorialStep == 1 && this.scrollX >= 7) {
                this.loadHelp(12);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 2 && this.scrollX >= 13 && !this.spawn2Done) {
                this.spawn2Done = true;
                Sprite pickup = this.spawnSprite(141, this.screenWidthPx - 32, -16, 16, 32, 0, -1, 0, false);
                pickup.idleCounter = 0 + this.randomBits(1) + this.randomBits(1);
            } else if (this.tutorialStep == 2 && this.scrollX >= 15) {
                this.loadHelp(13);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 3 && this.scrollX >= 21 && !this.spawn3Done) {
                this.spawn3Done = true;
                Sprite pickup = this.spawnSprite(142, this.screenWidthPx - 32, -16, 16, 32, 0, -1, 0, false);
                pickup.idleCounter = 0 + this.randomBits(1) + this.randomBits(1);
            } else if (this.tutorialStep == 3 && this.scrollX >= 23) {
                this.loadHelp(14);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 4 && this.scrollX >= 31) {
                this.climbUnlocked = true;
                this.loadHelp(6);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 5 && this.scrollX >= 50) {
                this.attackUnlocked = true;
                this.loadHelp(7);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 6 && this.scrollX >= 66) {
                this.diveUnlocked = true;
                this.loadHelp(8);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 7 && this.scrollX >= 80) {
                this.switchUnlocked = true;
                this.loadHelp(9);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 8 && this.scrollX >= 100) {
                Sprite pickup = this.spawnSprite(143, this.screenWidthPx - 32, -16, 16, 32, 0, -1, 0, false);
                pickup.idleCounter = 0 + this.randomBits(1) + this.randomBits(1);
                this.loadHelp(10);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep == 9 && this.scrollX >= 110) {
                Sprite pickup = this.spawnSprite(141, this.screenWidthPx - 32, -16, 16, 32, 0, -1, 0, false);
                pickup.idleCounter = 0 + this.randomBits(1) + this.randomBits(1);
                this.specialUnlocked = true;
                this.loadHelp(11);
                this.loopState.state = 100;
                this.tutorialActive = true;
                this.repaint();
            } else if (this.tutorialStep > 9 && this.player.x > this.screenWidthPx - 32 && this.scrollX >= 110) {
                this.startLevelExit();
            }
        }
        try {
            if (this.timeLeft > 0) {
                if (!this.levelComplete && !this.bossActive && (this.level % 3 != 0 || this.level != 13)) {
                    --this.timeLeft;
                    ++this.elapsedTime;
                }
            } else {
                this.elektraHealth = 0;
                this.abbyHealth = 0;
                this.player.health = 0;
            }

            this.updatePlayer();
            if (this.pixelOffsetX >= 16 && this.scrollX <= this.mapWidthTiles - (this.viewTilesX + 2)) {
                ++this.scrollX;
                this.pixelOffsetX -= 16;
            } else if (this.pixelOffsetX <= -16 && this.scrollX > 0) {
                --this.scrollX;
                this.pixelOffsetX += 16;
            }

            this.updateSprites();
            if (this.exitedWalkers == 2) {
                this.abbyHealth = this.abbyHealth + 50 > 100 ? 100 : this.abbyHealth + 50;
                this.elektraHealth = this.elektraHealth + 50 > 100 ? 100 : this.elektraHealth + 50;
                this.startCharacter = this.player.type;
                this.gameInProgress = false;
                this.resumeAvailable = false;
                if (this.level % 3 != 0 && this.level != 13) {
                    this.loadMenuImages((byte) 26);
                    this.loopState.state = 1;
                } else if (this.level == 0) {
                    ++this.level;
                    this.enterLevel(false, false);
                } else {
                    this.enterLevel(false, true);
                }
            }

            if (this.level >= 5 && this.level <= 6) {
                if (this.stormActive) {
                    if (this.stormTimer <= 0) {
                        this.stormActive = false;
                    } else {
                        if (this.stormFlash) {
                            if (this.stormFlashTimer >= 1 && (this.randomBits(3) == 1 || this.stormFlashTimer >= 2)) {
                                this.stormFlash = false;
                                this.stormFlashTimer = 0;
                            }

                            ++this.stormFlashTimer;
                        } else if (this.randomBits(31) == 1 && this.level == 6) {
                            this.stormFlash = true;
                        }

                        this.stormDrift += this.stormDrift < 0 ? 1 : this.stormDrift > 0 ? -1 : 0;
                        if (this.randomBits(31) == 1) {
                            this.stormDrift += (this.randomBits(1) == 0 ? -1 : 1) * (this.stormDrift < 8 ? this.randomBits(3) : 0);
                        }

                        for (int drop = 0; drop < 20; ++drop) {
                            this.stormX[drop] -= this.scrollDelta + this.stormDrift;
                            this.stormY[drop] += this.tileRows - 2 - this.scrollY << 4 == this.stormY[drop] ? 0 : this.stormSpeed[drop];
                            if (this.stormX[drop] < -8 || this.stormX[drop] > this.canvasWidth + 8 || (this.stormY[drop] + 8 >> 4) + this.scrollY > this.tileRows - 3) {
                                if (this.stormY[drop] == this.tileRows - 2 - this.scrollY << 4) {
                                    this.stormX[drop] = this.randomBits(127) + this.randomBits(31) + this.randomBits(15);
                                    this.stormY[drop] = -8;
                                    this.stormSpeed[drop] = 12 + this.randomBits(7);
                                } else {
                                    this.stormY[drop] = this.tileRows - 2 - this.scrollY << 4;
                                }
                            }
                        }

                        if (this.stormTimer > 39 && this.stormCount < 20 && this.stormTimer % 1 == 0) {
                            ++this.stormCount;
                        } else if (this.stormTimer < 39 && this.stormTimer % 1 == 0) {
                            --this.stormCount;
                        }

                        --this.stormTimer;
                    }
                } else {
                    this.stormFlash = false;
                    if (this.randomBits(63) == 0) {
                        this.stormActive = true;
                        this.stormTimer = this.randomBits(255) + 200;
                        this.stormCount = 0;

                        for (int drop = 0; drop < 20; ++drop) {
                            this.stormX[drop] = this.randomBits(127) + this.randomBits(31) + this.randomBits(15);
                            this.stormY[drop] = -8;
                            this.stormSpeed[drop] = 12 + this.randomBits(7);
                        }
                    }
                }
            }

            if (!this.bossActive && !this.levelComplete && this.player.action != 9 && this.level != 0) {
                ++this.spawnTimer;
                if (!this.spawnPhaseDone) {
                    int spawnCap = this.level >> 1 == 0 ? 1 : this.level >> 1;
                    if (this.level % 3 == 0 && this.level != 0 || this.level == 13) {
                        this.spawnPhaseDone = true;
                    } else if (this.scrollX >= 128 - (this.viewTilesX << 1)) {
                        // End of the map: all enemies retreat before the boss appears
                        if (this.sprites != null) {
                            Sprite[] snapshot = new Sprite[this.sprites.length];
                            System.arraycopy(this.sprites, 0, snapshot, 0, this.sprites.length);
                            for (int i = 0; i < snapshot.length; ++i) {
                                Sprite enemy;
                                if ((enemy = snapshot[i]).type >= 40 && enemy.type <= 49) {
                                    enemy.retreatTimer = 1;
                                }
                            }
                        }

                        this.liveEnemies = 0;
                        this.spawnPhaseDone = true;
                    } else if (this.liveEnemies < (2 < spawnCap ? 2 : spawnCap) && this.spawnTimer > this.spawnInterval || this.scrollX >= (this.spawnColumns[this.spawnColumnIndex] == -1 ? 999999 : this.spawnColumns[this.spawnColumnIndex]) && this.liveEnemies < (2 < spawnCap ? 2 : spawnCap) + 1 || this.scrollX >= (this.spawnColumns2[this.spawnColumnIndex2] == -1 ? 999999 : this.spawnColumns2[this.spawnColumnIndex2]) && this.liveEnemies < (2 < spawnCap ? 2 : spawnCap) + 1) {
                        this.spawnTimer = 0;
                        this.spawnInterval = 20 - (this.level >> 1) + this.randomBits(7) + this.randomBits(3);
                        ++this.liveEnemies;
                        int enemyType = 40;

                        if (!this.bossActive) {
                            if (this.scrollX >= (this.spawnColumns[this.spawnColumnIndex] == -1 ? 999999 : this.spawnColumns[this.spawnColumnIndex])) {
                                this.spawnColumns[this.spawnColumnIndex] = -1;
                                this.spawnColumnIndex = this.spawnColumnIndex + 1 < 4 ? this.spawnColumnIndex + 1 : 0;
                                enemyType = 42;
                            } else if (this.scrollX >= (this.spawnColumns2[this.spawnColumnIndex2] == -1 ? 999999 : this.spawnColumns2[this.spawnColumnIndex2])) {
                                this.spawnColumns2[this.spawnColumnIndex2] = -1;
                                this.spawnColumnIndex2 = this.spawnColumnIndex2 + 1 < 4 ? this.spawnColumnIndex2 + 1 : 0;
                                enemyType = 48;
                            } else if (this.randomBits(15) == 0) {
                                enemyType = 41;
                            } else if (this.randomBits(7) == 0) {
                                enemyType = 43;
                            } else if (this.randomBits(3) == 0 && this.level > 3 && this.tileInfo[this.mapData[(this.viewTilesX - 1 + this.scrollX + 1 << 4) + 11]][1] == 1) {
                                enemyType = 49;
                            }
                        }

                        Sprite enemy;
                        (enemy = this.spawnSprite(enemyType, (this.viewTilesX << 4) - 16 + this.scrollDelta - this.pixelOffsetX, (this.randomBits(1) == 0 && this.tileInfo[this.mapData[(((this.viewTilesX << 4) - 16 + this.scrollDelta - this.pixelOffsetX >> 4) + this.scrollX + 1 << 4) + 11]][1] == 1 ? 144 : 208) - (this.scrollY << 4) - 16, 32, 32, this.level, -1, 0, false)).alerted = true;
                        if (enemy.type >= 41 && enemy.type <= 43 || enemy.type == 48) {
                            if (enemy.type == 48) {
                                enemy.retreatTimer = 1;
                                enemy.timer = -1;
                            } else {
                                enemy.retreatTimer = 150;
                            }

                            this.initParticles(enemy, 0);
                        }
                    }
                } else if (this.liveEnemies == 0) {
                    this.bossActive = true;
                    this.spawnPhaseDone = false;

                    int bossType;
                    if (this.level % 3 != 0 && this.level != 13) {
                        bossType = 44;
                    } else if (this.level < 7) {
                        bossType = 45;
                    } else if (this.level < 13) {
                        bossType = 46;
                    } else {
                        bossType = 47;
                    }

                    Sprite newBoss = this.spawnSprite(bossType, (this.viewTilesX << 4) - 16 + this.scrollDelta - this.pixelOffsetX, 208 - (this.scrollY << 4) - 16, 32, 32, this.level, -1, 0, false);
                    this.bossHealthPerPixel = (newBoss.health + 99) / 100;
                    newBoss.particleX = new int[10];
                    newBoss.particleY = new int[10];

                    for (int i = 0; i < 10; ++i) {
                        if (newBoss.particleY[i] <= newBoss.y) {
                            newBoss.particleY[i] = newBoss.y + this.randomBits(31) - 2;
                            newBoss.particleX[i] = newBoss.x + this.randomBits(15);
                        }
                    }

                    newBoss.variant = 0;
                    newBoss.alerted = true;
                    this.boss = newBoss;
                }
            }

            this.scrollDelta = 0;
        } catch (Exception error) {
            System.out.println("update game " + error);
        }
    }

    protected final void removeDeadSprites() {
        if (this.sprites != null) {
            Sprite[] snapshot = new Sprite[this.sprites.length];
            System.arraycopy(this.sprites, 0, snapshot, 0, this.sprites.length);
            for (int i = 0; i < snapshot.length; ++i) {
                Sprite sprite;
                if ((sprite = snapshot[i]).lifetime > 0) {
                    --sprite.lifetime;
                }

                if (sprite.lifetime == 0) {
                    if (sprite.type >= 40 && sprite.type <= 49) {
                        this.liveEnemies = this.liveEnemies > 0 ? this.liveEnemies - 1 : 0;
                    }

                    if (sprite.health > 0) {
                        switch (sprite.type) {
                            case 44:
                                this.bossActive = false;
                                break;
                            default:
                                break;
                        }
                    }

                    this.removeSprite(sprite);
                }
            }
        }
    }

    private final void updatePlayer() {
        if (this.levelComplete) {
            return;
        }

        if (this.switchRequested && !this.switching && !this.switchEffect) {
            this.switchRequested = false;
            if (this.elektraHealth > 0 && this.player.type == 1 || this.abbyHealth > 0 && this.player.type == 0) {
                this.switching = true;
                this.energy = this.energy - 10 > 0 ? this.energy - 10 : 0;
                if (this.player.type == 0) {
                    this.elektraHealth = this.player.health;
                    this.player.health = this.abbyHealth;
                    this.elektraEnergy = this.energy;
                    this.energy = this.abbyEnergy;
                } else {
                    this.player.health = this.player.health - (this.poisonTimer << (this.hardDifficulty ? 1 : 0)) >= 0 ? this.player.health - (this.poisonTimer << (this.hardDifficulty ? 1 : 0)) : 0;
                    this.abbyHealth = this.player.health;
                    this.player.health = this.elektraHealth;
                    this.abbyEnergy = this.energy;
                    this.energy = this.elektraEnergy;
                }

                this.energy = this.energy - 10 > 0 ? this.energy - 10 : 0;
                this.spawnSprite(this.player.type == 0 ? 102 : 101, this.player.x, this.player.y, 32, 32, 0, -1, 2, false);
                this.switchEffect = true;

                for (int row = 15; row > 2; --row) {
                    if (this.tileInfo[this.mapData[(this.scrollX << 4) + row]][1] == 1) {
                        this.player.y = (row - this.scrollY - 1 << 4) - this.player.height;
                        break;
                    }
                }

                this.invulnTimer = 0;
                this.poisonTimer = 0;
                this.player.x = -32;
                this.player.facingRight = true;
                this.player.action = 1;
                this.player.type = this.player.type ^ 1;
            }
        }

        // Poison: health drains while the counter runs
        if (this.poisonTimer > 0) {
            this.updateParticles(this.player, 5);
            this.player.health = this.player.health - (1 << (this.hardDifficulty ? 1 : 0)) >= 0 ? this.player.health - (1 << (this.hardDifficulty ? 1 : 0)) : 0;
            --this.poisonTimer;
        }

        if (this.switching) {
            this.player.action = 1;
            if (this.player.x < 32) {
                this.player.x += 8;
                this.player.frame = this.player.frame < 2 ? this.player.frame + 1 : 0;
                this.stepCounter = 4;
                return;
            }

            this.switching = false;
            this.player.action = 0;
            this.player.frame = 0;
        }

        if (this.upPressed) {
            if (this.upHoldFrames >= 2 && this.diveUnlocked && this.player.y > this.screenHeightPx - 64) {
                this.upPressed = false;
                this.upHoldFrames = 0;
                this.diveRequested = true;
            } else {
                ++this.upHoldFrames;
            }
        }

        if (this.downPressed) {
            if (this.downHoldFrames >= 2 && this.diveUnlocked && this.player.y < this.screenHeightPx - 64) {
                this.downPressed = false;
                this.downHoldFrames = 0;
                this.diveRequested = true;
            } else {
                ++this.downHoldFrames;
            }
        }

        if (this.diveRequested) {
            this.diveRequested = false;
            this.player.fallStep = 0;
            this.player.jumpDir = (this.player.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
            int savedY = this.player.y;
            this.player.y = this.player.jumpDir < 0 ? this.screenHeightPx - 112 : this.screenHeightPx - 48;

            if (!this.isUnsupported(this.player, true)) {
                this.player.fallStep = 0;
                this.player.action = 28;
            }
            this.player.y = savedY;
        }

        if (this.player.cooldown > 0) {
            --this.player.cooldown;
        }

        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }

        if (this.stepCounter < 4 && (this.player.action == 2 || this.player.action == 1 || this.player.action == 21)) {
            ++this.stepCounter;
        } else if (this.stepCounter > 0 && this.player.action != 2 && this.player.action != 1 && this.player.action != 21) {
            --this.stepCounter;
        }

        if (this.player.action == 11) {
            this.player.setBounds(0, 16, 16, 16);
        } else if (this.player.action == 21) {
            this.player.setBounds(0, 0, 16, 16);
        } else {
            this.player.setBounds(0, 0, 16, 32);
        }

        if (this.player.health <= 0) {
            if ((this.player.type == 0 ? this.abbyHealth : this.elektraHealth) > 0) {
                this.switchRequested = true;
            } else {
                this.player.action = 9;
                if (this.player.lifetime <= 0) {
                    if (this.level > 0 && this.sprites != null) {
                        Sprite[] snapshot = new Sprite[this.sprites.length];
                        System.arraycopy(this.sprites, 0, snapshot, 0, this.sprites.length);

                        for (int i = 0; i < snapshot.length; ++i) {
                            Sprite enemy;
                            if ((enemy = snapshot[i]).type >= 40 && enemy.type <= 43) {
                                enemy.retreatTimer = 1;
                            }
                        }
                    }

                    this.player.lifetime = 35;
                    this.invulnTimer = 0;
                } else {
                    if (this.player.lifetime == 1) {
                        this.startCharacter = this.player.type;
                        this.enterLevel(true, false);
                        return;
                    }
                    --this.player.lifetime;
                }
            }
        }

        // Scroll the map so the player drifts back towards the middle of the screen
        if (this.player.facingRight) {
            int offset = this.player.x - this.halfWidthPx;
            this.fastMove = offset >= 16 || offset <= -16;
            int step = this.fastMove ? 8 : 2;
            if ((this.scrollX < this.mapWidthTiles - (this.viewTilesX + 1) || this.pixelOffsetX < 16 || this.scrollX < 16) && this.player.x > this.halfWidthPx - 16 && !this.bossActive) {
                if (this.scrollX >= this.mapWidthTiles - (this.viewTilesX + 1) && this.pixelOffsetX + step > 16) {
                    this.scrollDelta += 16 - this.pixelOffsetX;
                    this.pixelOffsetX = 16;
                    this.player.x -= step;
                } else {
                    this.pixelOffsetX += step;
                    this.scrollDelta += step;
                    this.player.x -= step;
                }
            }
        }

        if (this.player.action != 9) {
            this.player.slowed = this.tileAt(this.player, 2, 0, 0, 0, 2) == 3;
            if (this.stepCounter > 0) {
                int speed = this.player.slowed ? speedTable[this.stepCounter] >> 1 : speedTable[this.stepCounter];
                if (this.player.facingRight && this.player.action != 2) {
                    if (this.tileAt(this.player, 1, speed, 0, 1, 2) != 1 || this.player.fallStep == 0) {
                        if (this.scrollX >= this.mapWidthTiles - (this.viewTilesX + 1) && this.pixelOffsetX >= 16 && this.scrollX >= 16 || this.player.x < this.halfWidthPx - 16 || this.bossActive) {
                            if (this.player.x + speed <= this.screenWidthPx - 16) {
                                this.player.x += speed;
                            } else {
                                this.player.x = this.screenWidthPx - 16;
                            }
                        } else if (this.scrollX >= this.mapWidthTiles - (this.viewTilesX + 1) && this.pixelOffsetX + speed > 16) {
                            this.scrollDelta += 16 - this.pixelOffsetX;
                            this.player.x += speed - (16 - this.pixelOffsetX);
                            this.pixelOffsetX = 16;
                        } else {
                            this.pixelOffsetX += speed;
                            this.scrollDelta += speed;
                        }
                    }
                } else if (!this.player.facingRight && this.player.action != 1) {
                    if (this.player.x - speed >= 0) {
                        this.player.x -= speed;
                    } else {
                        this.player.x = 0;
                    }
                }
            }

            switch (this.player.action) {
                case 0:
                    if ((this.player.timer++ & 1) == 0) {
                        this.player.frame = this.player.frame ^ 1;
                    }
                    break;
                case 1:
                case 2:
                    this.player.frame = this.player.frame < 2 ? this.player.frame + 1 : 0;
                    this.player.facingRight = this.player.action != 2;
                    break;
                case 3:
                case 18:
                    System.out.println("" + this.player.cooldown + " : " + this.fireKeyUp + " : " + this.player.frame);
                    if (this.player.cooldown <= 0 && !this.fireKeyUp) {
                        if (this.player.type == 0) {
                            this.player.cooldown = 3;
                        } else {
                            this.player.cooldown = (byte) (this.shurikens > 0 ? 3 : 6);
                        }

                        this.player.frame = 1;
                        if (this.shurikens < 1) {
                            this.player.action = 18;
                        }
                        break;
                    }
                    if (this.player.frame == 1 && (this.player.type == 0 || this.player.action == 3)) {
                        if (this.shurikens > 0 && this.player.action == 3) {
                            --this.shurikens;
                        }

                        Sprite shot = this.spawnSprite(this.player.action == 18 ? 851 : 850, -8 + (this.player.facingRight ? this.player.x + 32 : this.player.x - 32), this.player.y + (this.player.slowed ? 4 : 0) + 3, this.player.action == 18 ? 32 : 9, this.player.action == 18 ? 32 : 2, 0, this.player.action == 18 ? 1 : -1, 0, this.player.facingRight);
                        if (this.player.action == 18) {
                            shot.setBounds(this.player.facingRight ? -16 : 0, 8, 48, 16);
                        }

                        ++this.player.frame;
                        break;
                    }
                    if (this.player.frame >= 1 && this.player.frame <= 5 && this.player.type == 1 && this.player.action == 18) {
                        // Abby's whip: a chain of segments ending in a tip
                        int segments = this.player.frame < 4 ? this.player.frame : 6 - this.player.frame;
                        for (int segment = 0; segment < segments; ++segment) {
                            int offset = 16 * segment;
                            this.spawnSprite(855, -8 + (this.player.facingRight ? this.player.x + 32 + offset : this.player.x - offset), this.player.y + (this.player.slowed ? 4 : 0) + 12, 9, 2, 0, 1, 0, false);
                        }
                        this.spawnSprite(852, -8 + (this.player.facingRight ? this.player.x + 32 + 16 * segments : this.player.x - 16 * segments), this.player.y + (this.player.slowed ? 4 : 0) + 12, 16, 16, 0, 1, 0, false).setBounds(this.player.facingRight ? -16 : 0, 0, 32, 16);
                        ++this.player.frame;
                        break;
                    }
                    if (this.player.cooldown <= 0 && this.fireKeyUp) {
                        this.player.cooldown = 0;
                        this.player.frame = 0;
                        this.player.action = 0;
                        break;
                    }
                    ++this.player.frame;
                    break;
                case 6:
                    if (!this.isUnsupported(this.player, true)) {
                        this.player.frame = 0;
                        this.player.fallStep = 0;
                        this.player.action = 21;
                        break;
                    }
                    this.player.frame = 0;
                    this.player.action = 0;
                    break;
                case 7:
                    this.player.frame = 0;
                    this.player.action = 11;
                    break;
                case 16:
                    if (!this.isUnsupported(this.player, true)) {
                        this.player.frame = 0;
                        this.player.action = 17;
                        break;
                    }
                    this.player.frame = 0;
                    this.player.action = 0;
                    break;
                case 17:
                    if (this.player.type == 0) {
                        if (this.player.frame < 10 && this.energy > 0) {
                            if (this.player.frame == 0) {
                                this.initParticles(this.player, 0);
                            } else {
                                this.updateParticles(this.player, 0);
                            }

                            if (this.isUnsupported(this.player, true)) {
                                this.player.frame = 0;
                                this.player.action = 0;
                                break;
                            }
                            this.updateParticles(this.player, 5);
                            if (this.player.frame % 3 != 0) {
                                if (this.player.x + (this.player.facingRight ? 4 : -4) > 0 && this.player.x + (this.player.facingRight ? 4 : -4) < this.screenWidthPx - 16) {
                                    this.player.x += this.player.facingRight ? 4 : -4;
                                }

                                this.energy = this.energy - 5 > 0 ? this.energy - 5 : 0;
                                this.spawnSprite(851, -8 + (this.player.facingRight ? this.player.x + this.randomBits(3) + 32 : this.player.x - 32 - this.randomBits(3)), this.player.y + (this.player.slowed ? 4 : 0) + 1 + this.randomBits(3), 32, 32, 0, 1, 0, this.player.facingRight).setBounds(this.player.facingRight ? -16 : 0, 8, 48, 16);
                            }

                            ++this.player.frame;
                            this.hpBarValue = 0;
                            break;
                        }
                        if (this.player.frame < 12 && this.energy > 0) {
                            this.updateParticles(this.player, 1);
                            this.energy = this.energy - 5 > 0 ? this.energy - 5 : 0;
                            ++this.player.frame;
                            break;
                        }
                        if (this.player.frame < 15 && this.energy > 0) {
                            this.energy = this.energy - 5 > 0 ? this.energy - 5 : 0;
                            this.player.y -= 16;
                            this.spawnSprite(851, -8 + (this.player.facingRight ? this.player.x + this.randomBits(3) + 32 : this.player.x - 32 - this.randomBits(3)), this.player.y + (this.player.slowed ? 4 : 0) + 1 + this.randomBits(3), 32, 32, 0, 1, 0, this.player.facingRight).setBounds(this.player.facingRight ? -16 : 0, 8, 48, 16);
                            ++this.player.frame;
                            break;
                        }
                        this.player.frame = 0;
                        this.player.action = 0;
                        break;
                    }
                    if (this.player.frame < 6 && this.energy > 0) {
                        if (this.player.frame == 0) {
                            this.initParticles(this.player, 3);
                        } else {
                            this.updateParticles(this.player, 3);
                        }

                        this.energy = this.energy - 5 > 0 ? this.energy - 5 : 0;
                        ++this.player.frame;
                        break;
                    }
                    if (this.player.frame < 8 && this.energy > 0) {
                        if (this.player.x + (this.player.facingRight ? 8 : -8) > 0 && this.player.x + (this.player.facingRight ? 8 : -8) < this.screenWidthPx - 16) {
                            this.player.x += this.player.facingRight ? 8 : -8;
                        }

                        if (this.player.frame == 6) {
                            this.initParticles(this.player, 4);
                        } else {
                            this.updateParticles(this.player, 4);
                        }

                        int divisor = 1;
                        if (this.player.frame == 6) {
                            divisor = this.energy < 30 ? 1 + (4 - this.energy / 10) : 1;
                            this.energy = this.energy - 30 > 0 ? this.energy - 30 : 0;
                            this.fireFlash = 2;
                        }

                        int segments = (this.player.frame == 6 ? (this.screenWidthPx >> 4) - 1 : (this.screenWidthPx >> 5) - 1) / divisor;

                        for (int segment = 0; segment < segments; ++segment) {
                            int offset = 16 * segment;
                            this.spawnSprite(856, -8 + (this.player.facingRight ? this.player.x + 32 + offset : this.player.x - offset), this.player.y + (this.player.slowed ? 4 : 0) + 12, 9, 2, 0, 1, 0, false);
                        }

                        this.spawnSprite(852, -8 + (this.player.facingRight ? this.player.x + 32 + 16 * segments : this.player.x - 16 * segments), this.player.y + (this.player.slowed ? 4 : 0) + 12, 16, 16, 0, 1, 0, false);
                        ++this.player.frame;
                        break;
                    }
                    if (this.player.frame < 9) {
                        this.updateParticles(this.player, 4);
                        ++this.player.frame;
                        break;
                    }
                    this.player.frame = 0;
                    this.player.action = 0;
                    break;
                case 20:
                    if (this.invulnTimer <= 15) {
                        this.player.frame = 0;
                        this.player.action = 0;
                    }

                    if (this.invulnTimer > 15) {
                        int knockback = this.player.facingRight ? -4 : 4;
                        if (this.player.x + knockback > 0 && this.player.x + knockback < this.screenWidthPx - 32) {
                            this.player.x += knockback;
                        }
                    }

                    if (this.invulnTimer > 17) {
                        this.player.y -= 4;
                    }

                    this.player.frame = this.player.frame ^ 1;
                    break;
                case 21:
                    this.player.frame = this.player.fallStep < 6 ? 0 : 1;
                    this.applyGravity(this.player);
                    break;
                case 28:
                    if (this.player.fallStep < 4) {
                        if (this.player.jumpDir > 0) {
                            switch (this.player.fallStep) {
                                case 0:
                                    this.player.y -= 4;
                                    break;
                                case 1:
                                    this.player.y += 12;
                                    break;
                                case 2:
                                    this.player.y += 24;
                                    break;
                                case 3:
                                    this.player.y += 32;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (this.player.fallStep) {
                                case 0:
                                    this.player.y -= 32;
                                    break;
                                case 1:
                                    this.player.y -= 24;
                                    break;
                                case 2:
                                    this.player.y -= 12;
                                    break;
                                case 3:
                                    this.player.y += 4;
                                    break;
                                default:
                                    break;
                            }
                        }

                        ++this.player.fallStep;
                        this.player.frame = this.player.jumpDir < 0 ? 0 : 1;
                        break;
                    }
                    this.player.action = 0;
                    break;
                default:
                    break;
            }
        }

        if (this.player.action != 21 && this.player.action != 28 && this.player.action != 18 && this.invulnTimer <= 17) {
            if (!this.player.airborne) {
                // fallStep 6 bypasses isUnsupported's rising shortcut. A sprite that has just walked
                // off an edge starts falling at step 6 and gets no upward hop.
                this.player.fallStep = 6;
                this.player.airborne = this.isUnsupported(this.player, false);
                this.player.fallStep = this.player.airborne ? 6 : 0;
                return;
            }
            this.applyGravity(this.player);
        }
    }

    private final void updateSprites() {
        if (this.sprites != null) {
            Sprite[] snapshot = new Sprite[this.sprites.length];
            System.arraycopy(this.sprites, 0, snapshot, 0, this.sprites.length);

            for (int idx = 0; idx < snapshot.length; ++idx) {
                Sprite sprite = snapshot[idx];
                sprite.x -= this.scrollDelta;
                if (sprite.timer > 0) {
                    --sprite.timer;
                }

                if (sprite.cooldown > 0) {
                    --sprite.cooldown;
                }

                if (sprite.attackTimer > 0) {
                    --sprite.attackTimer;
                }

                if (sprite.retreatTimer > 1) {
                    --sprite.retreatTimer;
                }

                switch (sprite.type) {
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 48:
                    case 49:
                        if (sprite.health <= 0) {
                            if (sprite.action != 9) {
                                // enemiesDefeated counts kills for the tally.
                                ++this.enemiesDefeated;
                                Sprite burst;
                                (burst = this.spawnSprite(1201, sprite.x - 4, sprite.y - 3, 16, 16, 0, 5, 0, false)).frame = this.randomBits(7);
                                burst.particleX = new int[3];
                                if (this.randomBits(1) == 0) {
                                    burst.particleX[0] = 255;
                                    burst.particleX[1] = this.randomBits(15);
                                    burst.particleX[2] = this.randomBits(15);
                                } else {
                                    burst.particleX[0] = 255;
                                    burst.particleX[1] = 255;
                                    burst.particleX[2] = this.randomBits(15);
                                }

                                switch (sprite.type) {
                                    case 40:
                                    case 49:
                                        this.score += this.hardDifficulty ? 150 : 100;
                                        break;
                                    case 41:
                                    case 42:
                                    case 43:
                                    case 48: {
                                        // These enemies drop the matching pickup (type + 100)
                                        this.spawnSprite(sprite.type + 100, sprite.x + 8 + this.scrollDelta - this.pixelOffsetX, sprite.y + 8, 16, 32, 0, -1, 0, false).idleCounter = this.randomBits(1) + this.randomBits(1);
                                        this.score += this.hardDifficulty ? 300 : 200;
                                        break;
                                    }
                                    case 44:
                                        this.score += this.hardDifficulty ? 1500 : 1000;
                                        this.startLevelExit();
                                        break;
                                    default:
                                        break;
                                }

                                sprite.action = 9;
                                sprite.lifetime = 20;
                            }
                        } else if (sprite.retreatTimer == 1) {
                            if (sprite.type >= 41 && sprite.type <= 43 && (sprite.x > this.screenWidthPx || sprite.x < 0) || sprite.type == 48 && sprite.x < 0) {
                                sprite.retreatTimer = 0;
                                sprite.lifetime = 0;
                            } else if (sprite.type == 48 && this.player.action != 9) {
                                if (sprite.collidesWith(this.player)) {
                                    if (this.player.action != 28 && this.player.action != 17 && this.invulnTimer <= 0) {
                                        this.damagePlayer(2);
                                    } else if (this.player.action == 17) {
                                        sprite.health -= 10;
                                    } else if (this.player.frame > 3 && this.player.action == 18) {
                                        sprite.health -= 10;
                                    }
                                }

                                if (sprite.x <= this.centerX && sprite.timer < 0) {
                                    sprite.timer = 20;
                                    sprite.action = 0;
                                    sprite.frame = 0;
                                } else if (sprite.timer <= 1) {
                                    sprite.action = 2;
                                }
                            } else if (sprite.x < this.centerX) {
                                sprite.x -= 6;
                                sprite.action = 2;
                            } else {
                                sprite.x += 6;
                                sprite.action = 1;
                            }
                        } else if (sprite.action != 9) {
                            if (this.player.action != 9) {
                                if (sprite.action == 11) {
                                    sprite.setBounds(0, 8, 16, 24);
                                } else {
                                    sprite.setBounds(0, 0, 16, 32);
                                }

                                if (sprite.x > -8 && sprite.x < this.screenWidthPx - 16 && sprite.y > -32 && sprite.y < this.screenHeightPx && sprite.action != 20) {
                                    if (sprite.retreatTimer != 1 && sprite.action != 3 && sprite.action != 28 && sprite.action != 18 && sprite.type != 44 && sprite.collidesWith(this.player)) {
                                        if (this.player.action != 28 && this.player.action != 17 && this.invulnTimer <= 0 && !sprite.airborne) {
                                            if (sprite.facingRight && this.player.x < sprite.x || !sprite.facingRight && this.player.x > sprite.x) {
                                                sprite.facingRight = !sprite.facingRight;
                                            }

                                            sprite.alerted = true;
                                            sprite.action = 18;
                                            sprite.frame = 0;
                                        } else {
                                            sprite.action = 1;
                                            sprite.timer = 2 + this.randomBits(3);
                                            sprite.cooldown = (byte) (sprite.timer + 1);
                                            sprite.frame = 0;
                                        }
                                    }

                                    if (sprite.action != 28 && sprite.action != 3 && sprite.action != 21 && sprite.action != 28 && sprite.action != 18 && sprite.action != 16 && sprite.action != 17) {
                                        if (sprite.attackTimer <= 0 && sprite.cooldown <= 0) {
                                            if ((!sprite.facingRight && this.player.x < sprite.x || sprite.facingRight && this.player.x > sprite.x) && this.player.y > sprite.y - 24 && this.player.y < sprite.y + 16 || sprite.type == 49) {
                                                sprite.attackTimer = sprite.attackDelay;
                                                sprite.alerted = true;
                                            } else if (sprite.alerted && sprite.timer <= 0) {
                                                if (sprite.idleCounter > 10) {
                                                    sprite.action = 0;
                                                    sprite.frame = 0;
                                                    sprite.timer = 0;
                                                    sprite.alerted = false;
                                                    sprite.idleCounter = 0;
                                                    sprite.cooldown = 5;
                                                } else {
                                                    ++sprite.idleCounter;
                                                }

                                                if (sprite.facingRight && this.player.x + 32 < sprite.x || !sprite.facingRight && this.player.x > sprite.x + 32) {
                                                    sprite.facingRight = !sprite.facingRight;
                                                } else if (this.player.y > sprite.y - 24 && this.player.y < sprite.y + 16 || sprite.type != 44 || this.randomBits(1) != 0) {
                                                    if (this.player.y > sprite.y - 24 && this.player.y < sprite.y + 16 || this.randomBits(15) > this.level) {
                                                        sprite.action = sprite.facingRight ? (byte) 2 : (byte) 1;
                                                        sprite.timer = 6;
                                                    } else {
                                                        sprite.action = sprite.facingRight ? (byte) 1 : (byte) 2;
                                                        sprite.frame = 0;
                                                        sprite.timer = 6;
                                                    }
                                                } else {
                                                    sprite.fallStep = 0;
                                                    sprite.jumpDir = (sprite.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
                                                    int savedY = sprite.y;
                                                    sprite.y = sprite.y < this.screenHeightPx - 48 ? this.screenHeightPx - 112 : this.screenHeightPx - 48;
                                                    if (!this.isUnsupported(sprite, true)) {
                                                        sprite.fallStep = 0;
                                                        sprite.action = 28;
                                                    }
                                                    sprite.y = savedY;
                                                }
                                            } else if (sprite.action == 0 && this.randomBits(7) == 1) {
                                                sprite.fallStep = 0;
                                                sprite.jumpDir = (sprite.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
                                                int savedY = sprite.y;
                                                sprite.y = sprite.y < this.screenHeightPx - 48 ? this.screenHeightPx - 112 : this.screenHeightPx - 48;
                                                if (!this.isUnsupported(sprite, true)) {
                                                    sprite.fallStep = 0;
                                                    sprite.action = 28;
                                                }
                                                sprite.y = savedY;
                                            }
                                        } else if (sprite.attackTimer > 0) {
                                            if (sprite.type == 44 && sprite.timer <= 0) {
                                                if (this.randomBits(3) == 0) {
                                                    sprite.fallStep = 0;
                                                    sprite.jumpDir = (sprite.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
                                                    int savedY = sprite.y;
                                                    sprite.y = sprite.y < this.screenHeightPx - 48 ? this.screenHeightPx - 112 : this.screenHeightPx - 48;
                                                    if (!this.isUnsupported(sprite, true)) {
                                                        sprite.fallStep = 0;
                                                        sprite.action = 28;
                                                    }
                                                    sprite.y = savedY;
                                                } else {
                                                    int distance = sprite.x - this.player.x > 0 ? sprite.x - this.player.x + 32 : -(sprite.x - this.player.x) + 32;
                                                    if (this.randomBits(3) == 0 && distance > 16) {
                                                        sprite.frame = 0;
                                                        sprite.timer = 3 << (this.hardDifficulty ? 0 : 1);
                                                        sprite.action = sprite.x < this.player.x ? (byte) 1 : (byte) 2;
                                                    } else {
                                                        sprite.frame = 0;
                                                        sprite.timer = 4 << (this.hardDifficulty ? 0 : 1);
                                                        sprite.action = sprite.x < this.player.x ? (byte) 1 : (byte) 2;
                                                    }
                                                }
                                            } else if (sprite.type == 40 && sprite.timer <= 0) {
                                                sprite.frame = 0;
                                                sprite.timer = this.randomBits(3) << (this.hardDifficulty ? 0 : 1);
                                                int distance = sprite.x - this.player.x > 0 ? sprite.x - this.player.x + 32 : -(sprite.x - this.player.x) + 32;
                                                if (this.randomBits(3) == 0) {
                                                    sprite.fallStep = 0;
                                                    sprite.jumpDir = (sprite.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
                                                    int savedY = sprite.y;
                                                    sprite.y = sprite.y < this.screenHeightPx - 48 ? this.screenHeightPx - 112 : this.screenHeightPx - 48;
                                                    if (!this.isUnsupported(sprite, true)) {
                                                        sprite.fallStep = 0;
                                                        sprite.action = 28;
                                                    }
                                                    sprite.y = savedY;
                                                } else if (sprite.cooldown > 0) {
                                                    if (sprite.x < 32) {
                                                        sprite.action = 1;
                                                    } else if (sprite.x > this.canvasWidth - 32) {
                                                        sprite.action = 2;
                                                    } else {
                                                        sprite.action = this.randomBits(1) == 0 ? (byte) 1 : (byte) 2;
                                                    }
                                                } else if (this.randomBits(3) == 0 && distance > 16) {
                                                    sprite.frame = 0;
                                                    sprite.timer = 3 << (this.hardDifficulty ? 0 : 1);
                                                    sprite.action = sprite.x < this.player.x ? (byte) 1 : (byte) 2;
                                                } else {
                                                    sprite.action = this.randomBits(1) == 0 ? (byte) 1 : (byte) 2;
                                                }
                                            } else if (sprite.attackTimer == 1 && !sprite.airborne) {
                                                if (sprite.type == 44) {
                                                    sprite.attackTimer = 0;
                                                    sprite.frame = 0;
                                                    sprite.action = 16;
                                                    sprite.variant = this.randomBits(1);
                                                    if (sprite.variant > 0) {
                                                        sprite.variant += this.randomBits(1);
                                                    }
                                                    this.initParticles(sprite, 2);
                                                } else {
                                                    sprite.attackTimer = 0;
                                                    if ((!sprite.facingRight && this.player.x < sprite.x || sprite.facingRight && this.player.x > sprite.x) && this.player.y > sprite.y - 24 && this.player.y < sprite.y + 16) {
                                                        if (!sprite.facingRight && this.player.x < sprite.x && sprite.x - this.player.x > 32 || sprite.facingRight && this.player.x > sprite.x && this.player.x - sprite.x > 32) {
                                                            sprite.idleCounter = 0;
                                                            sprite.frame = 0;
                                                            sprite.action = 3;
                                                        } else if (!sprite.facingRight && this.player.x < sprite.x && sprite.x - this.player.x < 64 && this.tileAt(sprite, 1, 0, 0, 1, 1) != 1 || sprite.facingRight && this.player.x > sprite.x && this.player.x - sprite.x < 64 && this.tileAt(sprite, 1, 0, 0, -1, 1) != 1) {
                                                            sprite.timer = 2 << (this.hardDifficulty ? 0 : 1);
                                                            sprite.action = this.randomBits(1) == 0 ? (byte) 1 : (byte) 2;
                                                            sprite.facingRight = !sprite.facingRight;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (sprite.alerted && sprite.action != 20) {
                                    if (this.player.x > sprite.x) {
                                        sprite.action = 1;
                                    } else {
                                        sprite.action = 2;
                                    }
                                }
                            }
                            if (sprite.type == 44 && sprite.x < 0 && sprite.health > 0 && sprite.action != 20) {
                                sprite.action = 1;
                                sprite.timer = 1 << (this.hardDifficulty ? 0 : 1);
                            } else if (sprite.type == 44 && sprite.x > this.screenWidthPx && sprite.health > 0 && sprite.action != 20) {
                                sprite.action = 2;
                                sprite.timer = 1 << (this.hardDifficulty ? 0 : 1);
                            }
                        }
                        sprite.slowed = this.tileAt(sprite, 2, 0, 0, sprite.action == 2 ? 0 : 1, 2) == 3;
                        switch (sprite.action) {
                            case 0:
                            case 11:
                                if (sprite.cooldown <= 0) {
                                    sprite.cooldown = (byte) (this.randomBits(15) + 8);
                                    break;
                                }
                                if (sprite.cooldown == 1) {
                                    if (sprite.alerted) {
                                        if (this.player.x + 8 + 16 < sprite.x + 8) {
                                            if ((sprite.type != 36 && sprite.type != 37 || this.player.x + 8 < sprite.x && this.player.x + 8 > sprite.x - 16) && sprite.x - this.player.x <= this.screenWidthPx - 32) {
                                                break;
                                            }
                                            sprite.action = 2;
                                            break;
                                        }
                                        if (this.player.x + 8 > sprite.x + 8 + 16) {
                                            if ((sprite.type != 36 && sprite.type != 37 || this.player.x + 8 > sprite.x + 8 && this.player.x + 8 < sprite.x + 8 + 16) && this.player.x - sprite.x <= this.screenWidthPx - 32) {
                                                break;
                                            }
                                            sprite.action = 1;
                                            break;
                                        }
                                        sprite.action = sprite.facingRight ? (byte) 2 : (byte) 1;
                                        break;
                                    }
                                    if (sprite.facingRight) {
                                        sprite.action = this.tileAt(sprite, 1, -4, 0, 0, 0) != 1 && this.tileAt(sprite, 1, -4, 0, 0, 1) != 1 && this.tileAt(sprite, 1, -4, 0, 0, 2) == 1 ? (byte) 2 : (byte) 1;
                                        break;
                                    }
                                    sprite.action = this.tileAt(sprite, 1, 0, 0, 1, 0) != 1 && this.tileAt(sprite, 1, 0, 0, 1, 1) != 1 && this.tileAt(sprite, 1, 0, 0, 1, 2) == 1 ? (byte) 1 : (byte) 2;
                                }
                                break;
                            case 1:
                            case 2:
                                if (sprite.type != 49) {
                                    int step = sprite.type == 44 ? sprite.action == 2 ? -(speedTable[4] + speedTable[1]) : speedTable[4] + speedTable[1] : sprite.action == 2 ? -speedTable[3] : speedTable[3];
                                    if (this.tileAt(sprite, 1, step, 0, sprite.action == 2 ? 0 : 1, 2) != 1 && (!sprite.alerted || (sprite.action == 2 ? this.player.x >= sprite.x : this.player.x <= sprite.x + 16 + 8) && sprite.timer <= 0)) {
                                        sprite.cooldown = 1;
                                        sprite.attackTimer = 1;
                                        sprite.action = 0;
                                        sprite.frame = 0;
                                        sprite.facingRight = true;
                                        break;
                                    }
                                    if (sprite.slowed) {
                                        step >>= 1;
                                    }
                                    sprite.x += step;
                                    sprite.facingRight = sprite.action != 2;
                                    sprite.frame = sprite.frame < 1 ? sprite.frame + 1 : 0;
                                    if (sprite.alerted && sprite.timer == 0 && this.player.y > sprite.y - 32 && this.player.y < sprite.y + 8 + 32) {
                                        sprite.timer = 1 << (this.hardDifficulty ? 0 : 1);
                                    }
                                    if (sprite.alerted && sprite.timer == 1) {
                                        if (this.player.y > sprite.y - 24 && this.player.y < sprite.y + 16) {
                                            sprite.action = sprite.action == 2 ? (byte) 2 : (byte) 1;
                                            sprite.timer = 1 << (this.hardDifficulty ? 0 : 1);
                                            break;
                                        }
                                        if (this.randomBits(3) == 2) {
                                            sprite.timer = this.randomBits(1) << (this.hardDifficulty ? 0 : 1);
                                            sprite.action = sprite.action == 2 ? (byte) 1 : (byte) 2;
                                            sprite.frame = 0;
                                            sprite.facingRight = sprite.action != 2;
                                            break;
                                        }
                                        sprite.cooldown = 1;
                                        sprite.attackTimer = 1;
                                        sprite.facingRight = sprite.action != 2;
                                        sprite.action = 0;
                                        sprite.frame = 0;
                                    }
                                    break;
                                }
                                sprite.cooldown = 1;
                                sprite.attackTimer = 1;
                                sprite.action = 0;
                                sprite.frame = 0;
                                sprite.facingRight = true;
                                break;
                            case 3:
                                sprite.frame = sprite.frame < 3 ? sprite.frame + 1 : 1;
                                if (sprite.shotCount >= 1 && sprite.frame == 1 || this.level <= 1) {
                                    sprite.frame = 0;
                                    sprite.shotCount = 0;
                                    if (sprite.action == 33) {
                                        sprite.action = 34;
                                        break;
                                    }
                                    sprite.timer = 2 << (this.hardDifficulty ? 0 : 1);
                                    sprite.action = 0;
                                    break;
                                }
                                if (sprite.frame == 2) {
                                    boolean right = sprite.facingRight;
                                    ++sprite.shotCount;
                                    sprite.x += right ? -1 : 1;
                                    this.spawnSprite(800, -8 + (right ? sprite.x + 32 : sprite.x - 9), sprite.y + (sprite.slowed ? 4 : 0) + 4, 8, 8, 0, -1, 0, right).variant = sprite.type == 49 ? this.player.y > this.screenHeightPx - 64 ? 16 : 0 : 0;
                                }
                                break;
                            case 16:
                                this.updateParticles(sprite, 2);
                                if (!this.isUnsupported(sprite, true)) {
                                    sprite.frame = sprite.frame < 1 ? sprite.frame + 1 : 0;
                                    int distance = sprite.x - this.player.x + 32 > 0 ? sprite.x - this.player.x + 32 : -(sprite.x - this.player.x) + 32;
                                    sprite.facingRight = sprite.x < this.player.x;
                                    if (distance > (sprite.variant > 0 ? sprite.variant > 1 ? 96 : 64 : 32)) {
                                        sprite.x += sprite.x < this.player.x ? 16 : -16;
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.action = 17;
                                    break;
                                }
                                sprite.frame = 0;
                                sprite.action = 0;
                                break;
                            case 17:
                                if (sprite.variant > 0 && this.player.x + (sprite.facingRight ? 16 : -16) > 0 && this.player.x + (sprite.facingRight ? 16 : -16) < this.screenWidthPx - 16) {
                                    sprite.x += sprite.facingRight ? 16 : -16;
                                }
                                if (sprite.variant == 1) {
                                    switch (sprite.frame) {
                                        case 0:
                                            sprite.y -= 16;
                                            break;
                                        case 1:
                                            sprite.y -= 8;
                                            break;
                                        case 2:
                                            sprite.y += 8;
                                            break;
                                        case 3:
                                            sprite.y += 16;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((sprite.variant == 0 && sprite.frame == 1 || sprite.variant == 1 && sprite.frame > 2 || sprite.variant == 2) && this.player.action != 17 && this.player.action != 28 && this.player.x + 16 > sprite.x - 16 && this.player.x < sprite.x + 48 && this.player.y > sprite.y - 32 && this.player.y < sprite.y + 16 && this.invulnTimer <= 0) {
                                    this.damagePlayer(sprite.variant == 0 ? 15 : 10);
                                }
                                if (sprite.frame >= 4) {
                                    sprite.action = sprite.facingRight ? (byte) 2 : (byte) 1;
                                    sprite.timer = 2 << (this.hardDifficulty ? 0 : 1);
                                    sprite.frame = 0;
                                }
                                ++sprite.frame;
                                break;
                            case 18:
                                if (sprite.frame < 3) {
                                    ++sprite.frame;
                                    if (sprite.frame == 2 && this.player.action != 18 && this.player.action != 17 && this.player.action != 28 && this.player.x + 16 > sprite.x - 16 && this.player.x < sprite.x + 48 && this.player.y > sprite.y - 32 && this.player.y < sprite.y + 16 && this.invulnTimer <= 0) {
                                        this.damagePlayer(4);
                                    }
                                    break;
                                }
                                sprite.action = 0;
                                sprite.frame = 0;
                                sprite.timer = 1 << (this.hardDifficulty ? 0 : 1);
                                sprite.cooldown = 5;
                                break;
                            case 20:
                                if (sprite.timer <= 0) {
                                    sprite.action = 0;
                                    sprite.timer = 0;
                                }
                                break;
                            case 28:
                                if (sprite.type != 49) {
                                    if (sprite.fallStep < 4) {
                                        if (sprite.jumpDir > 0) {
                                            switch (sprite.fallStep) {
                                                case 0:
                                                    sprite.y -= 4;
                                                    break;
                                                case 1:
                                                    sprite.y += 12;
                                                    break;
                                                case 2:
                                                    sprite.y += 24;
                                                    break;
                                                case 3:
                                                    sprite.y += 32;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            switch (sprite.fallStep) {
                                                case 0:
                                                    sprite.y -= 32;
                                                    break;
                                                case 1:
                                                    sprite.y -= 24;
                                                    break;
                                                case 2:
                                                    sprite.y -= 12;
                                                    break;
                                                case 3:
                                                    sprite.y += 4;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        ++sprite.fallStep;
                                        sprite.frame = sprite.jumpDir < 0 ? 0 : 1;
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.action = 0;
                                    break;
                                }
                                sprite.frame = 0;
                                sprite.action = 0;
                                break;
                            default:
                                break;
                        }

                        if (sprite.type >= 41 && sprite.type <= 48) {
                            if (sprite.type == 41) {
                                this.updateParticles(sprite, 1);
                            } else if (sprite.type >= 42 && sprite.type <= 48) {
                                this.updateParticles(sprite, 0);
                            }
                        }

                        if (sprite.x <= this.screenWidthPx + 32 && sprite.x >= -32 || sprite.type == 44) {
                            break;
                        }
                        sprite.lifetime = 0;
                        break;
                    case 45:
                    case 46:
                    case 47:
                        if (sprite.health <= 0) {
                            if (sprite.action != 9) {
                                ++this.enemiesDefeated;
                                sprite.action = 9;
                                sprite.lifetime = 40;
                                this.score += this.hardDifficulty ? 15000 : 10000;
                                this.startLevelExit();
                            }
                            break;
                        }
                        if (sprite.action != 9) {
                            if (this.player.action != 9 && sprite.action != 20) {
                                // Below a health threshold the boss reels once and drops a health pickup
                                if (sprite.health <= (sprite.type == 45 ? 75 : sprite.type == 46 ? 50 : 200) << (this.level != 6 && this.level != 12 ? 0 : 1) && !sprite.triggered) {
                                    sprite.timer = 20;
                                    sprite.triggered = !sprite.triggered;
                                    sprite.action = 20;
                                    this.spawnSprite(148, 32 + this.scrollDelta - this.pixelOffsetX, -16, 16, 32, 0, -1, 0, false).idleCounter = this.randomBits(1) + this.randomBits(1);
                                }

                                if (sprite.action == 34 && this.player.x + 16 > sprite.x - 32 && this.player.x < sprite.x + 64 && this.player.y > sprite.y - 32 && this.player.y < sprite.y + 16 && this.invulnTimer <= 0 && this.player.action != 17 && sprite.type != 47) {
                                    if (sprite.type == 46 && this.poisonTimer <= 0) {
                                        this.damagePlayer(15);
                                        this.poisonTimer = 5;
                                    } else {
                                        this.damagePlayer(25);
                                    }
                                }

                                if (sprite.action != 16 && sprite.action != 17 && sprite.action != 18 && sprite.action != 34 && sprite.action != 33 && sprite.action != 3 && sprite.action != 9 && sprite.retreatTimer != 1) {
                                    if (sprite.type == 45) {
                                        sprite.x = this.screenWidthPx - 48;
                                    } else if (sprite.x > this.screenWidthPx - 40) {
                                        sprite.action = 2;
                                        if (sprite.frame > 3) {
                                            sprite.frame = 0;
                                        }
                                        sprite.idleCounter = 0;
                                    } else if (sprite.x < this.screenWidthPx - 48) {
                                        sprite.action = 1;
                                        sprite.idleCounter = 0;
                                    } else {
                                        sprite.action = 0;
                                    }
                                }
                            }

                            switch (sprite.action) {
                                case 0:
                                    sprite.facingRight = false;
                                    ++sprite.idleCounter;
                                    if (this.player.action != 9) {
                                        if (this.player.x + 16 > sprite.x - 16 && this.player.x < sprite.x + 48 && this.player.y > sprite.y - 16 && this.player.y < sprite.y + 16 && sprite.type == 45) {
                                            this.initParticles(sprite, 3);
                                            sprite.action = 33;
                                            sprite.frame = 0;
                                            break;
                                        }
                                        if ((sprite.idleCounter & 1) == 0) {
                                            sprite.frame ^= 1;
                                        }
                                        if (sprite.idleCounter > 5) {
                                            switch (sprite.type) {
                                                case 45:
                                                    if (this.randomBits(1) == 0) {
                                                        sprite.action = 3;
                                                        sprite.frame = 0;
                                                        break;
                                                    }
                                                    this.initParticles(sprite, 0);
                                                    sprite.action = 16;
                                                    sprite.frame = 0;
                                                    break;
                                                case 46:
                                                    if (this.randomBits(1) == 0) {
                                                        sprite.action = 3;
                                                        sprite.frame = 0;
                                                        break;
                                                    }
                                                    if (this.randomBits(1) != 0 && this.level != 9) {
                                                        sprite.action = 33;
                                                        sprite.frame = 0;
                                                        break;
                                                    }
                                                    this.initParticles(sprite, 2);
                                                    sprite.action = 16;
                                                    sprite.frame = 0;
                                                    break;
                                                case 47: {
                                                    sprite.facingRight = false;
                                                    // Fixed attack sequence, cycled through by 'variant'
                                                    int[] pattern = new int[]{0, 0, 1, 2, 0, 1, 0, 2, 1};
                                                    switch (pattern[sprite.variant]) {
                                                        case 0:
                                                            if (this.player.y < this.screenHeightPx - 64) {
                                                                if (sprite.y != this.screenHeightPx - 112) {
                                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                                    sprite.y = this.screenHeightPx - 112;
                                                                }
                                                            } else {
                                                                if (sprite.y != this.screenHeightPx - 48) {
                                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                                    sprite.y = this.screenHeightPx - 48;
                                                                }
                                                                sprite.y = this.screenHeightPx - 48;
                                                            }
                                                            this.initParticles(sprite, 2);
                                                            sprite.action = 16;
                                                            sprite.frame = 0;
                                                            break;
                                                        case 1:
                                                            if (this.player.y < this.screenHeightPx - 64) {
                                                                if (sprite.y != this.screenHeightPx - 112) {
                                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                                    sprite.y = this.screenHeightPx - 112;
                                                                }
                                                            } else {
                                                                if (sprite.y != this.screenHeightPx - 48) {
                                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                                    sprite.y = this.screenHeightPx - 48;
                                                                }
                                                                sprite.y = this.screenHeightPx - 48;
                                                            }
                                                            this.initParticles(sprite, 3);
                                                            sprite.action = 33;
                                                            sprite.frame = 0;
                                                            break;
                                                        case 2:
                                                            this.initParticles(sprite, 0);
                                                            sprite.jumpDir = (sprite.y >> 4) + this.scrollY < this.tileRows - 4 ? 16 : -16;
                                                            sprite.action = 3;
                                                            sprite.frame = 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    sprite.variant = sprite.variant < 8 ? sprite.variant + 1 : 0;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                case 2:
                                    sprite.facingRight = sprite.action != 2;
                                    sprite.frame = sprite.frame < 2 ? sprite.frame + 1 : 0;
                                    sprite.x += sprite.action == 2 ? -8 : 16;
                                    break;
                                case 3:
                                    if (sprite.type == 45) {
                                        this.spawnSprite(804, sprite.x + this.randomBits(15), sprite.y + this.randomBits(15), 8, 8, 0, -1, 0, sprite.facingRight);
                                        sprite.variant = 0;
                                    } else if (sprite.type == 46) {
                                        if (sprite.frame == 2) {
                                            this.spawnSprite(802 + this.randomBits(1), sprite.x - 4, sprite.y + 10, 8, 8, 0, -1, 0, sprite.facingRight);
                                        }
                                    } else {
                                        ++sprite.frame;
                                        if (sprite.frame < 20) {
                                            this.updateParticles(sprite, 0);
                                            if (sprite.frame < 15) {
                                                if (sprite.jumpDir < 0) {
                                                    sprite.y -= 2;
                                                } else {
                                                    sprite.y += 2;
                                                }
                                            }
                                            if (sprite.frame == 12) {
                                                sprite.shotCount = this.randomBits(1);
                                                this.spawnSprite(807, 0, sprite.y, sprite.x, 4, sprite.shotCount, 5, 0, sprite.facingRight);
                                            }
                                        } else if (sprite.frame == 20) {
                                            if (sprite.shotCount == 0) {
                                                if (sprite.y != this.screenHeightPx - 112) {
                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                    sprite.y = this.screenHeightPx - 112;
                                                }
                                            } else {
                                                if (sprite.y != this.screenHeightPx - 48) {
                                                    this.spawnSprite(2500, sprite.x, this.screenHeightPx - 112, sprite.x, 4, sprite.shotCount, 1, 0, sprite.facingRight);
                                                    sprite.y = this.screenHeightPx - 48;
                                                }
                                                sprite.y = this.screenHeightPx - 48;
                                            }
                                            this.spawnSprite(808, 0, sprite.y - 5, sprite.x, 32, sprite.shotCount, 5, 0, sprite.facingRight);
                                        } else if (sprite.frame == 26) {
                                            sprite.frame = 0;
                                            sprite.shotCount = 0;
                                            sprite.idleCounter = 0;
                                            sprite.action = 0;
                                        }
                                    }
                                    if (sprite.type != 47) {
                                        if (sprite.frame < 2) {
                                            ++sprite.frame;
                                            break;
                                        }
                                        sprite.frame = 0;
                                        sprite.shotCount = 0;
                                        sprite.idleCounter = 0;
                                        sprite.action = 0;
                                    }
                                    break;
                                case 16:
                                    if (sprite.type == 45) {
                                        this.updateParticles(sprite, 0);
                                        if (sprite.frame < 10) {
                                            ++sprite.frame;
                                            break;
                                        }
                                        this.initParticles(sprite, 0);
                                        if (this.randomBits(1) == 0 && this.level == 6) {
                                            sprite.action = 18;
                                            sprite.fallStep = 0;
                                            sprite.frame = 0;
                                            break;
                                        }
                                        sprite.action = 17;
                                        sprite.frame = 0;
                                        break;
                                    }
                                    this.updateParticles(sprite, 2);
                                    if (!this.isUnsupported(sprite, true)) {
                                        sprite.frame = sprite.frame < 1 ? sprite.frame + 1 : 0;
                                        int distance;
                                        if ((distance = sprite.x - this.player.x > 0 ? sprite.x - this.player.x : -(sprite.x - this.player.x)) > 16) {
                                            sprite.x += sprite.x < this.player.x ? 16 : -16;
                                            break;
                                        }
                                        sprite.frame = 0;
                                        sprite.action = this.randomBits(1) == 0 ? (byte) 17 : (byte) 18;
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.idleCounter = 0;
                                    sprite.action = 0;
                                    break;
                                case 17:
                                case 18:
                                    if (sprite.type == 45) {
                                        if (sprite.action == 18) {
                                            if (sprite.frame == 0) {
                                                this.initParticles(this.spawnSprite(809, sprite.x, sprite.y + 12, 40, 20, 0, -1, 2, sprite.facingRight), 2);
                                                sprite.variant = 0;
                                                ++sprite.frame;
                                                break;
                                            }
                                            sprite.frame = 0;
                                            sprite.shotCount = 0;
                                            sprite.idleCounter = 0;
                                            sprite.action = 0;
                                            break;
                                        }
                                        if (sprite.frame < 10 && (sprite.frame & 1) == 0) {
                                            this.spawnSprite(805, sprite.x + this.randomBits(15), sprite.y + this.randomBits(15), 8, 8, 0, -1, 0, sprite.facingRight).variant = -(16 + this.randomBits(3));
                                        } else if (sprite.frame < 20 && (sprite.frame & 1) == 0) {
                                            this.spawnSprite(806, (this.random.nextInt() % (this.screenWidthPx >> 4) << 4) + 32, -4, 8, 8, 0, -1, 0, sprite.facingRight).variant = 16 + this.randomBits(3);
                                        } else if (sprite.frame >= 20) {
                                            sprite.frame = 0;
                                            sprite.shotCount = 0;
                                            sprite.idleCounter = 0;
                                            sprite.action = 0;
                                        }
                                        ++sprite.frame;
                                        break;
                                    }
                                    if (sprite.frame == 0) {
                                        if (this.player.action != 17 && this.player.action != 28 && this.player.x + 16 > sprite.x - 16 && this.player.x < sprite.x + 48 && this.player.y > sprite.y - 32 && this.player.y < sprite.y + 16 && this.invulnTimer <= 0) {
                                            if (sprite.type == 46) {
                                                this.damagePlayer(5);
                                                this.poisonTimer = 5;
                                            } else {
                                                this.damagePlayer(10);
                                            }
                                        }
                                        ++sprite.frame;
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.shotCount = 0;
                                    sprite.idleCounter = 0;
                                    sprite.action = 0;
                                    break;
                                case 20:
                                    if (sprite.timer <= 0) {
                                        sprite.action = 0;
                                        sprite.timer = 0;
                                        sprite.idleCounter = 0;
                                    }
                                    break;
                                case 33:
                                    if (sprite.frame == 15) {
                                        sprite.action = 34;
                                        sprite.frame = 0;
                                        this.initParticles(sprite, 4);
                                        break;
                                    }
                                    ++sprite.frame;
                                    this.updateParticles(sprite, 3);
                                    break;
                                case 34:
                                    if (sprite.type == 45) {
                                        if (sprite.frame == 5) {
                                            sprite.action = 0;
                                            sprite.frame = 0;
                                            break;
                                        }
                                        this.fireFlash = 1;
                                        ++sprite.frame;
                                        this.updateParticles(sprite, 4);
                                        break;
                                    }
                                    if (sprite.type == 46) {
                                        sprite.x = sprite.x - 32 < 0 ? 0 : sprite.x - 32;
                                        if (sprite.x == 0) {
                                            sprite.action = 0;
                                            sprite.idleCounter = 0;
                                        }
                                        break;
                                    }
                                    if (sprite.frame == 0) {
                                        // Teleport onto the player
                                        this.fireFlash = 2;
                                        sprite.y = -1;
                                        while (sprite.y == -1) {
                                            sprite.x = this.player.x + 16;
                                            sprite.y = this.player.y;
                                        }
                                        this.initParticles(sprite, 4);
                                    } else if (sprite.frame > 15 && sprite.frame < 50 || sprite.frame == 51) {
                                        sprite.action = 0;
                                        sprite.frame = 0;
                                        sprite.idleCounter = 0;
                                    }
                                    if (sprite.action != 0) {
                                        if (sprite.collidesWith(this.player) && sprite.frame < 50) {
                                            sprite.frame = 50;
                                            this.damagePlayer(15);
                                        } else {
                                            ++sprite.frame;
                                        }
                                        this.updateParticles(sprite, 4);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 101:
                    case 102:
                        sprite.x -= 8;
                        sprite.frame = sprite.frame < 2 ? sprite.frame + 1 : 0;
                        if (sprite.x < -32) {
                            this.switchEffect = false;
                            sprite.lifetime = 0;
                        }
                        break;
                    case 103:
                    case 104:
                        sprite.x += 8;
                        sprite.frame = sprite.frame < 2 ? sprite.frame + 1 : 0;
                        if (sprite.x > this.screenWidthPx && sprite.lifetime == -1) {
                            ++this.exitedWalkers;
                            sprite.lifetime = 0;
                        }
                        break;
                    case 141:
                    case 142:
                    case 143:
                    case 148:
                        if (sprite.cooldown <= 0) {
                            sprite.cooldown = 50;
                            if (sprite.idleCounter < 2) {
                                ++sprite.idleCounter;
                            } else {
                                sprite.idleCounter = 0;
                            }
                        }

                        if (sprite.triggered) {
                            if (sprite.x - 16 > 0) {
                                sprite.x -= 16;
                            }
                            switch (sprite.frame) {
                                case 0:
                                    sprite.y -= 16;
                                    break;
                                case 1:
                                    sprite.y -= 8;
                                    break;
                                default:
                                    break;
                            }

                            if (sprite.frame >= 4) {
                                sprite.action = sprite.facingRight ? (byte) 2 : (byte) 1;
                                sprite.timer = 7;
                                sprite.frame = 0;
                                sprite.triggered = false;
                            }

                            ++sprite.frame;
                        }

                        if (this.player.collidesWith(sprite)) {
                            sprite.lifetime = 0;
                            Sprite effect;
                            (effect = this.spawnSprite(1202, sprite.x + 8, sprite.y - 16, 16, 16, 0, 5, 0, false)).particleX = new int[3];
                            switch (sprite.type) {
                                case 141:
                                    this.energy = this.energy + 25 > 100 ? 100 : this.energy + 25;
                                    effect.particleX[0] = 69;
                                    effect.particleX[1] = 149;
                                    effect.particleX[2] = 255;
                                    effect.frame = 2;
                                    break;
                                case 142:
                                    effect.particleX[0] = 255;
                                    effect.particleX[1] = 255;
                                    effect.particleX[2] = this.randomBits(15);
                                    this.timeLeft += 50;
                                    effect.frame = 1;
                                    break;
                                case 143:
                                    this.shurikens = this.shurikens + 3 > 9 ? 9 : this.shurikens + 3;
                                    effect.particleX[0] = 240;
                                    effect.particleX[1] = 240;
                                    effect.particleX[2] = 240;
                                    effect.frame = 3;
                                    break;
                                case 148:
                                    this.player.health = this.player.health + 15 > 100 ? 100 : this.player.health + 15;
                                    effect.particleX[0] = 255;
                                    effect.particleX[1] = this.randomBits(15);
                                    effect.particleX[2] = this.randomBits(15);
                                    effect.frame = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Bob up and down
                        if (sprite.facingRight) {
                            if (sprite.variant == 3) {
                                --sprite.y;
                                sprite.facingRight = false;
                            } else {
                                --sprite.y;
                                ++sprite.variant;
                            }
                        } else if (sprite.variant == 0) {
                            ++sprite.y;
                            sprite.facingRight = true;
                        } else {
                            ++sprite.y;
                            --sprite.variant;
                        }

                        if (sprite.x <= this.screenWidthPx << 1 && sprite.x >= 0 - this.screenWidthPx || sprite.lifetime == 0) {
                            break;
                        }
                        sprite.lifetime = 0;
                        break;
                    case 800: {
                        if (this.player.action != 9 && this.player.action != 17 && sprite.collidesWith(this.player)) {
                            this.spawnSprite(1200, sprite.x - 4, sprite.y + (sprite.slowed ? 4 : 0) - 3, 9, 10, 0, 1, 0, sprite.facingRight);
                            this.player.health -= 2 << (this.hardDifficulty ? 1 : 0);
                            this.energy = this.energy - (2 << (this.hardDifficulty ? 1 : 0)) > 0 ? this.energy - (2 << (this.hardDifficulty ? 1 : 0)) : 0;
                            sprite.lifetime = 0;
                            break;
                        }
                        int step = sprite.facingRight ? 12 : -12;
                        sprite.x += sprite.variant > 0 ? step >> 1 : step;
                        sprite.y += sprite.variant;
                        sprite.frame ^= 1;
                        break;
                    }
                    case 802:
                    case 803:
                    case 2000:
                    case 2001:
                        if (this.randomBits(7) == 1 || sprite.type == 2001 || sprite.type == 802) {
                            sprite.frame ^= 1;
                        }

                        if (sprite.attackTimer > 0) {
                            sprite.x -= sprite.attackTimer << 2;
                            --sprite.attackTimer;
                        } else if (this.randomBits(3) != 1 && sprite.y < this.screenHeightPx - 16 - 4) {
                            sprite.x -= 2;
                        } else {
                            sprite.attackTimer = this.randomBits(3);
                        }

                        if (sprite.attackDelay > 0) {
                            sprite.y -= sprite.type != 2001 && sprite.type != 802 ? sprite.attackDelay << 2 : sprite.attackDelay << 1;
                            --sprite.attackDelay;
                        } else if (this.randomBits(3) != 1 && sprite.y < this.screenHeightPx - 16 - 4) {
                            sprite.y += 2;
                        } else {
                            sprite.attackDelay = this.randomBits(3);
                        }

                        if ((sprite.x > this.screenWidthPx || sprite.x < 0 - sprite.width) && sprite.lifetime != 0) {
                            sprite.lifetime = 0;
                        }

                        if (sprite.type != 802 && sprite.type != 803 || !sprite.collidesWith(this.player) || this.invulnTimer > 0) {
                            break;
                        }
                        this.player.health -= 1 << (this.hardDifficulty ? 1 : 0);
                        this.spawnSprite(1200, sprite.x, sprite.y + (sprite.slowed ? 4 : 0) - 3, 9, 10, 0, 1, 0, sprite.facingRight);
                        sprite.lifetime = 0;
                        break;
                    case 804:
                    case 805:
                    case 806:
                        sprite.frame ^= 1;
                        if (sprite.x >= -64 && sprite.y < this.screenHeightPx && sprite.y > -32) {
                            if (sprite.type == 806 && (sprite.y >= this.player.y - 8 && this.randomBits(1) == 0 || sprite.y >= this.screenHeightPx - 16 - 8)) {
                                sprite.type = 804;
                                sprite.variant = 0;
                                break;
                            }
                            if (sprite.collidesWith(this.player) && this.invulnTimer <= 0) {
                                this.player.health -= 1 << (this.hardDifficulty ? 1 : 0);
                                this.spawnSprite(1200, sprite.x, sprite.y + (sprite.slowed ? 4 : 0) - 3, 9, 10, 0, 1, 0, sprite.facingRight);
                            }
                            sprite.x -= sprite.type == 806 ? 2 : sprite.type == 805 ? 1 : 32;
                            sprite.y += sprite.variant;
                            break;
                        }
                        sprite.lifetime = 0;
                        break;
                    case 808:
                        if (sprite.collidesWith(this.player)) {
                            this.damagePlayer(20);
                        }
                        break;
                    case 809:
                        sprite.frame ^= 1;
                        if (sprite.x < -64) {
                            sprite.lifetime = 0;
                        } else {
                            if (sprite.collidesWith(this.player)) {
                                this.damagePlayer(10);
                            }
                            sprite.x -= 16;
                        }
                        this.updateParticles(sprite, 2);
                        break;
                    case 850:
                        sprite.y += sprite.variant;
                        this.hitCheck(sprite, 10, 1);
                        sprite.x += sprite.facingRight ? 12 : -12;
                        if ((sprite.x > this.screenWidthPx || sprite.x < 0 - sprite.width) && sprite.lifetime != 0) {
                            sprite.lifetime = 0;
                        }
                        sprite.frame ^= 1;
                        break;
                    case 851:
                    case 852:
                        this.hitCheck(sprite, sprite.type == 851 ? 7 : 3, 1);
                        break;
                    case 853:
                    case 856:
                        this.hitCheck(sprite, 20, 1);
                        break;
                    case 1201:
                    case 1202:
                        for (int channel = 0; channel < 3; ++channel) {
                            sprite.particleX[channel] = sprite.particleX[channel] - 30 > 0 ? sprite.particleX[channel] - 30 : 0;
                        }
                        --sprite.y;
                        break;
                    default:
                        break;
                }

                if (sprite.action != 3 && sprite.action != 17 && sprite.action != 28 && sprite.type < 500 && sprite.action != 18) {
                    if (!sprite.airborne) {
                        sprite.fallStep = 6;
                        sprite.airborne = this.isUnsupported(sprite, false);
                        sprite.fallStep = sprite.airborne ? 6 : 0;
                    } else {
                        this.applyGravity(sprite);
                    }
                }
            }
        }
    }

    public final int randomBits(int mask) {
        return this.random.nextInt() & mask;
    }

    private final void unloadImages(boolean clearSprites, boolean clearImages) {
        if (clearImages) {
            this.tileImage = null;
            this.elektraImage = null;
            this.enemyImage = null;
            this.pageImage = null;
            this.miscImage = null;
            this.numberImage = null;
            this.titleImage = null;
            this.buttonImage = null;
            this.logoImage = null;
            this.letterWhiteImage = null;
            this.specialWhiteImage = null;
            this.letterImage = null;
            this.specialImage = null;
            this.weaponImage = null;
        }

        if (clearSprites) {
            this.sprites = null;
        }

        Runtime.getRuntime().gc();
    }

    private final Sprite spawnSprite(int type, int x, int y, int width, int height, int level, int lifetime, int action, boolean facingRight) {
        Sprite sprite;
        (sprite = new Sprite(type, width, height, level)).setPosition(x, y);
        sprite.lifetime = (byte) lifetime;
        sprite.action = (byte) action;
        sprite.facingRight = facingRight;
        this.addSprite(sprite);
        return sprite;
    }

    // Applies a player attack to the first enemy it touches; type 851 also deflects enemy shots.
    private final void hitCheck(Sprite attacker, int damage, int sparkLifetime) {
        for (int idx = 0; idx < this.sprites.length; ++idx) {
            Sprite target;
            if ((target = this.sprites[idx]).type < 100 && target.action != 9) {
                if (attacker.collidesWith(target)) {
                    if (target.type == 46 && attacker.type == 851 && this.poisonTimer <= 0) {
                        this.damagePlayer(1);
                        this.poisonTimer = 5;
                    }

                    if (attacker.type == 851) {
                        this.energy = this.energy + 5 < 100 ? this.energy + 5 : 100;
                    } else if (attacker.type == 852) {
                        this.energy = this.energy + 2 < 100 ? this.energy + 2 : 100;
                    } else if (attacker.type == 850) {
                        attacker.lifetime = 0;
                    }

                    this.spawnSprite(1200, target.x + this.randomBits(15), target.y + (attacker.slowed ? 4 : 0) + this.randomBits(15), 9, 10, 0, sparkLifetime, 0, false);
                    target.health -= damage;
                    return;
                }
            } else if (target.type >= 800 && target.type <= 804 && attacker.type == 851 && attacker.collidesWith(target)) {
                this.spawnSprite(1200, target.x + this.randomBits(15), target.y + (attacker.slowed ? 4 : 0) + this.randomBits(15), 9, 10, 0, sparkLifetime, 0, false);
                target.type -= 400;
                target.lifetime = 4;
            }
        }
    }
}
