/*
 * Runs a MIDP game from one controller object. start reads the language list and the settings
 * record, starts the loop thread and steps through the splash phases. From then on the phase byte
 * decides whether run drives a menu screen, plays a level, or waits on a deadline. In play,
 * loadLevel reads a stage map and sorts its sprites into seven groups in entities. Each frame, run
 * updates those groups, scrolls the camera, pages messages and checks the level's end rule.
 * Sprites call back into handleEvent, handleHit, touchItems, collectSprites and the history
 * methods, which share the groups, a pool of result buffers and the movement history arrays. Key
 * events become actions in keyPressed and keyReleased and go to the open menu or to the selected
 * creature, filtered by keyMask. Settings, progress, the running total and high scores persist in
 * Oscillator records 1, 3 and 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Core game controller managing all runtime state.
 * Handles level loading, entity lifecycle, the main render/logic loop,
 * input dispatch, save/load, menu navigation, and game phase progression.
 */
public final class GameEngine implements Runnable {

    /**
     * Font id passed to TextRenderer.getLineHeight in start. Its height becomes
     * MenuScreen.lineHeight and, plus 2, rowSpacing, so it also fixes linesPerPage.
     */
    public static int titleFont = 32;
    /**
     * Font id used as the wrapping font when showResults wraps the ending text.
     */
    public static int highlightFont = 32;
    /**
     * Indexed by stage (0..7) whenever a stage's text slot is loaded with Oscillator.loadTextSlot.
     * Stages 0 and 1 share slot 0. The eight entries must cover every stage that setScreen
     * allows (stage < 8).
     */
    private static byte[] stageTextSlots = {0, 0, 1, 2, 3, 4, 5, 6}; // Text slot per stage
    /**
     * Bit mask of the effect sprites shown. setPowerups builds one effect per set bit, and
     * dropPowerups returns it to 0.
     */
    public byte powerups = 0;
    /**
     * While true, updateKeyMask restores heldKeys instead of deriving keyMask from allowedMask,
     * and dropPowerups leaves the effects in place.
     */
    public boolean keysHeld = false;
    /**
     * Blocked-key mask that updateKeyMask restores while keysHeld is set. setKeys stores it only
     * when called with hold true; otherwise it is 0.
     */
    public short heldKeys = 0;
    /**
     * Effect sprites built by setPowerups in bit order. run advances their animations every play
     * frame and swallows any failure there.
     */
    public Sprite[] effects = null;
    /**
     * Step of the stage-0 message sequence. 100 waits for messageDeadline before showing
     * textLines[2], 101 means that message is open, and 102 makes the effects appear at the next
     * deadline. handleEvent tests for 1 before dropping the effects, and updateKeyMask clears any
     * value above 100.
     */
    public byte messageState = -1;
    /**
     * Time at which messageState 100 or 102 moves on, or -1 when no step is waiting.
     */
    public long messageDeadline = -1L;
    /**
     * Blocked-action bits tested in keyPressed: 1 blocks action 5, 2 action 6, 4 action 3, 8
     * action 4, 0x10 action 2, 0x20 action 8 and 0x40 action 10, and 0x80 blocks switching
     * creatures. A value of 0 lets every action through.
     */
    private short keyMask = 0;
    /**
     * Actions left open when no keys are held; updateKeyMask sets keyMask to its complement in the
     * low eight bits. Example: 31 gives 224, which blocks actions 8 and 10 and switching.
     */
    public short allowedMask = 0;
    /**
     * Collectible whose message or effects are open. dismissMessage and dropPowerups confirm or
     * trigger it, and touchItems will not trigger it again while it is set.
     */
    public Collectible activeMenu = null;
    /**
     * When set and not active, keyPressed refuses moves. handleEvent recomputes active from
     * whether it covers any group-1 sprite, and a dispatched move clears the field.
     */
    public Collectible selectedPanel = null;
    /**
     * Set by resetLevelState only on stage 0, so event 27 shows textLines[1] at most once per
     * load.
     */
    private boolean oneShotMessagePending = false;
    /**
     * Next time animFrame changes. Only stage 7 sets it, in 250 ms steps; elsewhere it stays -1.
     */
    private long timerDeadline = -1L;
    /**
     * Rerolled by run from random.nextInt() % 3. Because nextInt can be negative, the value ranges
     * from -2 to 2.
     */
    public byte animFrame = 0;
    private Random random = new Random();
    /**
     * While true, run adds each frame gap under 200 ms to comboTime, measured from lastTickTime.
     * Past 1500 ms, it fires the first child of each subtype-13 collectible and clears this flag
     * when it finds one. Example: eight gaps of 190 ms add up to 1520 ms.
     */
    public boolean comboActive = false;
    public long lastTickTime;
    public long comboTime;
    public long frameStamp = -1L;
    /**
     * Set by the constructor, so other code reaches the engine built most recently.
     */
    public static GameEngine instance = null;
    public GameScreen display = null;
    /**
     * Created once by loadLevel at screen size and then reused. Its viewX and viewY are the camera
     * position, clamped to the map by loadLevel and run.
     */
    public TileMap viewport = null;
    /**
     * Menu that run and keyPressed drive in the menu phases. It is null during play, and setScreen
     * releases it before replacing it.
     */
    public MenuScreen currentScreen = null;
    /**
     * Index into languages chosen on the selection screen and mirrored in save byte 0. -1 means
     * nothing chosen yet, which routes startup to openLanguageSelect.
     */
    public int loadedLanguage = 0;
    /**
     * Language codes read from "/li" by start. Code 10 makes TextRenderer.load receive true, and
     * each code indexes languageFrames.
     */
    public byte[] languages = null;
    /**
     * Indexed by a value of languages to build the "/sub<n>.png" name in phase 2. Any exception from
     * that load is ignored and leaves no sub logo.
     */
    public byte[] languageFrames = {0, -1, 2, 1, 3, -1, -1, -1, -1, -1, -1};
    public static String[] menuLabels;
    /**
     * Filled by loadMenuLabels only when a text slot fails to load.
     */
    public static String[] levelNames;
    public static String title;
    public static String subtitle;
    /**
     * Shared text buffer that Oscillator.loadTextSlot fills. setScreen sets it to null before
     * loading a stage's slot, and showResults replaces it with wrapped lines.
     */
    public static String[] textLines;
    public static String[] menuNames = null; // Speaker names
    /**
     * Indexed by the speaker actorId in showMessage to choose the text sprite's cell. Both arrays
     * have six entries, so actorId must be 0 to 5.
     */
    private static byte[] lineFlags = {1, 1, 1, 1, 1, 1};
    private static byte[] lineOffsets = {0, 0, 1, 2, 3, 4};
    /**
     * Loop flag for run. When it turns false, or errorCount passes its limit, the loop ends and
     * the MIDlet is destroyed.
     */
    boolean running;
    /**
     * Main state value. 0 to 3 and 100 are timed splash steps, 4 is the language picker, and 7, 8,
     * 10, 11 and 14 show menu screens. 9 is play, 12 shows the exit cutscene message, and 13
     * covers the switch from stage 0 to stage 1, which run and keyPressed both ignore.
     */
    public byte phase = 0;
    /**
     * Stage being played. loadLevel opens the map "/m" + stage, and setScreen uses it as an index
     * into stageTextSlots.
     */
    public byte stage = -1;
    /**
     * Set by direct stage selection in setScreen. While it is set, a win does not raise save byte
     * 4, and setScreen 100 returns to the main menu instead of moving to the next stage.
     */
    private boolean levelLocked = false;
    /**
     * Selects the win rule that run checks, 0 to 5. Value 5 also starts the ammo countdown in
     * loadLevel.
     */
    public byte playerState = -1;
    /**
     * Counted down once a second in play while playerState is 5; at 0 the level ends as a loss.
     * saveCheckpoint does not store -1.
     */
    public short ammo = -1;
    private long ammoTimer = -1L;
    /**
     * Compared in loadLevel and triggerEntityTouch (4) and in handleEvent (7). After a win, its
     * value plus one becomes save byte 4.
     */
    public byte mapLevel = -1;
    public boolean canScroll = false;
    /**
     * True when the level ended in a win. It decides between scoring with medals and the plain
     * result screen.
     */
    public boolean showingResult = false;
    /**
     * Set when an armored type-8 sprite reports event 8 under playerState 2; run then ends the
     * level as a loss.
     */
    private boolean requeue = false;
    /**
     * Win signal for playerState 3 and 5. It is set outside the code shown here.
     */
    public boolean wonFlag = false;
    /**
     * While set and the party exists, run ends the level as a loss instead of checking the win
     * rule.
     */
    public boolean sceneBusy = false;
    /**
     * When true during play, run skips frame logic unless a screen is open, and keyPressed sends
     * no moves. dismissMessage clears it in phase 9.
     */
    public boolean inMenu = false;
    public static boolean paused = false;
    /**
     * Chooses the ending text in showResults and the branch in keyPressed's choice handling. It is
     * set when a mode-5 creature falls, when the last group-1 sprite leaves in mapLevel 7, or when
     * the choice is taken with action 0.
     */
    public boolean hasWon = false;
    /**
     * Sprite groups 0 to 6 as loadLevel sorts them. collectSprites scans only groups 0 to 3. run
     * updates groups 0, 4 and 6 according to entityFlags and updates group 5 in full.
     */
    public Sprite[][] entities = new Sprite[7][];
    /**
     * Per-sprite update flag set by rebuildSpatialIndex: 1 near the view, -1 in the wider zone and
     * 0 outside. run updates groups 4 and 6 only where the flag is 1.
     */
    public byte[][] entityFlags = new byte[7][];
    /**
     * Live length of each group; slots at or above the count are empty. addEntity doubles a
     * group's arrays when the count reaches their length.
     */
    public short[] entityCounts = new short[entities.length];
    /**
     * Index in group 2 of the controlled creature. Many methods read entities[2][selectedIndex],
     * so group 2 must not be empty during play.
     */
    public int selectedIndex = 0;
    /**
     * Wrapped lines of the open message, or null when none is open. keyPressed uses this to choose
     * between turning pages and the normal action.
     */
    public String[] messageLines;
    public Sprite textSprite;
    private Sprite overlaySprite;
    /**
     * Deadline shared by the splash steps at startup and, in play, the automatic page turn of a
     * timed message; -1 when off.
     */
    private long phaseDeadline = -1L;
    /**
     * Set to 1 by showMessage. run turns pages on a timer only while it is below 100.
     */
    private byte messageProgress = -1;
    /**
     * Lines per dialog page, computed once at startup as 58 / rowSpacing.
     */
    public byte linesPerPage;
    /**
     * Number of pages in messageLines. pageIndex counts from 0, and reaching pageCount dismisses
     * the message.
     */
    private byte pageCount;
    public byte pageIndex;
    public boolean suppressInput; // Swallow all input momentarily
    /**
     * Set when a type-28 sprite that is not in its special state reports event 8. From then until
     * the next level load, keyPressed and keyReleased ignore play input.
     */
    private boolean monsterFlag;
    /**
     * Asks run to move the camera toward focusEntity. run clears it once the view stops moving,
     * and while it is set a focus entity that is not a creature is not updated.
     */
    private boolean cameraDirty;
    /**
     * Entity the camera follows. When it is not a type-0 creature, run updates only this entity
     * and the rest of the level stands still.
     */
    public Sprite focusEntity;
    /**
     * Set by loadLevel. Startup phases 3 and 100 wait until it is not null.
     */
    public Sprite loaded;
    private Sprite cursorSprite;
    public static Image[] softKeyImages;
    public Image titleImage;
    public Image helpOverlay;
    public Image cutsceneImage;
    /**
     * Count of type-17 pickups. loadLevel sets it to 1 when a type-0 sprite loads on a stage above
     * 0, and checkpoints save and restore it.
     */
    public byte coinsCollected;
    public byte gemsCollected;
    /**
     * Type-10 sprites left in group 0. touchItems recounts it after each pickup, and reaching 0
     * wins under playerState 4.
     */
    private byte targetCount;
    /**
     * False only after a fresh stage-0 load, which starts the message sequence; true after every
     * other load.
     */
    public boolean mapReady;
    /**
     * Type-21 collectibles with subtype 4, or subtype 3 with a linkId, waiting to fire. keyPressed
     * fires them on a matching action and removes each one it fires; handleEvent fires a subtype-4
     * one when a matching type-8 sprite reports event 8.
     */
    private Vector pendingDialogs;
    /**
     * Unowned, unfinished subtype-9 collectible. After a win it runs the exit cutscene in phase 12
     * and is then set to null.
     */
    public Collectible exitTrigger;
    /**
     * The party not in play. In mapLevel 4, mode-5 creatures are held here, and swapPlayerGroup
     * exchanges them with group 2.
     */
    public Vector savedEntities;
    /**
     * Tells which party is active. saveCheckpoint stores it, and a checkpoint load swaps the
     * parties again when it was set.
     */
    private boolean altPartyActive;
    private Sprite barSprite;
    private Sprite pathSprite;
    public Sprite shadowSprite;
    /**
     * Set once a choice or combo trigger has fired. While it is set, keyPressed ignores action 1
     * in play.
     */
    public boolean victoryFlag;
    /**
     * While set, play waits for a choice: only actions 0 and 1 are accepted, and run skips the
     * level-end check.
     */
    public boolean lockedFlag;
    private static long vibrateUntil; // Timestamp until which vibration is suppressed
    public static long currentTime = -1L; // Cached System.currentTimeMillis() for this frame
    int errorCount; // Errors caught in the main loop; the app exits past 1024
    /**
     * Countdown that handleHit event 3 starts at 20. run lowers repeatCount by one every 50 or 100
     * ms, alternating with parity, until it reaches -1.
     */
    private long repeatDeadline = -1L;
    public byte repeatCount = -1;
    /**
     * Groups that collectSprites scans for each type filter. -1 scans groups 0, 1, 3 and 2; type 0
     * scans only group 2, type 8 group 1, type 28 group 3, and any other type group 0.
     */
    private byte[] groupOrderAll = {0, 1, 3, 2};
    private byte[] groupOrderType0 = {2};
    private byte[] groupOrderType8 = {1};
    private byte[] groupOrderType28 = {3};
    private byte[] groupOrderOther = {0};
    private Sprite[][] spriteBuffers = new Sprite[20][10]; // Reusable result buffers
    public Sprite[] spriteBuffer = spriteBuffers[0]; // Last result from sprite collection
    private int bufferIndex = 0; // Index of the current active buffer
    /**
     * Order in which canSpawnAt scans groups for sprites that block a shot.
     */
    private byte[] pickOrder = {2, 1, 3, 0};
    /**
     * Creatures attached to the current ladder, built by beginChain or taken from the ladder by
     * resumeChain.
     */
    private Vector linkedChain = null;
    /**
     * Checkpoint table sized by a fresh loadLevel to the number of saveable sprites. saveState
     * fills the entries, and isSaved matches a sprite's uid against entry [0].
     */
    public short[][] pendingSlots = null;
    /**
     * True from saveCheckpoint until a win or a forced restart. setScreen 18 reloads from the
     * checkpoint only while it is set.
     */
    private boolean stateSaved = false;
    /**
     * Values copied by saveCheckpoint and put back by a checkpoint load.
     */
    private short savedKeyMask = 0;
    private short savedAmmo = -1;
    private byte savedCoins = 0;
    private byte savedGems = 0;
    private boolean savedAltPartyActive = false;
    /**
     * Groups offered checkpoint slots, in this order, before the stored party.
     */
    private byte[] scanOrder = {0, 1, 2, 3};
    /**
     * Movement history of 25 entries with the newest at index 0. Each entry holds a kind (-100
     * means empty), a facing flag, up to three uids of creatures that have used it, and x and y.
     */
    public byte[] historyKinds = new byte[25];
    private boolean[] historyFlags = new boolean[historyKinds.length];
    private short[][] historyIds = new short[historyKinds.length][3];
    public short[][] historyPositions = new short[historyKinds.length][2];
    /**
     * Per-level counters raised by incrementCounter. Counters 0 and 2 feed coinBonus, 3 feeds
     * timeBonus and the rules for playerState 0 and 1, 1 must be 0 for a rating, and 4 above 0
     * ends the level.
     */
    public byte[] counters = new byte[5];
    /**
     * Counters of the level before stage 1, kept by resetLevelState and added back by updateScore
     * while stage is 1.
     */
    private byte[] pendingCounters = new byte[5];
    /**
     * Party creatures that fell this level. updateScore counts their whole maxHealth as lost.
     */
    private Creature[] fallenCreatures = null;
    /**
     * Score parts of the current level. updateScore adds them to totalScore.
     */
    public long timeBonus;
    public long coinBonus;
    private long enemyBonus;
    public long distanceBonus;
    /**
     * rating comes from the counter ratio in updateScore, 1 to 3. stars come from the health lost,
     * 1 to 3.
     */
    public byte rating;
    public byte stars;
    private long pendingTimeBonus;
    private long pendingCoinBonus;
    private long pendingEnemyBonus;
    private long pendingDistanceBonus;
    private byte pendingRating;
    /**
     * Medal counts raised by both ratings in updateScore and cleared by restoreLevel.
     */
    public byte goldCount;
    public byte silverCount;
    public byte bronzeCount;
    /**
     * Running total of the run, stored in record 3 after each scoring.
     */
    public long totalScore;
    /**
     * Total before the last updateScore. A retry restores it, so a failed attempt adds nothing.
     */
    private long previousScore;
    /**
     * Five scores, highest first. They are read from record 2 on first use, and restoreLevel
     * clears the cache.
     */
    public long[] highScores = null;
    /**
     * Rank set by the last recordScore, or -1.
     */
    public int highScoreRank = -1;
    /**
     * Type-8 and type-28 sprites found by rebuildSpatialIndex. run updates these instead of the
     * full groups.
     */
    private Vector nearbyHeroes = new Vector();
    private Vector nearbyPlayers = new Vector();
    private int[] recentKeys = new int[10]; // Recent keystrokes for cheat code detection
    public static byte vibrateMode = -1; // 1 disables vibration unless forced
    private static final int[][] cheatCode = { // Key sequences that toggle secret flags
        {55, 56, 53, 51, 50}
    };
    /**
     * Toggled when the matching cheatCode row is typed during play. cheatFlags[0] makes the next
     * frame end the level as a win.
     */
    private static boolean[] cheatFlags = {false};

    /**
     * Creates the game engine with the given display.
     * @param display the GameScreen canvas
     */
    public GameEngine(GameScreen display) {
        // Setting instance and handing the engine to the display and to Sprite lets them call back
        // before start runs.
        instance = this;
        this.display = display;
        display.setEngine(this);
        Sprite.setGame(this);
    }

    /**
     * Second-stage initialization called after the engine is created.
     */
    public final void start() {
        // Reads "/li": one count byte, then that many bytes of languages. Any failure is ignored,
        // leaving languages null or partly filled.
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/li"));
            byte count = in.readByte();
            languages = new byte[count];
            for (int i = 0; i < languages.length; i++) {
                languages[i] = in.readByte();
            }
            in.close();
        } catch (Exception ex) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        // The loop thread starts before the settings are read. It does nothing in phase 0 until
        // advancePhase sets phaseDeadline.
        running = true;
        new Thread(this).start();
        // freshInstall is true only when no record store named "RAW" exists. In that case the
        // settings record is written with byte 0 at -1, meaning no language is chosen, and the
        // default high score list is created.
        String[] stores = RecordStore.listRecordStores();
        boolean freshInstall = true;
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals("RAW")) {
                    freshInstall = false;
                    break;
                }
            }
        }
        if (freshInstall) {
            /* Create the default settings record */
            byte[] data = new byte[6];
            data[0] = -1;
            data[1] = 0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            data[5] = 0;
            Oscillator.writeRecord(1, data);
            loadHighScores();
        }
        // Byte 2 is reset to 0 on every start. Rewriting byte 1 with its own value leaves it
        // unchanged, or stores -1 when the record is too short to hold it.
        writeSaveByte((byte) 2, (byte) 0);
        writeSaveByte((byte) 1, (byte) readSaveByte((byte) 1));
        // When loadedLanguage is -1, languages is not indexed and the labels wait for the language
        // picker.
        loadedLanguage = readSaveByte((byte) 0);
        TextRenderer.load(loadedLanguage != -1 && languages[loadedLanguage] == 10);
        // rowSpacing is the font height plus 2 pixels, and linesPerPage below depends on it.
        MenuScreen.rowSpacing = (MenuScreen.lineHeight = TextRenderer.getLineHeight(titleFont)) + 2;
        if (loadedLanguage != -1) {
            loadMenuLabels();
        }
        GameScreen.refresh();
        new StartupThread(this).start();
        // advancePhase shows the first splash image and moves to phase 1 with a 3300 ms deadline.
        advancePhase();
        // Example: a 12-pixel font gives rowSpacing 14, and 58 / 14 gives 4 lines per page.
        linesPerPage = (byte) (58 / MenuScreen.rowSpacing);
    }

    /**
     * Loads the title image and "/c1.png".."/c4.png" only once. A failure stops the loop and is
     * swallowed, leaving the later softKeyImages entries null.
     */
    public final void loadImages() {
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/mt.png");
            }
            if (softKeyImages == null) {
                softKeyImages = new Image[4];
                for (int i = 0; i < softKeyImages.length; i++) {
                    softKeyImages[i] = Image.createImage("/c" + (i + 1) + ".png");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances the startup phase through the splash images and then to the menus.
     */
    public final void advancePhase() {
        try {
            // Each splash step fades out the previous image, loads the next one and sets a 3300 ms
            // deadline, after which run calls this method again. Phases 0, 1 and 2 lead one into
            // the next and end in phase 3.
            switch (phase) {
            case 0:
                display.logo = Image.createImage("/d.png");
                phaseDeadline = System.currentTimeMillis() + 3300L;
                phase = 1;
                display.fade(true);
                break;
            case 1:
                display.fade(false);
                display.logo = Image.createImage("/p.png");
                phaseDeadline = System.currentTimeMillis() + 3300L;
                phase = 2;
                display.fade(true);
                break;
            case 2:
                display.fade(false);
                int logoIndex = 0;
                if (loadedLanguage != -1) {
                    // languageFrames maps the saved language code to the number used in the sub
                    // logo file name.
                    logoIndex = languageFrames[languages[loadedLanguage]];
                    try {
                        display.subLogo = Image.createImage("/sub" + logoIndex + ".png");
                    } catch (Exception ex) {}
                }
                display.logo = Image.createImage("/s.png");
                phaseDeadline = System.currentTimeMillis() + 3300L;
                phase = 3;
                display.fade(true);
                break;
            case 3:
                display.fade(false);
                loadImages();
                display.logo = null;
                display.subLogo = null;
                phaseDeadline = -1L;
                // Sleeps in 100 ms steps until loaded is set. When run makes this call, the whole
                // game loop waits here.
                while (loaded == null) {
                    try {
                        Thread.sleep(100L);
                        continue;
                    } catch (Exception ex) {}
                }
                // With no saved loadedLanguage, the selection screen opens in phase 4; otherwise menu
                // type 0 opens in phase 7.
                if (loadedLanguage == -1) {
                    currentScreen = new MenuScreen((byte) 0);
                    currentScreen.openLanguageSelect();
                    phase = 4;
                    currentScreen.resetLayout();
                } else {
                    currentScreen = new MenuScreen((byte) 0);
                    phase = 7;
                }
                break;
            case 4:
                currentScreen = new MenuScreen((byte) 0);
                phase = 7;
                break;
            // Phase 100 ends the splash without loading the images and also refreshes the display;
            // otherwise it works like phase 3.
            case 100:
                display.fade(false);
                display.logo = null;
                display.subLogo = null;
                phaseDeadline = -1L;
                while (loaded == null) {
                    try {
                        Thread.sleep(100L);
                        continue;
                    } catch (Exception ex) {}
                }
                if (loadedLanguage == -1) {
                    currentScreen = new MenuScreen((byte) 0);
                    currentScreen.openLanguageSelect();
                    phase = 4;
                    currentScreen.resetLayout();
                } else {
                    currentScreen = new MenuScreen((byte) 0);
                    phase = 7;
                }
                GameScreen.refresh();
                break;
            default:
                break;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Resets the run state, either continuing from the saved stage and score or starting fresh.
     *
     * @param resume if true, continue from the saved stage and score
     */
    private void restoreLevel(boolean resume) {
        // Starting a run clears the medals, the total and the high score cache, and the list is
        // read again on the next recordScore.
        this.highScores = null;
        this.bronzeCount = 0;
        this.silverCount = 0;
        this.goldCount = 0;
        this.totalScore = 0L;
        if (resume) {
            // A resumed run starts at the stage after save byte 4. Example: byte 4 holding 3 gives
            // stage 4, and a missing byte (-1) gives stage 0.
            this.stage = (byte) (GameEngine.readSaveByte((byte) 4) + 1);
            byte[] data = Oscillator.readRecord(3);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Record 3 holds the running total as one big-endian long. A record too short to
                // read leaves totalScore at 0, and the exception is swallowed.
                this.totalScore = dis.readLong();
            } catch (Exception e) {
            } finally {
                try {
                    dis.close();
                } catch (Exception ex) {}
            }
        } else {
            this.stage = 0;
            this.writeSaveByte((byte) 4, (byte) 0);
            // A new game zeroes save byte 4 and the stored total, written as eight zero bytes for
            // one long.
            Oscillator.writeRecord(3, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }
        this.highScoreRank = -1;
        GameEngine.clearCheatFlags();
        this.levelLocked = false;
    }

    /**
     * Loads a level: reads its map and sprites, sorts them into groups and sets up the view.
     *
     * @param fromCheckpoint if true, keep only the sprites stored by the last checkpoint
     * @return always true
     */
    private boolean loadLevel(boolean fromCheckpoint) {
        // The order matters: resetLevelState must run before any sprite is added, because it
        // disposes the old groups and allocates fresh ten-slot arrays.
        Player.hitCount = 0;
        this.display.logo = null;
        this.cutsceneImage = null;
        this.helpOverlay = null;
        // The stage map stream holds the tile data first, read by viewport.load, and the sprite
        // list after it.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(
                "/m" + this.stage));
        int needsPathSprite = 0;
        if (this.viewport == null) {
            this.viewport = new TileMap((short) GameScreen.width, (short) GameScreen.height);
        }
        this.resetLevelState();
        this.loaded = new Sprite(12);
        this.viewport.load(dis);
        TileMap.setViewport(GameScreen.width, GameScreen.height);
        // Counts sprites of the saveable types, the same list isSaved matches, to size
        // pendingSlots on a fresh load.
        int slotCount = 0;
        Vector linkedTriggers = new Vector();
        this.selectedIndex = 0;
        this.targetCount = 0;
        try {
            short numSprites;
            // Sprite.read receives the array filled so far. Each sprite's uid is its index in the
            // file, which is the value checkpoints match on.
            Sprite[] sprites = new Sprite[numSprites = dis.readShort()];
            for (int i = 0; i < numSprites; ++i) {
                Sprite sprite;
                if ((sprite = Sprite.read(dis, sprites)) != null) {
                    sprite.uid = (short) i;
                    if (!fromCheckpoint) {
                        switch (sprite.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 8:
                            case 10:
                            case 14:
                            case 15:
                            case 17:
                            case 21:
                            case 28:
                            case 44:
                            case 45:
                                ++slotCount;
                                break;
                            default:
                                break;
                        }
                    } else if (!this.isSaved(sprite)) {
                        sprite.dispose();
                        continue;
                    }
                    if (sprite != null) {
                        if (sprite.type == 8) {
                            this.addEntity(sprite, (byte) 1);
                        } else if (sprite.type == 0) {
                            if (this.stage > 0) {
                                this.coinsCollected = 1;
                            }
                            // In mapLevel 4, mode-5 creatures form the alternate party
                            // instead of joining entities[2].
                            if (this.mapLevel == 4 && ((Creature) sprite).mode == 5) {
                                if (this.savedEntities == null) {
                                    this.savedEntities = new Vector();
                                }
                                this.savedEntities.addElement(sprite);
                            } else {
                                this.addEntity(sprite, (byte) 2);
                            }
                        } else if (sprite.type == 28) {
                            this.addEntity(sprite, (byte) 3);
                        } else if (sprite.type != 23 && (sprite.type != 3 && sprite.type != 30 || sprite.cellX % 2 != 0)) {
                            if (sprite.type != 2 && sprite.type != 44 && sprite.type != 21 && sprite.type != 1 && sprite.type != 26 && sprite.type != 20
                                    && sprite.type != 14 && sprite.type != 10 && sprite.type != 15 && sprite.type != 17 && sprite.type != 45) {
                                this.addEntity(sprite, (byte) 6);
                            } else {
                                this.addEntity(sprite, (byte) 0);
                            }
                        } else {
                            this.addEntity(sprite, (byte) 4);
                        }
                        // Type-21 collectibles are sorted further. A nonzero amount asks for the
                        // path helper sprite. An unowned, unfinished subtype 9 becomes the exit
                        // trigger. Unowned linked ones fire once loading ends. Subtype 4, or
                        // subtype 3 with a linkId, waits in pendingDialogs.
                        if (sprite.type == 21) {
                            Collectible collectible = (Collectible) sprite;
                            if (collectible.amount != 0) {
                                needsPathSprite = 1;
                            }
                            if (collectible.subtype == 9 && collectible.owner == null && !collectible.done) {
                                this.exitTrigger = collectible;
                            } else if (collectible.linked && collectible.owner == null) {
                                linkedTriggers.addElement(sprite);
                            } else if (collectible.subtype == 4 || (collectible.subtype == 3 || collectible.subtype == 4) && collectible.linkId != -1) {
                                if (this.pendingDialogs == null) {
                                    this.pendingDialogs = new Vector();
                                }
                                this.pendingDialogs.addElement(sprite);
                            }
                        }
                        sprites[i] = sprite;
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {}
        // Counts the type-10 sprites in group 0 as the target count for playerState 4.
        for (int i = 0; i < this.entityCounts[0]; ++i) {
            if (this.entities[0][i].type == 10) {
                ++this.targetCount;
            }
        }
        // A checkpoint load keeps the contents of pendingSlots, so the entries matched above stay
        // valid for the next save.
        if (!fromCheckpoint) {
            this.pendingSlots = new short[slotCount][];
            for (int i = 0; i < slotCount; ++i) {
                this.pendingSlots[i] = null;
            }
        }
        // assignSlotIds needs group 2 to be filled, so it runs after the sprite loop.
        this.assignSlotIds();
        this.overlaySprite = new Sprite(29);
        this.barSprite = new Shot(null, (short) 0, (short) 0, (byte) 0, (short) 0, (byte) 0);
        this.cursorSprite = new Sprite(23);
        if (needsPathSprite != 0) {
            this.pathSprite = new Sprite(25);
        }
        Sprite.clearSprites();
        // Stage 7 starts changing animFrame every 250 ms; all other stages stop it.
        if (this.stage == 7) {
            this.timerDeadline = System.currentTimeMillis() + 250L;
            this.animFrame = 0;
        } else {
            this.timerDeadline = -1L;
            this.animFrame = 0;
        }
        /* Center the view on the selected player, clamped to the map */
        TileMap map = this.viewport;
        // Example: a creature at x 500 with centerX 88, on a map 400 px wide with a view 176 px
        // wide, gives 412. That is above 224, so viewX becomes 224. The upper clamp runs first, so
        // a map narrower than the view ends at 0.
        int viewX = this.entities[2][this.selectedIndex].posX - GameScreen.centerX;
        int viewY = this.entities[2][this.selectedIndex].posY - GameScreen.centerY;
        map.viewX = (short) (viewX > map.widthPx - map.viewW ? map.widthPx - map.viewW : viewX);
        map.viewY = (short) (viewY > map.heightPx - map.viewH ? map.heightPx - map.viewH : viewY);
        if (map.viewX < 0) {
            map.viewX = 0;
        }
        if (map.viewY < 0) {
            map.viewY = 0;
        }
        this.viewport.updateViewport();
        // A fresh stage 0 opens with the message sequence: input is suppressed, every action is
        // blocked (allowedMask 0 gives keyMask 255), and state 100 fires one second later.
        if (this.stage == 0 && !fromCheckpoint) {
            this.suppressInput = true;
            this.messageState = 100;
            this.messageDeadline = currentTime + 1000L;
            this.allowedMask = 0;
            this.updateKeyMask();
            this.mapReady = false;
        } else {
            // Loading stage 1 while messageState is above 100 opens actions with mask 31, so
            // keyMask becomes 224 unless keys are held.
            if (this.stage == 1 && this.messageState > 100) {
                this.allowedMask = 31;
            }
            this.messageState = -1;
            this.messageDeadline = -1L;
            this.updateKeyMask();
            this.mapReady = true;
        }
        // Checkpoint values overwrite the defaults set above. If the alternate party was active at
        // the save, it is swapped in again.
        if (fromCheckpoint) {
            this.allowedMask = this.savedKeyMask;
            this.updateKeyMask();
            this.ammo = this.savedAmmo;
            this.coinsCollected = this.savedCoins;
            this.gemsCollected = this.savedGems;
            if (this.savedAltPartyActive) {
                this.swapPlayerGroup();
            }
        }
        this.fallenCreatures = null;
        this.focusEntity = this.entities[2][this.selectedIndex];
        // Unowned linked collectibles fire once with the selected creature, after the groups and
        // the focus are ready.
        if (linkedTriggers.size() > 0) {
            for (int i = 0; i < linkedTriggers.size(); ++i) {
                ((Collectible) linkedTriggers.elementAt(i)).trigger(this.entities[2][this.selectedIndex]);
            }
        }
        if (this.playerState == 5) {
            this.ammoTimer = currentTime + 1000L;
        }
        // rebuildSpatialIndex marks the sprites around the new view. currentTime is refreshed so
        // that no timer counts the time spent loading.
        this.rebuildSpatialIndex();
        currentTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Swaps the active player group with the stored one.
     */
    public final void swapPlayerGroup() {
        // Does nothing without a stored party. The current group-2 creatures go into a new Vector
        // that replaces savedEntities, and the stored ones fill group 2.
        if (this.savedEntities != null && this.savedEntities.size() != 0) {
            // altPartyActive records which party is active, so that saveCheckpoint and a reload can
            // restore it.
            this.altPartyActive = !this.altPartyActive;
            Vector vector = new Vector();
            for (int i = 0; i < this.entityCounts[2]; ++i) {
                vector.addElement(this.entities[2][i]);
            }
            // clearPlayers empties the slots without disposing the creatures, which live on in
            // vector. The history is reset because its uids refer to the old party.
            this.clearPlayers((byte) 2);
            this.resetHistory();
            for (int i = 0; i < this.savedEntities.size(); ++i) {
                this.addEntity((Sprite) this.savedEntities.elementAt(i), (byte) 2);
            }
            this.savedEntities.removeAllElements();
            this.savedEntities = null;
            this.savedEntities = vector;
            this.selectedIndex = 0;
            this.setFocus(this.entities[2][this.selectedIndex]);
            this.assignSlotIds();
        }
    }

    /**
     * Releases all entities, helper sprites and map images.
     *
     * @param persistent if true, also releases unused sprite sets
     */
    private void clearEntities(boolean persistent) {
        // Disposes every sprite in all seven groups and sets each group to null. resetLevelState
        // must allocate new arrays before addEntity is called again.
        this.nearbyHeroes.removeAllElements();
        this.nearbyPlayers.removeAllElements();
        for (int i = 0; i < this.entities.length; ++i) {
            for (int j = 0; j < this.entityCounts[i]; ++j) {
                this.entities[i][j].dispose();
                this.entities[i][j] = null;
            }
            this.entities[i] = null;
            this.entityCounts[i] = 0;
        }
        this.viewport.releaseImages();
        if (this.overlaySprite != null) {
            this.overlaySprite.dispose();
            this.overlaySprite = null;
        }
        if (this.barSprite != null) {
            this.barSprite.dispose();
            this.barSprite = null;
        }
        if (this.pathSprite != null) {
            this.pathSprite.dispose();
            this.pathSprite = null;
        }
        if (this.shadowSprite != null) {
            this.shadowSprite.dispose();
            this.shadowSprite = null;
        }
        if (this.cursorSprite != null) {
            this.cursorSprite.dispose();
            this.cursorSprite = null;
        }
        // The helper sprites held in Creature's static fields are disposed and cleared as well.
        if (Creature.marker != null) {
            Creature.marker.dispose();
            Creature.marker = null;
        }
        if (Creature.spare != null) {
            Creature.spare.dispose();
            Creature.spare = null;
        }
        if (Creature.effectSprite != null) {
            Creature.effectSprite.dispose();
            Creature.effectSprite = null;
        }
        if (persistent) {
            SpriteSet.releaseUnused();
        }
    }

    /**
     * Resets per-level state to defaults, called at the start of each level load.
     */
    private void resetLevelState() {
        this.clearEntities(false);
        for (int i = 0; i < this.entities.length; ++i) {
            this.entities[i] = new Sprite[10];
            this.entityFlags[i] = new byte[10];
            this.entityCounts[i] = 0;
        }
        this.resetHistory();
        // On the way from stage 0 to stage 1, the stage-0 bonuses and counters are copied into the
        // pending fields, so updateScore at stage 1 can add them back after they are zeroed below.
        if (this.stage == 1) {
            this.pendingTimeBonus = this.timeBonus;
            this.pendingCoinBonus = this.coinBonus;
            this.pendingEnemyBonus = this.enemyBonus;
            this.pendingDistanceBonus = this.distanceBonus;
            this.pendingRating = this.rating;
            for (int i = 0; i < this.counters.length; ++i) {
                this.pendingCounters[i] = this.counters[i];
            }
        }
        for (int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = 0;
        }
        this.repeatDeadline = -1L;
        this.repeatCount = 0;
        this.timeBonus = 0L;
        this.coinBonus = 0L;
        this.enemyBonus = 0L;
        this.distanceBonus = 0L;
        this.rating = 0;
        this.messageLines = null;
        this.messageProgress = -1;
        this.phaseDeadline = -1L;
        // Only stage 0 shows the one-shot message on event 27.
        this.oneShotMessagePending = this.stage == 0;
        // keyMask 0 together with allowedMask 255 allows every action until the level sets its own
        // masks.
        this.keyMask = 0;
        this.allowedMask = 255;
        this.powerups = 0;
        this.effects = null;
        this.requeue = false;
        this.showingResult = false;
        this.wonFlag = false;
        this.monsterFlag = false;
        this.pendingDialogs = null;
        this.exitTrigger = null;
        this.sceneBusy = false;
        this.savedEntities = null;
        this.altPartyActive = false;
        this.ammoTimer = -1L;
        this.hasWon = false;
        this.selectedIndex = 0;
        this.victoryFlag = false;
        this.lockedFlag = false;
        this.coinsCollected = 0;
        this.gemsCollected = 0;
    }

    /**
     * Main game loop running on its own thread.
     */
    public final void run() {
        // Each pass is one frame. It caches currentTime, runs the logic for the phase, refreshes
        // the display in phases above 3, and sleeps so that a frame lasts at least 53 ms.
        while (this.running) {
            try {
                long previousTime = currentTime;
                currentTime = System.currentTimeMillis();
                // A gap of more than 3000 ms between frames during play calls display.hideNotify.
                if (!GameEngine.paused && this.phase == 9 && previousTime != -1L && currentTime - previousTime > 3000L) {
                    this.display.hideNotify();
                }
                // Frame logic runs when a menu screen is open, or during play when neither inMenu
                // nor paused is set.
                if (this.currentScreen != null || !this.inMenu && !GameEngine.paused) {
                    switch (this.phase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 100:
                        // Splash phases move on through advancePhase once the deadline set by the
                        // previous step has passed.
                        if (this.phaseDeadline != -1L && this.phaseDeadline < currentTime) {
                            this.advancePhase();
                        }
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 14:
                        if (this.currentScreen != null) {
                            this.currentScreen.update();
                        }
                        break;
                    case 9: {
                        if (this.comboActive) {
                            long duration;
                            if ((duration = currentTime - this.lastTickTime) < 200L) {
                                this.comboTime += duration;
                            }
                            this.lastTickTime = currentTime;
                            if (this.comboTime > 1500L) {
                                for (int i = 0; i < this.entityCounts[0]; ++i) {
                                    if (this.entities[0][i].type == 21 && ((Collectible) this.entities[0][i]).subtype == 13
                                            && ((Collectible) this.entities[0][i]).items != null) {
                                        Collectible next = (Collectible) ((Collectible) this.entities[0][i]).items.elementAt(0);
                                        next.trigger(this.entities[2][this.selectedIndex]);
                                        this.victoryFlag = true;
                                        this.comboActive = false;
                                    }
                                }
                            }
                        }
                        // One second after a fresh stage-0 load, textLines[2] opens as a blocking
                        // message from speaker 1 and messageState becomes 101. A one-character
                        // text is dismissed at once, so the sequence still moves on.
                        if (this.messageState == 100 && currentTime > this.messageDeadline) {
                            this.messageDeadline = -1L;
                            this.messageState = 101;
                            this.showMessage(textLines[2], (byte) 1, (byte) 1, true, false);
                            if (textLines[2].length() == 1) {
                                this.dismissMessage(false);
                            }
                        }
                        if (this.timerDeadline != -1L && this.timerDeadline < currentTime) {
                            this.timerDeadline = currentTime + 250L;
                            this.animFrame = (byte) (this.random.nextInt() % 3);
                        }
                        // One second after that message closes, the effects for mask 3 (animations
                        // 0 and 1) appear and keyMask becomes 252, which leaves only actions 5 and
                        // 6 open.
                        if (this.messageState == 102 && this.messageDeadline != -1L && currentTime > this.messageDeadline) {
                            this.messageDeadline = -1L;
                            this.setPowerups(3);
                            this.keyMask = 252;
                        }
                        // With a creature in focus, the level updates only while the selected
                        // creature is inside the viewport. Otherwise this frame skips all sprite
                        // updates.
                        if (this.focusEntity.type == 0) {
                            if (this.selectedIndex != -1 && this.viewport.collidesWith(this.entities[2][this.selectedIndex])) {
                                // Under playerState 5, ammo drops by one each second. At 0 the
                                // timer stops, and the level-end check below ends the level.
                                if (this.playerState == 5 && this.ammoTimer != -1L && this.ammoTimer < currentTime) {
                                    this.ammoTimer = currentTime + 1000L;
                                    if (this.ammo > 0) {
                                        --this.ammo;
                                    } else {
                                        this.ammoTimer = -1L;
                                    }
                                }
                                // Non-stunned heroes start each frame with enabled false, so only
                                // what this frame's updates set remains.
                                for (int i = 0; i < this.nearbyHeroes.size(); ++i) {
                                    Hero hero = (Hero) this.nearbyHeroes.elementAt(i);
                                    if (!hero.stunned) {
                                        hero.enabled = false;
                                    }
                                }
                                // The selected creature updates first, then the rest of the party.
                                Creature active;
                                (active = (Creature) this.entities[2][this.selectedIndex]).update();
                                for (int i = 0; i < this.entityCounts[2]; ++i) {
                                    if ((Creature) this.entities[2][i] != active) {
                                        this.entities[2][i].update();
                                    }
                                }
                                // Group-0 sprites update when they are near the view (flag 1) or
                                // when alwaysUpdate says so. Groups 4 and 6 update only near the
                                // view, and the heroes in nearbyHeroes always update.
                                for (int i = 0; i < this.entityCounts[0]; ++i) {
                                    Sprite sprite = this.entities[0][i];
                                    if (this.entityFlags[0][i] == 1 || sprite.alwaysUpdate()) {
                                        this.entities[0][i].update();
                                    }
                                }
                                for (int i = 0; i < this.entityCounts[4]; ++i) {
                                    if (this.entityFlags[4][i] == 1) {
                                        this.entities[4][i].update();
                                    }
                                }
                                for (int i = 0; i < this.entityCounts[6]; ++i) {
                                    if (this.entityFlags[6][i] == 1) {
                                        this.entities[6][i].update();
                                    }
                                }
                                for (int i = 0; i < this.nearbyHeroes.size(); ++i) {
                                    ((Hero) this.nearbyHeroes.elementAt(i)).update();
                                }
                                boolean evenFrame = GameScreen.frameCount % 2 == 0;
                                // In stage 4, every group-3 sprite updates until Player.hitCount
                                // reaches 5; otherwise only those in nearbyPlayers update.
                                // evenFrame alternates with GameScreen.frameCount.
                                if (this.stage == 4 && Player.hitCount < 5) {
                                    for (int i = 0; i < this.entityCounts[3]; ++i) {
                                        ((Player) this.entities[3][i]).updateSafe(evenFrame);
                                    }
                                } else {
                                    for (int i = 0; i < this.nearbyPlayers.size(); ++i) {
                                        ((Player) this.nearbyPlayers.elementAt(i)).updateSafe(evenFrame);
                                    }
                                }
                                for (int i = 0; i < this.entityCounts[5]; ++i) {
                                    this.entities[5][i].update();
                                }
                                // A timed message turns a page every 4000 ms and is dismissed
                                // after its last page. The break leaves the phase-9 case, so this
                                // frame skips the camera and level-end work.
                                if (this.phaseDeadline != -1L && this.phaseDeadline < currentTime && this.messageProgress < 100) {
                                    if (++this.pageIndex < this.pageCount) {
                                        this.phaseDeadline = currentTime + 4000L;
                                        break;
                                    }
                                    this.dismissMessage(false);
                                    break;
                                }
                            }
                        } else {
                            // With a focus entity that is not a creature, only that entity
                            // updates, and only once the camera has stopped. Timed pages turn
                            // every 3000 ms here.
                            if (this.viewport.collidesWith(this.focusEntity) && !this.cameraDirty) {
                                this.focusEntity.update();
                            }
                            if (this.phaseDeadline != -1L && this.phaseDeadline < currentTime && this.messageProgress < 100) {
                                if (++this.pageIndex < this.pageCount) {
                                    this.phaseDeadline = currentTime + 3000L;
                                    break;
                                }
                                this.dismissMessage(false);
                                break;
                            }
                        }
                        // Example: from 20, the count drops to 19, and because 19 is odd the next
                        // step is 100 ms away. Steps then alternate between 50 and 100 ms until
                        // the count reaches -1.
                        if (this.repeatCount != -1 && this.repeatDeadline < currentTime) {
                            --this.repeatCount;
                            this.repeatDeadline = currentTime + (this.repeatCount % 2 == 0 ? 50L : 100L);
                        }
                        if (this.effects != null) {
                            try {
                                for (int i = 0; i < this.effects.length; ++i) {
                                    this.effects[i].advanceAnimation();
                                }
                            } catch (Exception e) {}
                        }
                        if (this.cameraDirty) {
                            /* Scroll the view towards the focused entity in steps of at most 24 */
                            int dx = 0;
                            int dy = 0;
                            int stepY = 24;
                            short focusY = this.focusEntity.posY;
                            int verticalLimit = this.viewport.viewY + (this.viewport.viewH << 1) / 3;
                            int horizontalCenter = this.viewport.viewX + (this.viewport.viewW >> 1);
                            int verticalMin = verticalLimit + 20;
                            int verticalMax = verticalLimit + 35;
                            if (focusY < verticalMin) {
                                if (verticalMin - focusY < 24) {
                                    stepY = verticalMin - focusY;
                                }
                                dy = -stepY;
                            } else if (focusY > verticalMax) {
                                if (focusY - verticalMax < 24) {
                                    stepY = focusY - verticalMax;
                                }
                                dy = stepY;
                            }
                            // A creature facing neither way pulls the view 24 px toward the
                            // center. One facing left (flag 1) is kept 32 px from the right edge
                            // and one facing right 37 px from the left edge, which leaves space on
                            // the side it faces. Other entities are kept within 3 px of the
                            // center.
                            int stepX = 24;
                            if (this.focusEntity.type == 0) {
                                Creature creature;
                                if (!(creature = (Creature) this.focusEntity).hasFlag(1) && !creature.hasFlag(2)) {
                                    if (this.focusEntity.posX < horizontalCenter) {
                                        dx = -24;
                                    } else if (this.focusEntity.posX > horizontalCenter) {
                                        dx = 24;
                                    }
                                } else {
                                    int targetX = creature.hasFlag(1) ? this.viewport.viewX + this.viewport.viewW - 32 : this.viewport.viewX + 32 + 5;
                                    if (creature.posX < targetX) {
                                        if (targetX - creature.posX < 24) {
                                            stepX = targetX - creature.posX;
                                        }
                                        dx = -stepX;
                                    } else if (creature.posX > targetX) {
                                        if (creature.posX - targetX < 24) {
                                            stepX = creature.posX - targetX;
                                        }
                                        dx = stepX;
                                    }
                                }
                            } else {
                                int horizontalMin = horizontalCenter - 3;
                                int horizontalMax = horizontalCenter + 3;
                                if (this.focusEntity.posX < horizontalMin) {
                                    if (horizontalMin - this.focusEntity.posX < 24) {
                                        stepX = horizontalMin - this.focusEntity.posX;
                                    }
                                    dx = -stepX;
                                } else if (this.focusEntity.posX > horizontalMax) {
                                    if (this.focusEntity.posX - horizontalMax < 24) {
                                        stepX = this.focusEntity.posX - horizontalMax;
                                    }
                                    dx = stepX;
                                }
                            }
                            // The camera stops when no step is needed, or when clamping keeps the
                            // view where it was, as at a map edge.
                            if (dx == 0 && dy == 0) {
                                this.cameraDirty = false;
                            } else {
                                TileMap map = this.viewport;
                                short oldX = map.viewX;
                                short oldY = map.viewY;
                                map.viewX += dx;
                                map.viewY += dy;
                                if (map.viewX > map.widthPx - map.viewW) {
                                    map.viewX = (short) (map.widthPx - map.viewW);
                                }
                                if (map.viewX < 0) {
                                    map.viewX = 0;
                                }
                                if (map.viewY > map.heightPx - map.viewH) {
                                    map.viewY = (short) (map.heightPx - map.viewH);
                                }
                                if (map.viewY < 0) {
                                    map.viewY = 0;
                                }
                                this.cameraDirty = oldX != map.viewX || oldY != map.viewY;
                            }
                        }
                        // The level-end check is skipped while input is suppressed or a choice is
                        // pending.
                        if (!this.suppressInput && !this.lockedFlag) {
                            /* Check whether the level is over */
                            boolean evaluateState;
                            if (cheatFlags[0]) {
                                cheatFlags[0] = false;
                                this.showingResult = true;
                                evaluateState = true;
                            } else if (this.counters[4] > 0 && this.messageLines == null) {
                                this.showingResult = false;
                                evaluateState = true;
                            } else if (this.entityCounts[2] != 0 && !this.sceneBusy) {
                                if (this.playerState == 5 && this.ammo <= 0) {
                                    this.showingResult = false;
                                    evaluateState = true;
                                } else {
                                    switch (this.playerState) {
                                        case 0:
                                            // Rules 0 and 1 win when there are no group-1 sprites
                                            // or when counters[3] equals their count. Rule 1 also
                                            // ends the level when counters[4] is positive, and
                                            // counts it as a win only when counters[4] is 0.
                                            if (this.entityCounts[1] != 0 && this.counters[3] != this.entityCounts[1]) {
                                                evaluateState = false;
                                                break;
                                            }
                                            this.showingResult = true;
                                            evaluateState = true;
                                            break;
                                        case 1:
                                            if (this.entityCounts[1] != 0 && this.counters[3] != this.entityCounts[1] && this.counters[4] <= 0) {
                                                evaluateState = false;
                                                break;
                                            }
                                            this.showingResult = this.counters[4] == 0;
                                            evaluateState = true;
                                            break;
                                        // Rule 2 loses after requeue is set, and wins once every
                                        // armored group-1 sprite is stuck.
                                        case 2: {
                                            if (this.requeue) {
                                                this.showingResult = false;
                                                evaluateState = true;
                                                break;
                                            }
                                            boolean allDone = true;
                                            for (int i = 0; i < this.entityCounts[1]; i++) {
                                                if (((Hero) this.entities[1][i]).armored && !((Hero) this.entities[1][i]).stuck) {
                                                    allDone = false;
                                                    break;
                                                }
                                            }
                                            if (allDone) {
                                                this.showingResult = true;
                                            }
                                            evaluateState = allDone;
                                            break;
                                        }
                                        case 3:
                                            if (this.wonFlag) {
                                                this.showingResult = true;
                                                evaluateState = true;
                                                break;
                                            }
                                            evaluateState = false;
                                            break;
                                        case 4:
                                            if (this.targetCount == 0) {
                                                this.showingResult = true;
                                                evaluateState = true;
                                                break;
                                            }
                                            evaluateState = false;
                                            break;
                                        case 5:
                                            if (this.wonFlag) {
                                                this.showingResult = this.ammo > 0;
                                                evaluateState = true;
                                                break;
                                            }
                                            evaluateState = false;
                                            break;
                                        default:
                                            evaluateState = false;
                                            break;
                                    }
                                }
                            } else {
                                this.showingResult = false;
                                evaluateState = true;
                            }
                            if (evaluateState) {
                                // Winning stage 0 loads stage 1 at once, with no progress save and
                                // no result screen. Phase 13 during the load keeps key input out.
                                if (this.stage == 0 && this.showingResult) {
                                    this.stateSaved = false;
                                    ++this.stage;
                                    this.phase = 13;
                                    this.loadLevel(false);
                                    this.phase = 9;
                                    break;
                                }
                                if (this.showingResult) {
                                    // Save byte 4 only grows. It becomes mapLevel + 1 when
                                    // that is larger than the stored value, and is never written
                                    // for a directly picked stage.
                                    int lastCleared = GameEngine.readSaveByte((byte) 4) - 1;
                                    if (!this.levelLocked && this.mapLevel > lastCleared) {
                                        this.writeSaveByte((byte) 4, (byte) (this.mapLevel + 1));
                                    }
                                    // Clearing stateSaved after a win means the next retry loads
                                    // the stage fresh instead of from this level's checkpoint.
                                    this.stateSaved = false;
                                }
                                // updateScore must run before clearEntities, because it reads the
                                // party's health from group 2.
                                if (this.showingResult) {
                                    this.updateScore();
                                }
                                this.clearEntities(true);
                                if (this.showingResult) {
                                    // With an exit trigger, the cutscene image for the next
                                    // mapLevel is loaded, phase 12 starts, and the trigger runs
                                    // between a fade out and a fade in. Dismissing its message
                                    // leads to result menu type 2.
                                    if (this.exitTrigger != null) {
                                        try {
                                            this.cutsceneImage = Image.createImage("/cs_" + (this.mapLevel + 1) + ".png");
                                        } catch (Exception ex) {}
                                        this.phase = 12;
                                        GameScreen.instance.fade(false);
                                        this.exitTrigger.trigger(null);
                                        this.exitTrigger = null;
                                        GameScreen.instance.fade(true);
                                        break;
                                    }
                                    this.currentScreen = new MenuScreen((byte) 2);
                                    this.phase = 10;
                                    break;
                                }
                                // A loss skips scoring and goes straight to result menu type 2 in
                                // phase 10.
                                this.currentScreen = new MenuScreen((byte) 2);
                                this.phase = 10;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
                if (this.phase > 3) {
                    GameScreen.refresh();
                }
                long frameTime;
                // Example: a frame that took 20 ms sleeps for 33 ms.
                if ((frameTime = System.currentTimeMillis() - currentTime) < 53L) {
                    try {
                        Thread.sleep(53L - frameTime);
                    } catch (Exception ex) {}
                }
                Thread.yield();
            } catch (Throwable ex) {
                ++this.errorCount;
                if (this.errorCount > 1024) {
                    break;
                }
            }
        }
        // When the loop ends, this thread destroys the MIDlet.
        AcenMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads a byte from the persistent settings record.
     *
     * @param index byte offset within the record
     * @return the byte value, or -1 if not found
     */
    public static int readSaveByte(byte index) {
        // -1 is returned both for a missing byte and for a stored -1, so callers treat the two
        // alike.
        byte[] data;
        if ((data = Oscillator.readRecord(1)) != null && data.length > index) {
            return data[index];
        }
        return -1;
    }

    /**
     * Writes a byte to the persistent settings record.
     *
     * @param index byte offset within the record
     * @param value the byte value to store
     */
    public final void writeSaveByte(byte index, byte value) {
        // The record is read before the byte-0 side effects run, and the new value is written over
        // that copy.
        byte[] data = Oscillator.readRecord(1);
        switch (index) {
            case 0: {
                // Writing byte 0 also switches loadedLanguage, reloads the renderer when the
                // languages == 10 test changes, and reloads the labels. value must be a valid index
                // of languages.
                boolean wasLargeTiles = this.loadedLanguage != -1 && languages[this.loadedLanguage] == 10;
                this.loadedLanguage = value;
                if ((languages[this.loadedLanguage] == 10) != wasLargeTiles) {
                    TextRenderer.load(languages[this.loadedLanguage] == 10);
                }
                this.loadMenuLabels();
                break;
            }
            default:
                break;
        }
        // A missing record is created with -1 in every byte before index. An existing shorter
        // record is grown with zero bytes. Example: no record and index 4 give {-1, -1, -1, -1,
        // value}.
        if (data == null) {
            data = new byte[index + 1];
            for (int i = 0; i < data.length - 1; ++i) {
                data[i] = -1;
            }
        } else if (data.length <= index) {
            byte[] grown = new byte[index + 1];
            for (int i = 0; i < data.length; ++i) {
                grown[i] = data[i];
            }
            data = grown;
        }
        data[index] = value;
        Oscillator.writeRecord(1, data);
    }

    /**
     * Handles key press events. Routes input to the current menu screen
     * or the in-game handler depending on the phase.
     *
     * @param keyCode the keyboard keycode
     * @param gameCode unused
     */
    public final void keyPressed(int keyCode, int gameCode) {
        // mapGameAction returns -500 for keys it does not map, and such keys reach the default
        // handling of the phase.
        int action = this.mapGameAction(keyCode);
        switch (this.phase) {
            case 4:
                // Phase 4 expects currentScreen to be set, while the other menu phases check it.
                this.currentScreen.handleKey(action);
                return;
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:
                if (this.currentScreen != null) {
                    this.currentScreen.handleKey(action);
                }
                break;
            case 9: {
                // Once a choice or combo has fired, action 1 is ignored.
                if (this.victoryFlag && action == 1) {
                    return;
                }
                // With a choice pending, action 0 has the selected creature try a jump with
                // canScroll off and sets hasWon, action 1 keeps hasWon as it is, and any other
                // action is dropped. Then the first child of a subtype-14 collectible whose
                // triggerFlags bit 2 matches hasWon fires.
                if (this.lockedFlag) {
                    if (action == 0) {
                        this.canScroll = false;
                        ((Creature) this.entities[2][this.selectedIndex]).tryJump();
                        this.canScroll = true;
                        this.hasWon = true;
                    } else if (action != 1) {
                        return;
                    }
                    this.lockedFlag = false;
                    this.victoryFlag = true;
                    for (int i = 0; i < this.entityCounts[0]; ++i) {
                        Collectible choiceTrigger;
                        if (this.entities[0][i].type == 21 && ((Collectible) this.entities[0][i]).subtype == 14
                                && (choiceTrigger = (Collectible) this.entities[0][i]).items != null) {
                            for (int j = 0; j < choiceTrigger.items.size(); ++j) {
                                Collectible child = (Collectible) choiceTrigger.items.elementAt(j);
                                if (this.hasWon && (child.triggerFlags & 2) > 0 || !this.hasWon && (child.triggerFlags & 2) == 0) {
                                    child.trigger(this.entities[2][this.selectedIndex]);
                                    this.victoryFlag = true;
                                    this.comboActive = false;
                                    return;
                                }
                            }
                        }
                    }
                }
                // monsterFlag stops all further play input, cheat detection included.
                if (this.monsterFlag) {
                    return;
                }
                /* Cheat code detection */
                for (int i = this.recentKeys.length - 2; i >= 0; --i) {
                    this.recentKeys[i + 1] = this.recentKeys[i];
                }
                this.recentKeys[0] = keyCode;
                boolean cheatMatched = false;
                for (int i = 0; i < cheatCode.length; ++i) {
                    boolean match = true;
                    int j = 0;
                    for (int k = cheatCode[i].length - 1; k >= 0; --k) {
                        if (cheatCode[i][k] != this.recentKeys[j++]) {
                            match = false;
                            break;
                        }
                    }
                    if (!match) {
                        continue;
                    }
                    if (this.phase == 9) {
                        cheatFlags[i] = !cheatFlags[i];
                    }
                    cheatMatched = true;
                    break;
                }
                if (cheatMatched) {
                    return;
                }
                boolean dispatched = false;
                boolean tryMove = false;
                switch (action) {
                    // Action 0 turns a message page, or with no message open it enters phase 8
                    // with MenuScreen type 1. A page turn also passes the key on as a move.
                    case 0:
                        if (this.messageLines != null) {
                            if (++this.pageIndex < this.pageCount) {
                                if (this.phaseDeadline != -1L) {
                                    this.phaseDeadline = currentTime + 4000L;
                                }
                                // On a page turn, menuState 1 becomes 2 and any other value
                                // becomes 0.
                                GameScreen.menuState = GameScreen.menuState == 1 ? 2 : 0;
                                tryMove = true;
                            } else {
                                this.dismissMessage(false);
                            }
                        } else {
                            this.phase = 8;
                            this.currentScreen = new MenuScreen((byte) 1);
                        }
                        break;
                    // Action 1 closes the message as a confirm. Action 2 turns pages like action 0
                    // but is not passed on.
                    case 1:
                        if (this.messageLines != null) {
                            this.dismissMessage(true);
                        } else {
                            tryMove = true;
                        }
                        break;
                    case 2:
                        if (this.messageLines != null) {
                            if (++this.pageIndex < this.pageCount) {
                                if (this.phaseDeadline != -1L) {
                                    this.phaseDeadline = currentTime + 4000L;
                                }
                                GameScreen.menuState = GameScreen.menuState == 1 ? 2 : 0;
                            } else {
                                this.dismissMessage(false);
                            }
                        } else {
                            tryMove = true;
                        }
                        break;
                    case 18: /* Switch to the next player */
                        // Switching needs no input suppression, no open menu, a creature in focus
                        // and bit 0x80 clear. The current creature ends its interaction first and
                        // must report ready. The next index wraps to 0 and is taken only if that
                        // creature is alive; otherwise the selection stays.
                        if (!this.suppressInput && !this.inMenu && this.focusEntity.type == 0 && (this.keyMask & 0x80) <= 0) {
                            ((Creature) this.entities[2][this.selectedIndex]).endInteraction();
                            if (((Creature) this.entities[2][this.selectedIndex]).isReady()) {
                                int previousIndex = this.selectedIndex;
                                this.selectedIndex++;
                                if (this.selectedIndex >= this.entityCounts[2]) {
                                    this.selectedIndex = 0;
                                }
                                if (((Creature) this.entities[2][this.selectedIndex]).isAlive()) {
                                    ((Creature) this.entities[2][previousIndex]).sleep();
                                    ((Creature) this.entities[2][this.selectedIndex]).wake();
                                    this.focusEntity = this.entities[2][this.selectedIndex];
                                    this.cameraDirty = true;
                                    this.assignSlotIds();
                                    // The key mask and effects are refreshed for the new creature
                                    // only while the switch bit is still clear.
                                    if ((this.keyMask & 0x80) == 0) {
                                        this.updateKeyMask();
                                        this.dropPowerups();
                                    }
                                    dispatched = true;
                                } else {
                                    this.selectedIndex = previousIndex;
                                }
                            }
                        } else {
                            tryMove = true;
                        }
                        break;
                    default:
                        tryMove = true;
                        break;
                }
                // A move goes to the selected creature when it exists, no inactive panel is
                // selected, and either keyMask is 0 or the action's bit is clear. Actions without
                // a bit pass only when keyMask is 0.
                if (tryMove && !this.inMenu && this.selectedIndex != -1 && !this.suppressInput) {
                    Creature creature;
                    if ((creature = (Creature) this.entities[2][this.selectedIndex]) != null
                            && (this.selectedPanel == null || this.selectedPanel.active)
                            && (this.keyMask == 0 || action == 5 && (this.keyMask & 1) == 0
                            || action == 6 && (this.keyMask & 2) == 0 || action == 3 && (this.keyMask & 4) == 0
                            || action == 4 && (this.keyMask & 8) == 0 || action == 2 && (this.keyMask & 0x10) == 0
                            || action == 8 && (this.keyMask & 0x20) == 0 || action == 10 && (this.keyMask & 0x40) == 0)) {
                        this.updateKeyMask();
                        this.selectedPanel = null;
                        creature.queueAction(action);
                        dispatched = true;
                    }
                }
                if (dispatched) {
                    /* Fire the pending triggers bound to this action */
                    if (this.pendingDialogs != null) {
                        // A trigger fires when its linkId equals the action and it has no owner or
                        // its owner is done. The i-- keeps the loop on the element that moved into
                        // the removed slot.
                        for (int i = 0; i < this.pendingDialogs.size(); ++i) {
                            Collectible trigger;
                            if (((trigger = (Collectible) this.pendingDialogs.elementAt(i)).subtype == 3 || trigger.subtype == 4)
                                    && trigger.linkId == action && (trigger.owner == null || trigger.owner.done)) {
                                trigger.trigger(this.entities[2][this.selectedIndex]);
                                this.pendingDialogs.removeElementAt(i--);
                            }
                        }
                    }
                    return;
                }
                break;
            }
            // Phase 12 only turns pages and closes the cutscene message. A page turn of an untimed
            // message falls through to the final return.
            case 12:
                switch (action) {
                    case 0:
                    case 2:
                        if (++this.pageIndex < this.pageCount) {
                            if (this.phaseDeadline != -1L) {
                                this.phaseDeadline = currentTime + 4000L;
                                return;
                            }
                            break;
                        }
                        this.dismissMessage(false);
                        return;
                    case 1:
                        this.dismissMessage(true);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Handles key release events.
     *
     * @param keyCode the keyboard keycode
     */
    public final void keyReleased(int keyCode) {
        int action = this.mapGameAction(keyCode);
        switch (this.phase) {
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:
                if (this.currentScreen != null) {
                    this.currentScreen.clearScroll();
                }
                break;
            case 9: {
                if (this.monsterFlag) {
                    return;
                }
                // The release goes to the selected creature as an event. The checks cover the time
                // between levels, when groups are empty or cleared.
                if (this.selectedIndex != -1 && this.entities != null && this.entities[2] != null && this.entities[2][this.selectedIndex] != null) {
                    ((Creature) this.entities[2][this.selectedIndex]).onEvent(action);
                    return;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Assigns direction slot IDs (1-N) to all players other than the selected one.
     */
    private void assignSlotIds() {
        // Numbers the other party members from 1 in index order, skipping the selected one, and
        // stops when the number reaches the party size. Example: with three creatures and index 1
        // selected, index 0 gets direction 1 and index 2 gets direction 2. With one creature the
        // loop body runs once and numbers nothing.
        int slot = 1;
        int i = 0;
        do {
            if (i == this.selectedIndex) {
                ++i;
                if (i >= this.entityCounts[2]) {
                    i = 0;
                }
            } else {
                ((Creature) this.entities[2][i]).direction = (byte) (slot++);
                if (++i >= this.entityCounts[2]) {
                    i = 0;
                }
            }
        } while (slot < this.entityCounts[2]);
    }

    /**
     * Maps a raw keyCode to a logical game action.
     */
    private int mapGameAction(int keyCode) {
        // Works in two passes. A fixed key-code table comes first, then the Canvas game action
        // overrides it for the directions and fire, except where the table gave one of the actions
        // listed below. Example: a key whose game action is UP becomes action 3 unless the table
        // gave 8.
        int action = -500;
        switch (keyCode) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                action = 1;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                action = 0;
                break;
            case 35:
                action = 17;
                break;
            case 42:
                action = 18;
                break;
            case 48:
                action = 7;
                break;
            case 49:
                action = 8;
                break;
            case 50:
                action = 3;
                break;
            case 51:
                action = 10;
                break;
            case 52:
                action = 5;
                break;
            case 53:
                action = 2;
                break;
            case 54:
                action = 6;
                break;
            case 55:
                action = 14;
                break;
            case 56:
                action = 4;
                break;
            case 57:
                action = 16;
                break;
            default:
                break;
        }
        int gameAction;
        try {
            // getGameAction can throw for a code it does not know. The table's result is then
            // kept, as it is when the game action is 0.
            gameAction = ((Canvas) this.display).getGameAction(keyCode);
        } catch (Exception ex) {
            return action;
        }
        if (gameAction < 1) {
            return action;
        }
        switch (gameAction) {
            case 1: /* UP */
                if (action != 8) {
                    action = 3;
                }
                break;
            case 2: /* LEFT */
                if (keyCode != -6 && action != 9) {
                    action = 5;
                }
                break;
            case 5: /* RIGHT */
                if (keyCode != -7 && action != 18) {
                    action = 6;
                }
                break;
            case 6: /* DOWN */
                if (action != 10) {
                    action = 4;
                }
                break;
            case 8: /* FIRE */
                if (action != 0 && action != 1 && action != 17) {
                    action = 2;
                }
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Handles a game event broadcast by an entity.
     *
     * @param subject the entity that originated the event
     * @param eventType the event code
     */
    public final void handleEvent(Actor subject, byte eventType) {
        // Events from a type-0 creature are handled in the first switch and always return. Every
        // other subject type goes to the second switch.
        if (subject.type == 0) {
            Creature creature = (Creature) subject;
            switch (eventType) {
                case 0: {
                    // getCurrentData packs a box: signed x offset in the top byte, signed y offset in
                    // the next byte, then width and height as unsigned bytes. Example: 0xF8EC1020
                    // gives x -8, y -20, w 16, h 32.
                    int box = creature.getCurrentData();
                    int x = creature.posX + (box >> 24);
                    int y = creature.posY + (byte) (box >> 16);
                    int w = box >> 8 & 0xFF;
                    int h = box & 0xFF;
                    this.cameraDirty = true;
                    // The touch box is widened 15 px on the facing side: to the left with flag 1
                    // and to the right with flag 2. Only the selected creature touches items.
                    if (creature.hasFlag(1)) {
                        x -= 15;
                        w += 15;
                    } else if (creature.hasFlag(2)) {
                        w += 15;
                    }
                    if (creature == this.entities[2][this.selectedIndex] && !this.touchItems(creature, x, y, w, h)
                            && this.messageLines != null && this.phaseDeadline == -1L) {
                        return;
                    }
                    break;
                }
                case 4:
                    // Event 4 releases the creature when it is grabbed.
                    if (creature.isGrabbed()) {
                        creature.releaseGrab();
                        return;
                    }
                    break;
                case 5:
                    this.cameraDirty = true;
                    creature.endInteraction();
                    return;
                case 6:
                    // Event 6 from the selected creature drops the effects while messageState is
                    // 1.
                    if (this.messageState == 1 && creature == this.entities[2][this.selectedIndex]) {
                        this.dropPowerups();
                        this.messageState = -1;
                        return;
                    }
                    break;
                case 8: {
                    // Event 8: a falling mode-5 creature sets hasWon. fallenCreatures grows by one
                    // slot per fall.
                    if (creature.mode == 5) {
                        this.hasWon = true;
                    }
                    /* Remember the fallen creature for the final rating */
                    if (this.fallenCreatures == null) {
                        this.fallenCreatures = new Creature[1];
                    } else {
                        Creature[] grown = new Creature[this.fallenCreatures.length + 1];
                        for (int i = 0; i < this.fallenCreatures.length; ++i) {
                            grown[i] = this.fallenCreatures[i];
                        }
                        this.fallenCreatures = null;
                        this.fallenCreatures = grown;
                    }
                    this.fallenCreatures[this.fallenCreatures.length - 1] = creature;
                    /* If the fallen creature was the active player, switch to the next alive one */
                    if (this.entities[2][this.selectedIndex] == creature) {
                        boolean foundAlive = false;
                        for (int i = 0; i < this.entityCounts[2]; ++i) {
                            if (i != this.selectedIndex && ((Creature) this.entities[2][i]).isAlive()) {
                                this.selectedIndex = i;
                                foundAlive = true;
                                break;
                            }
                        }
                        if (foundAlive) {
                            this.setFocus(this.entities[2][this.selectedIndex]);
                            ((Creature) this.entities[2][this.selectedIndex]).wake();
                        }
                        return;
                    }
                    break;
                }
                case 9:
                    this.removeEntity(creature, (byte) 2);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (eventType) {
            case 0:
                // A type-8 sprite reporting event 0 makes the selected panel active again if it
                // covers any group-1 sprite.
                if (subject.type == 8 && this.selectedPanel != null) {
                    this.selectedPanel.active = false;
                    for (int i = 0; i < this.entityCounts[1]; ++i) {
                        Hero hero = (Hero) this.entities[1][i];
                        this.selectedPanel.active |= this.selectedPanel.covers(hero);
                    }
                    return;
                }
                break;
            case 1: {
                // Event 1 removes the subject from group 3 and creates a kind-1 Creature2 at its
                // position. That object goes through event 6 and is then handled as a handleHit
                // event 1 at the same spot.
                this.removeEntity(subject, (byte) 3);
                Creature2 dummy = new Creature2((byte) 101, subject.posX, subject.posY);
                dummy.kind = 1;
                this.handleEvent(dummy, (byte) 6);
                this.handleHit(dummy, (byte) 1);
                break;
            }
            case 6:
                return;
            case 8:
                if (subject.type == 8) {
                    // Event 8 from a type-8 sprite: under playerState 2, an armored one sets
                    // requeue. Otherwise every group-1 sprite starts its timer, grabs on this
                    // sprite are cancelled, and the first unfinished subtype-4 dialog that matches
                    // it fires.
                    if (this.playerState == 2 && ((Hero) subject).armored) {
                        this.requeue = true;
                        return;
                    }
                    for (int i = 0; i < this.entityCounts[1]; ++i) {
                        ((Hero) this.entities[1][i]).startTimer();
                    }
                    for (int i = 0; i < this.entityCounts[2]; ++i) {
                        if (((Creature) this.entities[2][i]).victim == subject) {
                            ((Creature) this.entities[2][i]).cancelGrab();
                        }
                    }
                    if (this.pendingDialogs != null) {
                        for (int i = 0; i < this.pendingDialogs.size(); ++i) {
                            Collectible trigger;
                            if ((trigger = (Collectible) this.pendingDialogs.elementAt(i)).subtype == 4 && !trigger.done && trigger.matches(subject)) {
                                trigger.trigger(subject);
                                return;
                            }
                        }
                        return;
                    }
                    break;
                }
                if (subject.type == 28) {
                    // A type-28 sprite that is not in its special state takes the camera and sets
                    // monsterFlag. In its special state it triggers activeMenu when one is set.
                    if (!((Player) subject).inSpecial) {
                        this.setFocus(subject);
                        this.monsterFlag = true;
                        return;
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.trigger(null);
                        return;
                    }
                }
                break;
            case 9:
                if (subject.type == 8) {
                    this.removeEntity(subject, (byte) 1);
                    // In mapLevel 7, removing the last group-1 sprite sets hasWon.
                    if (this.mapLevel == 7 && this.entityCounts[1] == 0) {
                        this.hasWon = true;
                        return;
                    }
                    break;
                }
                if (subject.type == 28) {
                    this.removeEntity(subject, (byte) 3);
                    return;
                }
                break;
            // Event 27 starts the timers of every other group-1 sprite. On stage 0 it then shows
            // textLines[1] once, as a timed message with no speaker that does not suppress input.
            case 27:
                for (int i = 0; i < this.entityCounts[1]; ++i) {
                    if (this.entities[1][i] != subject) {
                        ((Hero) this.entities[1][i]).startTimer();
                    }
                }
                if (this.oneShotMessagePending) {
                    this.oneShotMessagePending = false;
                    this.showMessage(textLines[1], (byte) -1, (byte) 1, false, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback fired when a sprite reports a state change.
     */
    public static void updateEntity(Sprite sprite) {
        sprite.onStateChanged();
    }

    /**
     * Refreshes the state of all heroes and players inside the view.
     */
    public final void updateSprites() {
        // Uses the whole view rectangle; sprites found that are not type 8 or 28 are skipped.
        int count = this.collectSprites(this.viewport.viewX, this.viewport.viewY, this.viewport.viewW, this.viewport.viewH, (byte) -1);
        Sprite[] found = this.spriteBuffer;
        for (int i = 0; i < count; ++i) {
            if (found[i].type == 8) {
                ((Hero) found[i]).refreshState();
            } else if (found[i].type == 28) {
                ((Player) found[i]).refreshState();
            }
        }
    }

    /**
     * Alerts heroes and players in front of the given creature.
     */
    public final void triggerEntityTouch(Creature creature) {
        Sprite[] found = null;
        int count = 0;
        // In mapLevel 4, everything in the view reacts. Otherwise reactions happen only when
        // another party member is within 30 px ahead, and then everything up to 176 px ahead
        // reacts.
        if (this.mapLevel == 4) {
            count = this.collectSprites(this.viewport.viewX, this.viewport.viewY, this.viewport.viewW, this.viewport.viewH, (byte) -1);
            found = this.spriteBuffer;
        } else if (creature.hasFlag(1)) {
            // Both boxes are 10 px tall and end at posY, on the side the creature faces: 30 px
            // deep for the party check and 176 px for the reaction. The second collectSprites call
            // replaces spriteBuffer, so found is read after it.
            if (this.collectSprites(creature.posX - 30, creature.posY - 10, 30, 10, (byte) 2) > 0) {
                count = this.collectSprites(creature.posX - 176, creature.posY - 10, 176, 10, (byte) -1);
                found = this.spriteBuffer;
            }
        } else if (creature.hasFlag(2) && this.collectSprites(creature.posX, creature.posY - 10, 30, 10, (byte) 2) > 0) {
            count = this.collectSprites(creature.posX, creature.posY - 10, 176, 10, (byte) -1);
            found = this.spriteBuffer;
        }
        if (found == null) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            if (found[i].type == 8) {
                ((Hero) found[i]).alert();
            } else if (found[i].type == 28) {
                ((Player) found[i]).enabled = true;
            }
        }
    }

    /**
     * Makes heroes and players in the creature's line of sight retreat,
     * unless an idle monster stands between them.
     */
    public final void startAttack(Creature creature) {
        Sprite[] found = null;
        Sprite[] blockers = null;
        int count = 0;
        int blockerCount = 0;
        if (creature.hasFlag(1)) {
            // The line of sight is a 6 px tall strip from the creature to the nearest wall or
            // solid sprite that findBlockingX finds, at most 320 px away on its facing side.
            count = this.collectSprites(this.findBlockingX(creature.posX, creature.posY, 320, true), creature.posY - 3,
                    creature.posX - this.findBlockingX(creature.posX, creature.posY, 320, true), 6, (byte) -1);
            found = this.spriteBuffer;
        } else if (creature.hasFlag(2)) {
            count = this.collectSprites(creature.posX, creature.posY - 3,
                    this.findBlockingX(creature.posX, creature.posY, 320, false) - creature.posX, 6, (byte) -1);
            found = this.spriteBuffer;
        }
        if (found == null) {
            return;
        }
        // Blockers are the type-2 sprites in the full 320 px strip. collectSprites moves to a new
        // buffer, so found stays valid.
        if (creature.hasFlag(1)) {
            blockerCount = this.collectSprites(creature.posX - 320, creature.posY - 3, 320, 6, (byte) 2);
            blockers = this.spriteBuffer;
        } else if (creature.hasFlag(2)) {
            blockerCount = this.collectSprites(creature.posX, creature.posY - 3, 320, 6, (byte) 2);
            blockers = this.spriteBuffer;
        }
        for (int i = 0; i < count; ++i) {
            if (found[i].type == 8 || found[i].type == 28) {
                if (blockers != null) {
                    boolean shielded = false;
                    for (int j = 0; j < blockerCount; ++j) {
                        // A target is shielded when an idle monster stands strictly between its x
                        // and the creature's x.
                        if (((Monster) blockers[j]).isIdle() && (blockers[j].posX > found[i].posX && blockers[j].posX < creature.posX
                                || blockers[j].posX < found[i].posX && blockers[j].posX > creature.posX)) {
                            shielded = true;
                            break;
                        }
                    }
                    if (!shielded) {
                        ((Actor) found[i]).tryRetreat();
                    }
                    continue;
                }
                ((Actor) found[i]).tryRetreat();
            }
        }
    }

    /**
     * Sets the entity that the camera follows.
     *
     * @param target the Sprite to focus the camera on
     */
    public final void setFocus(Sprite target) {
        this.focusEntity = target;
        this.cameraDirty = true;
    }

    /**
     * Called when a shot lands. Applies the hit to the first accepting target
     * of the opposing side and to every accepting player.
     *
     * @param bullet the shot
     */
    public final void notifyCollision(Shot bullet) {
        // A shot from a type-0 source hits only the first accepting group-1 sprite in view, and a
        // shot from a type-8 source only the first accepting party member. Every accepting group-3
        // sprite in view is hit whatever the source.
        if (bullet.source.type == 0) {
            for (int i = 0; i < this.entityCounts[1]; ++i) {
                Actor actor = (Actor) this.entities[1][i];
                if (this.viewport.containsEntity(actor) && actor.accepts(bullet)) {
                    actor.applyHit(bullet.source, bullet.source.damage());
                    break;
                }
            }
        } else if (bullet.source.type == 8) {
            for (int i = 0; i < this.entityCounts[2]; ++i) {
                Actor actor = (Actor) this.entities[2][i];
                if (this.viewport.containsEntity(actor) && actor.accepts(bullet)) {
                    actor.applyHit(bullet.source, bullet.source.damage());
                    break;
                }
            }
        }
        for (int i = 0; i < this.entityCounts[3]; ++i) {
            Actor actor = (Actor) this.entities[3][i];
            if (this.viewport.containsEntity(actor) && actor.accepts(bullet)) {
                actor.applyHit(bullet.source, bullet.source.damage());
            }
        }
    }

    /**
     * Handles actions performed by a creature (explosions, attacks, ladders, etc.).
     *
     * @param creature the creature performing the action
     * @param eventId the action ID
     */
    public final void handleHit(Creature2 creature, byte eventId) {
        // The creature's box is unpacked as in handleEvent: signed offsets in the top two bytes,
        // width and height below them.
        int box = creature.getCurrentData();
        int x = creature.posX + (box >> 24);
        int y = creature.posY + (byte) (box >> 16);
        int w = box >> 8 & 0xFF;
        int h = box & 0xFF;
        switch (eventId) {
            case 0:
                this.touchItems(creature, x, y, w, h);
                return;
            // Event 1 is a blast over a 100 x 20 px box from posX - 50 to posX + 50, ending at
            // posY.
            case 1: {
                Vector nearby = new Vector();
                for (int i = 0; i < this.entityCounts[2]; ++i) {
                    // A party member inside the box is hit unless a type-1 sprite stands in the 10
                    // px strip between it and the blast.
                    if (this.entities[2][i].collidesWith(creature.posX - 50, creature.posY - 20, 100, 20)) {
                        int blockers = this.collectSprites(Math.min(this.entities[2][i].posX, creature.posX), this.entities[2][i].posY - 10,
                                Math.abs(this.entities[2][i].posX - creature.posX), 10, (byte) 1);
                        if (blockers <= 0) {
                            ((Creature) this.entities[2][i]).onHit(creature);
                        }
                    }
                }
                // A type-2 source hits the heroes in its attack box widened by 16 px and makes the
                // others in the strip up to the wall react to its target. Any other source hits
                // every group-1 sprite in the blast box.
                if (creature.type == 2) {
                    boolean targetLeft = ((Monster) creature).target.posX < creature.posX;
                    int wallX = this.findBlockingX(creature.posX, creature.posY, 320, !targetLeft);
                    int count = this.collectSprites(targetLeft ? x : wallX, creature.posY - 30, targetLeft ? wallX - x : x + w - wallX, 30, (byte) 8);
                    Sprite[] found = this.spriteBuffer;
                    if (count > 0) {
                        for (int i = 0; i < count; ++i) {
                            Hero hero;
                            if ((hero = (Hero) found[i]).collidesWith(x - (targetLeft ? 0 : 16), creature.posY - 30, w + 16, 30)) {
                                hero.takeHit(creature);
                            } else {
                                hero.reactTo((Creature) ((Monster) creature).target, eventId);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < this.entityCounts[1]; ++i) {
                        if (this.entities[1][i].collidesWith(creature.posX - 50, creature.posY - 20, 100, 20)) {
                            ((Hero) this.entities[1][i]).takeHit(creature);
                        }
                    }
                }
                // Types 1 and 2 in the blast box are collected in a backward scan and removed
                // after it, because removeEntity reorders group 0. Any party member holding one
                // lets go.
                for (int i = this.entityCounts[0] - 1; i >= 0; --i) {
                    Sprite sprite;
                    if ((sprite = this.entities[0][i]) != creature && sprite.collidesWith(creature.posX - 50, creature.posY - 20, 100, 20)) {
                        switch (sprite.type) {
                            case 1:
                            case 2:
                                nearby.addElement(sprite);
                                for (int k = 0; k < this.entityCounts[2]; ++k) {
                                    if (((Creature) this.entities[2][k]).holdsItem(sprite)) {
                                        ((Creature) this.entities[2][k]).releaseGrab();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (nearby.size() > 0) {
                    for (int i = 0; i < nearby.size(); ++i) {
                        this.removeEntity((Sprite) nearby.elementAt(i), (byte) 0);
                    }
                }
                nearby.removeAllElements();
                for (int i = 0; i < this.entityCounts[2]; ++i) {
                    if (((Creature) this.entities[2][i]).holdsItem(creature)) {
                        ((Creature) this.entities[2][i]).releaseGrab();
                    }
                }
                // A monster with a target also makes heroes in a 176 px strip beside its box
                // react, unless they were inside the hit box.
                if (creature.type == 2 && ((Monster) creature).target != null) {
                    boolean targetLeft = ((Monster) creature).target.posX < creature.posX;
                    int count = this.collectSprites(x + (targetLeft ? 0 : w - 176), creature.posY - 30, 176, 30, (byte) 8);
                    Sprite[] found = this.spriteBuffer;
                    if (count > 0) {
                        for (int i = 0; i < count; ++i) {
                            Hero hero;
                            if (!(hero = (Hero) found[i]).collidesWith(x - (targetLeft ? 0 : 16), creature.posY - 30, w + 16, 30)) {
                                hero.reactTo((Creature) ((Monster) creature).target, eventId);
                            }
                        }
                        return;
                    }
                }
                break;
            }
            case 2:
                this.removeEntity(creature, (byte) 0);
                return;
            case 3: {
                // Event 3 removes the source and starts the repeatCount countdown at 20. Every
                // type-8 sprite in a 352 px band centered on it then dashes, unless an idle
                // monster stands in the strip between them.
                this.removeEntity(creature, (byte) 0);
                this.repeatDeadline = 0L;
                this.repeatCount = 20;
                int count = this.collectSprites(creature.posX - 176, creature.posY - 30, 352, 5, (byte) 8);
                Sprite[] found = this.spriteBuffer;
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        short left = found[i].posX < creature.posX ? found[i].posX : creature.posX;
                        int width = Math.abs(creature.posX - found[i].posX);
                        int blockerCount = this.collectSprites(left, found[i].posY - 30, width, 30, (byte) 2);
                        Sprite[] blockers = this.spriteBuffer;
                        boolean exposed = true;
                        if (blockerCount > 0) {
                            for (int j = 0; j < blockerCount; ++j) {
                                if (((Monster) blockers[j]).isIdle()) {
                                    exposed = false;
                                    break;
                                }
                            }
                        }
                        if (exposed) {
                            ((Hero) found[i]).startDash();
                        }
                    }
                    return;
                }
                break;
            }
            case 4:
                for (int i = 0; i < this.entityCounts[2]; ++i) {
                    if (((Creature) this.entities[2][i]).holdsItem(creature)) {
                        ((Creature) this.entities[2][i]).releaseGrab();
                    }
                }
                return;
            case 11: {
                // Event 11 sends every type-8 sprite in the view toward the creature's x.
                int count = this.collectSprites(this.viewport.viewX, this.viewport.viewY, this.viewport.viewW, this.viewport.viewH, (byte) 8);
                Sprite[] found = this.spriteBuffer;
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        ((Hero) found[i]).moveToX(creature.posX);
                    }
                    return;
                }
                break;
            }
            case 17:
                this.beginChain((Ladder) creature);
                return;
            case 18:
                this.resumeChain((Ladder) creature);
                return;
            case 19:
            case 20:
            case 22: {
                // Events 19, 20 and 22 need a target. blocked is true only while the wall and the
                // strip are searched. Heroes inside the widened attack box dodge with the reversed
                // target side, and the others react to the target.
                if (((Monster) creature).target == null) {
                    return;
                }
                boolean targetLeft = ((Monster) creature).target.posX < creature.posX;
                ((Monster) creature).blocked = true;
                int wallX = this.findBlockingX(creature.posX, creature.posY, 320, !targetLeft);
                int count = this.collectSprites(targetLeft ? x : wallX, creature.posY - 30, targetLeft ? wallX - x : x + w - wallX, 30, (byte) 8);
                Sprite[] found = this.spriteBuffer;
                ((Monster) creature).blocked = false;
                if (found != null) {
                    for (int i = 0; i < count; ++i) {
                        Hero hero;
                        if ((hero = (Hero) found[i]).collidesWith(x - (targetLeft ? 0 : 16), creature.posY - 30, w + 16, 30)) {
                            hero.dodge(!targetLeft, eventId);
                        } else {
                            hero.reactTo((Creature) ((Monster) creature).target, eventId);
                        }
                    }
                    return;
                }
                break;
            }
            case 23:
            case 24:
            case 25:
            case 26: {
                boolean targetLeft = ((Monster) creature).target.posX < creature.posX;
                ((Monster) creature).blocked = true;
                int wallX = this.findBlockingX(creature.posX, creature.posY, 320, !targetLeft);
                int count = this.collectSprites(targetLeft ? x : wallX, creature.posY - 30, targetLeft ? wallX - x : x + w - wallX, 30, (byte) 8);
                Sprite[] found = this.spriteBuffer;
                ((Monster) creature).blocked = false;
                if (count > 0) {
                    // Reach is 32 px for event 25 and 16 px otherwise. Events 23 and 25 kill a
                    // hero within reach; events 24 and 26 make it dodge.
                    int reach = eventId == 25 ? 32 : 16;
                    for (int i = 0; i < count; ++i) {
                        Hero hero;
                        if ((hero = (Hero) found[i]).collidesWith(x - (targetLeft ? 0 : reach), creature.posY - 30, w + reach, 30)) {
                            if (eventId != 23 && eventId != 25) {
                                hero.dodge(!targetLeft, eventId);
                            } else {
                                hero.die(null);
                            }
                        } else {
                            hero.reactTo((Creature) ((Monster) creature).target, eventId);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets a 4500 timer on the other creatures in front of the source creature.
     */
    public final void applyKnockback(Creature source, int speed) {
        // The box is 96 x 10 px: ending at posX with flag 1 (facing left), or from posX - 10
        // without it. speed is not read.
        int count = this.collectSprites(source.posX - (source.hasFlag(1) ? 96 : 10), source.posY - 5, 96, 10, (byte) 0);
        // Only party members (group 2) are searched, and the source itself is skipped.
        Sprite[] found = this.spriteBuffer;
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                if (found[i] != source) {
                    ((Creature) found[i]).setTimer(4500);
                }
            }
        }
    }

    /**
     * Lets the source interact with the visible items overlapping the given rectangle.
     *
     * @return true if an item was consumed
     */
    public final boolean touchItems(Sprite source, int worldX, int worldY, int worldW, int worldH) {
        // Scans group 0 in order for sprites inside the viewport that overlap the box. The first
        // case that returns ends the scan, so one touch consumes at most one item.
        for (int i = 0; i < this.entityCounts[0]; ++i) {
            Sprite entity = this.entities[0][i];
            if (this.viewport.collidesWith(entity) && entity.collidesWith(worldX, worldY, worldW, worldH)) {
                switch (entity.type) {
                    case 1:
                        // A type-1 sprite is grabbed only by the selected creature, with flag 256
                        // clear and flag 1 or 2 set.
                        if (source.type == 0 && source == this.entities[2][this.selectedIndex] && !((Creature) source).hasFlag(256)
                                && (((Creature) source).flags & 3) > 0) {
                            ((Creature) source).grab((Creature2) entity);
                        }
                        break;
                    case 2:
                        if (source.type == 0 && ((Monster) entity).isIdle()) {
                            ((Creature) source).interactWith(entity);
                        }
                        break;
                    case 10:
                        if (source.type == 0) {
                            // A type-10 sprite is removed, and targetCount is recounted from what
                            // remains in the group.
                            this.removeEntity(entity, (byte) 0);
                            this.targetCount = 0;
                            for (int j = 0; j < this.entityCounts[0]; ++j) {
                                if (this.entities[0][j].type == 10) {
                                    ++this.targetCount;
                                }
                            }
                            return true;
                        }
                        break;
                    case 15:
                        // Type 15 restores every party member to maxHealth when someone is hurt
                        // and the item passes Creature2.isHostile. With nobody hurt it returns
                        // true without removing the item, and otherwise it returns false. In every
                        // case the scan ends here.
                        if (source.type == 0) {
                            boolean injured = false;
                            for (int j = 0; j < this.entityCounts[2]; ++j) {
                                if (((Actor) this.entities[2][j]).health < ((Creature) this.entities[2][j]).maxHealth) {
                                    injured = true;
                                    break;
                                }
                            }
                            if (!injured) {
                                return true;
                            }
                            if (Creature2.isHostile(entity)) {
                                /* Restore every player to full health */
                                for (int j = 0; j < this.entityCounts[2]; ++j) {
                                    ((Actor) this.entities[2][j]).health = ((Creature) this.entities[2][j]).maxHealth;
                                }
                                this.removeEntity(entity, (byte) 0);
                                return true;
                            }
                            return false;
                        }
                        return false;
                    case 17:
                        // Types 17 and 45 raise coinsCollected and gemsCollected. A type 45 that
                        // fails the check also ends the scan.
                        if (source.type == 0 && Creature2.isHostile(entity)) {
                            ++this.coinsCollected;
                            this.removeEntity(entity, (byte) 0);
                            return true;
                        }
                        break;
                    case 21:
                        // A type-21 collectible is triggered unless it is linked or is already the
                        // active menu. It counts as consumed only when trigger returns true.
                        if (source.type == 0 && !((Collectible) entity).linked && this.activeMenu != entity && ((Collectible) entity).trigger(source)) {
                            return true;
                        }
                        break;
                    case 44:
                        if (source.type == 0 && ((Creature2) entity).slots == null) {
                            ((Creature) source).interactWith(entity);
                        }
                        break;
                    case 45:
                        if (source.type == 0 && Creature2.isHostile(entity)) {
                            ++this.gemsCollected;
                            this.removeEntity(entity, (byte) 0);
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Collects the sprites of the given type (or of all types for -1) that intersect the given rectangle
     * into {@link #spriteBuffer}.
     *
     * @return the number of matching sprites
     */
    public final int collectSprites(int worldX, int worldY, int worldW, int worldH, byte type) {
        // Each call moves to the next of 20 pooled buffers, so a caller's result survives 19
        // further calls and is overwritten by the 20th.
        byte[] order = this.groupOrderAll;
        this.bufferIndex = (bufferIndex + 1) % this.spriteBuffers.length;
        this.spriteBuffer = this.spriteBuffers[this.bufferIndex];
        if (type != -1) {
            switch (type) {
                case 0: {
                    order = this.groupOrderType0;
                    break;
                }
                case 8: {
                    order = this.groupOrderType8;
                    break;
                }
                case 28: {
                    order = this.groupOrderType28;
                    break;
                }
                default: {
                    order = this.groupOrderOther;
                }
            }
        }
        int count = 0;
        for (int c = 0; c < order.length; ++c) {
            byte group = order[c];
            for (int j = 0; j < this.entityCounts[group]; ++j) {
                Sprite sprite = this.entities[group][j];
                // A filter of -1 accepts every type; any other filter needs an exact type match.
                if (type != -1 && sprite.type != type || !sprite.collidesWith(worldX, worldY, worldW, worldH)) continue;
                this.spriteBuffer[count++] = sprite;
                // A full buffer grows by 15 slots and replaces the pooled one. Example: the 10th
                // match grows a 10-slot buffer to 25.
                if (count < this.spriteBuffer.length) continue;
                Sprite[] expanded = new Sprite[count + 15];
                System.arraycopy(this.spriteBuffer, 0, expanded, 0, this.spriteBuffer.length);
                this.spriteBuffers[this.bufferIndex] = expanded;
                this.spriteBuffer = expanded;
            }
        }
        return count;
    }

    /**
     * Finds the X position of the nearest wall or solid sprite in the given direction.
     */
    public final int findBlockingX(int worldX, int worldY, int searchDistance, boolean forward) {
        // With forward true the search goes toward smaller x. The tile wall is clamped to
        // searchDistance. Then solid sprites in a 3 px strip above worldY pull the limit to their
        // near edge, ignoring party members, type-8 sprites and monsters that are not idle.
        int tileX = this.viewport.findWallX(worldX, worldY - 3, forward);
        int count;
        if (forward) {
            if (tileX < worldX - searchDistance) {
                tileX = worldX - searchDistance;
            }
            count = this.collectSprites(tileX, worldY - 3, worldX - tileX, 3, (byte) -1);
        } else {
            if (tileX > worldX + searchDistance) {
                tileX = worldX + searchDistance;
            }
            count = this.collectSprites(worldX, worldY - 3, tileX - worldX, 3, (byte) -1);
        }
        Sprite[] found = this.spriteBuffer;
        if (count <= 0) {
            return tileX;
        }
        for (int j = 0; j < count; ++j) {
            if (found[j].type == 0 || found[j].type == 8 || !found[j].solid || found[j].type == 2 && !((Monster) found[j]).isIdle()) continue;
            int box = found[j].getCurrentData();
            int x = found[j].posX + (box >> 24);
            // Example: searching toward smaller x from 200 with the wall at 50, a solid sprite
            // whose box starts at 120 and is 16 px wide moves the limit to its right edge, 135.
            int w = (box >> 8 & 0xFF) - 1;
            if (forward) {
                if (tileX >= x + w) continue;
                tileX = x + w;
                continue;
            }
            if (tileX <= x) continue;
            tileX = x;
        }
        return tileX;
    }

    /**
     * Checks whether a shot can exist at its position: no wall and no sprite
     * of a type other than its source's overlaps it.
     */
    public final boolean canSpawnAt(Shot shot) {
        // The wall test uses a 5 x 5 box centered on the shot. After that, any sprite in groups 2,
        // 1, 3 or 0 whose type differs from the source's and that overlaps the shot blocks it.
        int worldXSweep = shot.posX - 2;
        int worldYSweep = shot.posY - 2;
        if (this.viewport.isBlocked(worldXSweep, worldYSweep, 5, 5, false, true)) {
            return false;
        }
        for (int j = 0; j < this.pickOrder.length; ++j) {
            for (int i = 0; i < this.entityCounts[this.pickOrder[j]]; ++i) {
                if (this.entities[this.pickOrder[j]][i].type != shot.source.type
                        && this.entities[this.pickOrder[j]][i].collidesWith(shot)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests if the given world-space rectangle is free of walls and solid entities.
     *
     * @param source the entity doing the query, which is ignored
     * @param force unused
     * @return true if the space is clear
     */
    public final boolean isFree(Sprite source, int worldX, int worldY, int worldW, int worldH, boolean force) {
        if (this.viewport.isBlocked(worldX, worldY, worldW, worldH, false, false)) {
            return false;
        }
        // Solid group-0 sprites block, except monsters that are not idle. A type-1 source is also
        // blocked by type 26 even when it is not solid. The source never blocks itself.
        for (int i = 0; i < this.entityCounts[0]; ++i) {
            Sprite entity = this.entities[0][i];
            if (source != entity && (source.type == 1 && entity.type == 26 || entity.solid)
                    && (entity.type != 2 || ((Monster) entity).isIdle()) && entity.collidesWith(worldX, worldY, worldW, worldH)) {
                return false;
            }
        }
        // Type-8 movers are also stopped by type-21 collectibles whose blocks method returns true
        // for them.
        if (source.type == 8) {
            int count = this.collectSprites(worldX, worldY, worldW, worldH, (byte) 21);
            Sprite[] found = this.spriteBuffer;
            if (count > 0) {
                for (int j = 0; j < count; ++j) {
                    if (((Collectible) found[j]).blocks((Actor) source)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Snaps an entity to the ground below it.
     *
     * @return true if the entity was moved
     */
    public final boolean snapToGround(Sprite entity) {
        short groundY = this.groundY(entity);
        if (entity.posY == groundY) {
            return false;
        }
        entity.posY = groundY;
        return true;
    }

    /**
     * Returns the Y coordinate of the ground beneath the given entity.
     */
    public final short groundY(Sprite mover) {
        int box = mover.getCurrentData();
        int x = mover.posX + (box >> 24);
        int y = mover.posY + (byte) (box >> 16);
        int w = box >> 8 & 0xFF;
        short result;
        // The ground is searched under a 6 px column centered on posX; -1 means none, and the
        // mover keeps its y. A solid group-0 sprite in the span from the mover's box down to 3 px
        // below the ground, with its top at or below posY, raises the result to one above its top.
        // Example: ground at 200, a sprite top at 180 and a mover at 170 give 179.
        short bottom = result = (short) this.viewport.findGroundY(mover.posX - 3, mover.posY, 6);
        if (bottom != -1) {
            for (int i = 0; i < this.entityCounts[0]; ++i) {
                if (this.entities[0][i].solid && this.entities[0][i].collidesWith(x, y + 1, w, bottom - y + 3)) {
                    int entityBox = this.entities[0][i].getCurrentData();
                    int entityTop;
                    if ((entityTop = this.entities[0][i].posY + (byte) (entityBox >> 16)) >= mover.posY && entityTop - 1 < result) {
                        result = (short) (entityTop - 1);
                    }
                }
            }
            return result;
        }
        return mover.posY;
    }

    /**
     * Returns the distance to the nearest player on the same row with no wall in between, or -1.
     */
    public final int distanceToPlayer(Hero mover) {
        // Only party members at exactly the same y count, and 10000 marks no match, which becomes
        // -1. Example: a mover at x 100 and a member at 160 that passes the test give 60.
        int best = 10000;
        for (int i = 0; i < this.entityCounts[2]; ++i) {
            Sprite player;
            if ((player = this.entities[2][i]).posY == mover.posY) {
                int blockingX = this.findBlockingX(mover.posX, mover.posY, Math.abs(player.posX - mover.posX), player.posX < mover.posX);
                if (mover.posX < player.posX) {
                    if (blockingX <= player.posX && best > player.posX - mover.posX) {
                        best = player.posX - mover.posX;
                    }
                } else if (blockingX >= player.posX && best > mover.posX - player.posX) {
                    best = mover.posX - player.posX;
                }
            }
        }
        if (best == 10000) {
            return -1;
        }
        return best;
    }

    /**
     * Begins a linked ladder chain: the selected player and nearby players on the same row attach.
     */
    private void beginChain(Ladder ladder) {
        // The selected creature and every other member at the same y within 100 px either side
        // attach to the ladder. linkedChain lists them in that order.
        Creature primary = (Creature) this.entities[2][this.selectedIndex];
        this.linkedChain = new Vector();
        this.linkedChain.addElement(primary);
        primary.attachToLadder(ladder);
        for (int i = 0; i < this.entityCounts[2]; ++i) {
            if (this.selectedIndex != i && this.entities[2][i].posY == primary.posY
                    && this.entities[2][i].collidesWith(primary.posX - 100, primary.posY - 5, 200, 10)) {
                this.linkedChain.addElement(this.entities[2][i]);
                ((Creature) this.entities[2][i]).attachToLadder(ladder);
            }
        }
    }

    /**
     * Resumes a linked ladder chain: all members begin falling.
     */
    private void resumeChain(Ladder ladder) {
        // linkedChain becomes the ladder's own members Vector, so removeFromChain removes from
        // that same Vector.
        this.linkedChain = ladder.members;
        for (int i = 0; i < this.linkedChain.size(); ++i) {
            ((Creature) this.linkedChain.elementAt(i)).startFall();
        }
    }

    /**
     * Detaches a player from the current ladder chain.
     */
    public final void removeFromChain(Creature player) {
        // Needs a chain in progress. When the last member leaves, the chain is dropped and the
        // ladder is cleared through the player's ladder reference.
        this.linkedChain.removeElement(player);
        if (this.linkedChain.isEmpty()) {
            this.linkedChain = null;
            ((Ladder) player.ladder).clearChain();
        }
    }

    /**
     * Adds an entity to the given group, growing the group's arrays when full.
     */
    public final void addEntity(Sprite entity, byte type) {
        // Growth doubles from the current count. Example: an 11th sprite grows the arrays from 10
        // to 20. Type-17 sprites start with flag 1, so run updates them before the next
        // rebuildSpatialIndex; other types start at 0.
        if (this.entityCounts[type] >= this.entities[type].length) {
            Sprite[] newArray = new Sprite[this.entityCounts[type] << 1];
            byte[] newFlags = new byte[this.entityCounts[type] << 1];
            System.arraycopy(this.entities[type], 0, newArray, 0, this.entityCounts[type]);
            System.arraycopy(this.entityFlags[type], 0, newFlags, 0, this.entityCounts[type]);
            this.entities[type] = null;
            this.entityFlags[type] = null;
            this.entities[type] = newArray;
            this.entityFlags[type] = newFlags;
        }
        this.entities[type][this.entityCounts[type]] = entity;
        this.entityFlags[type][this.entityCounts[type]] = entity.type == 17 ? (byte) 1 : (byte) 0;
        ++this.entityCounts[type];
    }

    /**
     * Removes an entity from the given group and disposes it.
     */
    public final void removeEntity(Sprite entity, byte type) {
        // Swap-remove: the last sprite moves into the freed slot, so the group's order changes. If
        // the moved sprite was the selected creature, selectedIndex follows it. The sprite is
        // disposed and dropped from the nearby lists; a sprite not in the group is ignored.
        for (int i = 0; i < this.entityCounts[type]; ++i) {
            if (this.entities[type][i] != entity) continue;
            this.entities[type][i] = null;
            this.entityFlags[type][i] = 0;
            this.entities[type][i] = this.entities[type][this.entityCounts[type] - 1];
            if (type == 2 && this.selectedIndex == this.entityCounts[2] - 1) {
                this.selectedIndex = i;
            }
            this.entities[type][this.entityCounts[type] - 1] = null;
            --this.entityCounts[type];
            entity.dispose();
            if (entity instanceof Hero) {
                this.nearbyHeroes.removeElement(entity);
                break;
            }
            if (!(entity instanceof Player)) break;
            this.nearbyPlayers.removeElement(entity);
            break;
        }
    }

    /**
     * Removes all players from the engine without disposing them.
     */
    private void clearPlayers(byte type) {
        // Empties group 2 and both nearby lists without disposing the creatures.
        for (int i = 0; i < this.entityCounts[2]; ++i) {
            this.entities[2][i] = null;
        }
        this.nearbyPlayers.removeAllElements();
        this.nearbyHeroes.removeAllElements();
        this.entityCounts[2] = 0;
    }

    /**
     * Saves the game state as a checkpoint for level resume.
     */
    public final void saveCheckpoint(Collectible trigger) {
        // Needs pendingSlots from a fresh loadLevel. Groups 0, 1, 2 and 3, then the stored party,
        // are offered consecutive slot indexes, and the index moves on only when saveState returns
        // true.
        int index = 0;
        for (int i = 0; i < this.pendingSlots.length; ++i) {
            this.pendingSlots[i] = null;
        }
        for (int i = 0; i < this.scanOrder.length; ++i) {
            for (int j = 0; j < this.entityCounts[this.scanOrder[i]]; ++j) {
                if (this.entities[this.scanOrder[i]][j].saveState(index, trigger)) {
                    ++index;
                }
            }
        }
        if (this.savedEntities != null) {
            for (int i = 0; i < this.savedEntities.size(); ++i) {
                if (((Creature) this.savedEntities.elementAt(i)).saveState(index, trigger)) {
                    ++index;
                }
            }
        }
        this.stateSaved = true;
        this.savedKeyMask = this.allowedMask;
        this.savedCoins = this.coinsCollected;
        this.savedGems = this.gemsCollected;
        this.savedAltPartyActive = this.altPartyActive;
        // An ammo of -1 leaves the previous savedAmmo in place.
        if (this.ammo != -1) {
            this.savedAmmo = this.ammo;
        }
    }

    /**
     * Checks if a sprite was stored by the last checkpoint and restores its state.
     */
    private boolean isSaved(Sprite candidate) {
        // Saveable types are kept only when their uid appears in entry [0] of some slot, and that
        // slot's index restores their state. Other types are always kept.
        switch (candidate.type) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 10:
            case 14:
            case 15:
            case 17:
            case 21:
            case 28:
            case 44:
            case 45: {
                for (int i = 0; i < this.pendingSlots.length; ++i) {
                    if (this.pendingSlots[i] == null || this.pendingSlots[i][0] != candidate.uid) continue;
                    candidate.restoreState(i);
                    return true;
                }
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Shows the final results screen.
     */
    public final void showResults() {
        // Loads text slot 7. When hasWon is set, the second text replaces the first, and the
        // chosen text is wrapped to the menu width.
        Oscillator.loadTextSlot(this.loadedLanguage, (byte) 7);
        if (this.hasWon) {
            textLines[0] = textLines[1];
        }
        textLines = TextRenderer.wrapText(textLines[0], MenuScreen.textWidth, highlightFont);
        try {
            this.cutsceneImage = Image.createImage("/cs_f.png");
            if (!this.hasWon) {
                this.helpOverlay = Image.createImage("/cs_fl.png");
            }
            int saveSlot;
            // Save byte 5 counts up to 4; a missing byte (-1) becomes 0.
            if ((saveSlot = GameEngine.readSaveByte((byte) 5)) < 4) {
                saveSlot++;
                this.writeSaveByte((byte) 5, (byte) saveSlot);
            }
            this.currentScreen = new MenuScreen((byte) 78);
            this.currentScreen.scrollY = 0;
            // Example: 10 lines at rowSpacing 14 and a 100 px image give a content height of 252.
            this.currentScreen.contentHeight = textLines.length * MenuScreen.rowSpacing + this.cutsceneImage.getHeight() + 12;
            this.phase = 14;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.display.fade(true);
    }

    /**
     * Shows a dialog message box with the given text and optional speaker name.
     * The message is word-wrapped and paginated based on screen width.
     *
     * @param text the message text
     * @param actorId the speaker index, or -1 for none
     * @param direction unused
     * @param blocking if true, suppress player input while dialog is shown
     * @param timed if true, auto-advance after a timeout
     */
    public final void showMessage(String text, byte actorId, byte direction, boolean blocking, boolean timed) {
        // A blocking message sets suppressInput and resets every party member to idle.
        this.suppressInput = blocking;
        GameScreen.menuState = 0;
        if (blocking) {
            for (int i = 0; i < this.entityCounts[2]; ++i) {
                ((Creature) this.entities[2][i]).resetToIdle();
            }
        }
        if (this.textSprite != null) {
            this.textSprite.dispose();
            this.textSprite = null;
        }
        if (actorId > -1) {
            // With a speaker, the name is put in front of the text, and the first page wraps 64 px
            // narrower than the screen, or 66 px on screens wider than 200.
            String fullText = menuNames[actorId] + ": " + text;
            this.messageLines = TextRenderer.wrapText(fullText, GameScreen.width - (GameScreen.width > 200 ? 66 : 64), 0);
            this.textSprite = new Sprite(12);
            this.textSprite.setCell(lineFlags[actorId], lineOffsets[actorId]);
            // Lines after the first page are wrapped again at a width only 24 or 28 px short of
            // the screen. The split point is found by searching for the first line of page two,
            // then for it without its first character, then without both ends.
            if (this.messageLines.length > linesPerPage) {
                /* Lines after the first page use the full width, so rewrap the rest */
                int splitPos;
                if ((splitPos = fullText.indexOf(this.messageLines[linesPerPage])) == -1
                        && (splitPos = fullText.indexOf(this.messageLines[linesPerPage].substring(1))) == -1) {
                    splitPos = fullText.indexOf(this.messageLines[linesPerPage].substring(1, this.messageLines[linesPerPage].length() - 1));
                }
                String[] rest = TextRenderer.wrapText(fullText.substring(splitPos), GameScreen.width - (GameScreen.width > 200 ? 28 : 24), 0);
                String[] merged = new String[rest.length + linesPerPage];
                for (int i = 0; i < linesPerPage; ++i) {
                    merged[i] = this.messageLines[i];
                }
                for (int i = 0; i < rest.length; ++i) {
                    merged[linesPerPage + i] = rest[i];
                    rest[i] = null;
                }
                for (int i = 0; i < this.messageLines.length; i++) {
                    this.messageLines[i] = null;
                }
                this.messageLines = null;
                this.messageLines = merged;
                // pageCount rounds up. Example: 9 lines at 4 per page give 2 full pages plus one,
                // so 3.
                this.pageCount = (byte) (this.messageLines.length / linesPerPage + (this.messageLines.length % linesPerPage > 0 ? 1 : 0));
            } else {
                this.pageCount = 1;
            }
        } else {
            // Without a speaker, every line wraps 20 px narrower than the screen.
            this.messageLines = TextRenderer.wrapText(text, GameScreen.width - 20, 0);
            this.pageCount = (byte) (this.messageLines.length / linesPerPage + (this.messageLines.length % linesPerPage > 0 ? 1 : 0));
        }
        this.messageProgress = 1;
        this.pageIndex = 0;
        // A timed message first turns a page after 5000 ms; run then turns later pages every 4000
        // or 3000 ms.
        if (timed) {
            this.phaseDeadline = currentTime + 5000L;
            return;
        }
        this.phaseDeadline = -1L;
    }

    /**
     * Dismisses the current in-game message and triggers any associated action.
     *
     * @param fromConfirm true if dismissed by the confirm key
     */
    public final void dismissMessage(boolean fromConfirm) {
        this.suppressInput = false;
        this.messageLines = null;
        this.phaseDeadline = -1L;
        if (this.textSprite != null) {
            this.textSprite.dispose();
            this.textSprite = null;
        }
        // Closing the stage-0 message: updateKeyMask sees messageState 101, sets allowedMask to 3
        // and clears the state, giving keyMask 252. messageState then becomes 102 with a
        // one-second deadline for the effects.
        if (this.messageState == 101) {
            this.updateKeyMask();
            this.messageState = 102;
            this.messageDeadline = currentTime + 1000L;
        }
        boolean shouldCleanup = false;
        // With an active menu, a confirm passes the selected creature (null in phase 12) and
        // clears activeMenu once it reports finished. A plain dismiss triggers it again, unless
        // the selected creature has a target outside phase 12.
        if (this.activeMenu != null) {
            if (fromConfirm) {
                this.activeMenu.confirm(this.phase == 12 ? null : this.entities[2][this.selectedIndex]);
                if (this.activeMenu != null && this.activeMenu.finished) {
                    this.activeMenu = null;
                }
                shouldCleanup = true;
            } else if (this.phase == 12 || this.entities[2][this.selectedIndex] == null || !((Creature) this.entities[2][this.selectedIndex]).hasTarget) {
                this.activeMenu.trigger(this.phase == 12 ? null : this.entities[2][this.selectedIndex]);
            }
        } else {
            shouldCleanup = true;
        }
        // Cleanup runs only after a confirm or with no active menu. The phase-12 cutscene leads to
        // result menu type 2 in phase 10, and in play inMenu is cleared.
        if (shouldCleanup) {
            if (this.phase == 12) {
                this.currentScreen = new MenuScreen((byte) 2);
                this.phase = 10;
            } else if (this.phase == 9 && this.inMenu) {
                this.inMenu = false;
            }
            this.cutsceneImage = null;
        }
    }

    /**
     * Creates one effect sprite for each bit set in the given mask.
     */
    public final void setPowerups(int powerupMask) {
        // Effects are built in bit order, all at (0, -30). Example: mask 3 gives two effects with
        // animations 0 and 1. Bits 5 and 6 both use animation 5 and differ by orientation 2 and 3.
        this.powerups = (byte) powerupMask;
        int count = 0;
        for (int i = 0; i < 8; ++i) {
            if ((this.powerups & 1 << i) <= 0) continue;
            ++count;
        }
        this.effects = new Sprite[count];
        int idx = 0;
        if ((this.powerups & 1) > 0) {
            this.effects[0] = new Sprite(25);
            this.effects[0].startAnimation(0);
            this.effects[0].posX = 0;
            this.effects[0].posY = -30;
            ++idx;
        }
        if ((this.powerups & 2) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].startAnimation(1);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 4) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].startAnimation(2);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 8) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].startAnimation(3);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 16) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].startAnimation(4);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 32) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].orientation = 2;
            this.effects[idx].startAnimation(5);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 64) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].orientation = 3;
            this.effects[idx].startAnimation(5);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
            ++idx;
        }
        if ((this.powerups & 128) > 0) {
            this.effects[idx] = new Sprite(25);
            this.effects[idx].startAnimation(6);
            this.effects[idx].posX = 0;
            this.effects[idx].posY = -30;
        }
    }

    /**
     * Removes the current effect sprites unless they are held.
     */
    public final void dropPowerups() {
        // Held effects (keysHeld) stay until setKeys clears the hold.
        if (this.powerups == 0 || this.keysHeld) {
            return;
        }
        // Disposes the effects, resets messageState, and then triggers activeMenu with the
        // selected creature.
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i].dispose();
            this.effects[i] = null;
        }
        this.messageState = -1;
        this.effects = null;
        this.powerups = 0;
        this.keysHeld = false;
        if (this.activeMenu != null) {
            this.activeMenu.trigger(this.entities[2][this.selectedIndex]);
        }
    }

    /**
     * Sets the key mask, optionally holding it until released.
     */
    public final void setKeys(short heldKeys, boolean hold) {
        // allowedMask only gains bits here, while the held keys become the blocked mask
        // directly. Example: heldKeys 0x0C blocks actions 3 and 4 and adds 0xF3 to allowedMask.
        this.allowedMask |= 0xff ^ heldKeys;
        this.keyMask = heldKeys;
        this.keysHeld = hold;
        this.heldKeys = hold ? this.keyMask : 0;
    }

    /**
     * Updates the effective key mask from the held keys or the pressed mask.
     */
    public final void updateKeyMask() {
        if (this.keysHeld) {
            this.keyMask = this.heldKeys;
            return;
        }
        // A messageState above 100 means the stage-0 message sequence is still running. The first
        // update after it restricts allowedMask to 3 and ends the sequence, so keyMask becomes
        // 252.
        if (this.messageState > 100) {
            this.allowedMask = 3;
            this.messageState = -1;
            this.messageDeadline = -1L;
        }
        this.keyMask = (short) (0xff ^ this.allowedMask);
    }

    /**
     * Resets the state history ring buffers.
     */
    private void resetHistory() {
        // Every entry becomes empty: kind -100, position -1 and no uids.
        for (int i = 0; i < this.historyPositions.length; ++i) {
            this.historyPositions[i][0] = -1;
            this.historyPositions[i][1] = -1;
            this.historyKinds[i] = -100;
            for (int j = 0; j < this.historyIds[i].length; ++j) {
                this.historyIds[i][j] = -1;
            }
        }
    }

    /**
     * Drops the newest history entry by shifting the rest forward.
     *
     * @return false if checkConflict is set and another creature is listed in the newest entry
     */
    private boolean popHistory(boolean checkConflict, Creature entity) {
        // The conflict test fails when the newest entry lists any uid other than -1 and the given
        // creature's.
        if (checkConflict) {
            boolean conflict = false;
            for (int i = 0; i < this.historyIds[0].length && !conflict; ++i) {
                if (this.historyIds[0][i] == -1 || this.historyIds[0][i] == entity.uid) continue;
                conflict = true;
            }
            if (conflict) {
                return false;
            }
        }
        // Entries shift toward index 0, overwriting the newest one, and the last entry becomes
        // empty.
        for (int i = 0; i < this.historyPositions.length - 1; ++i) {
            this.historyPositions[i][0] = this.historyPositions[i + 1][0];
            this.historyPositions[i][1] = this.historyPositions[i + 1][1];
            this.historyKinds[i] = this.historyKinds[i + 1];
            this.historyFlags[i] = this.historyFlags[i + 1];
            for (int j = 0; j < this.historyIds[i].length; ++j) {
                this.historyIds[i][j] = this.historyIds[i + 1][j];
            }
        }
        this.historyKinds[this.historyPositions.length - 1] = -100;
        this.historyPositions[this.historyPositions.length - 1][0] = -1;
        this.historyPositions[this.historyPositions.length - 1][1] = -1;
        for (int j = 0; j < this.historyIds[this.historyPositions.length - 1].length; ++j) {
            this.historyIds[this.historyPositions.length - 1][j] = -1;
        }
        return true;
    }

    /**
     * Copies the leader's state onto a following creature and marks it in the history entries.
     */
    public final void relinkEntity(Creature creature, Creature leader, int creatureX) {
        // Only a creature without flag 128, not inactive and not climbing (-1) copies the leader.
        // Its flags are reset, its state bits become the leader's masked with 0x903, and its
        // orientation is copied. Its state becomes 3 with flag 256 or 2 without, unless flag 2048
        // is set or it is attacking.
        if (!creature.hasFlag(128) && !creature.inactive && creature.climbing == -1) {
            creature.flags = 0;
            creature.stateBits = leader.stateBits & 0x903;
            if (!creature.hasFlag(2048) && !creature.attacking) {
                creature.setState(creature.hasFlag(256) ? (byte) 3 : (byte) 2);
            }
            creature.orientation = leader.orientation;
        }
        // The creature is then listed in every occupied entry it is not in yet, except the newest
        // when creatureX equals that entry's x. An entry with three ids already is skipped.
        if (!creature.inactive || creature.cellX != 22) {
            for (int i = 0; i < this.historyKinds.length && this.historyKinds[i] != -100; ++i) {
                boolean listed = false;
                for (int j = 0; j < this.historyIds[i].length; ++j) {
                    if (this.historyIds[i][j] == creature.uid) {
                        listed = true;
                    }
                }
                if (!listed && (i != 0 || creatureX != this.historyPositions[i][0])) {
                    for (int j = 0; j < this.historyIds[i].length; ++j) {
                        if (this.historyIds[i][j] == -1) {
                            this.historyIds[i][j] = creature.uid;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Records a movement action of a creature in the history ring buffer.
     */
    public final void trackHistory(byte action, Creature creature, short x, short y) {
        // Four cases replace the insert. At the newest entry's x, a kind equal to -action for
        // actions 5 and 6, or action 3 over kind 4, pops that entry if no other creature uses it.
        // 5 over 6, or 6 over 5, pops it without the check and then still inserts. 5 over -5, or 6
        // over -6, at any x pops with the check. Repeating 5 or 6 adds nothing.
        boolean detected = false;
        if (this.historyPositions[0][0] == x && ((action == 5 || action == 6) && -this.historyKinds[0] == action || action == 3 && this.historyKinds[0] == 4)) {
            if (this.popHistory(true, creature)) {
                detected = true;
            }
        } else if (action == 5 && this.historyKinds[0] == 6 || action == 6 && this.historyKinds[0] == 5) {
            this.popHistory(false, creature);
        } else if (action == 5 && this.historyKinds[0] == -5 || action == 6 && this.historyKinds[0] == -6) {
            if (this.popHistory(true, creature)) {
                detected = true;
            }
        } else if ((action == 5 || action == 6) && action == this.historyKinds[0]) {
            detected = true;
        }
        if (!detected) {
            /* Shift all entries back and insert the new entry in front */
            for (int i = this.historyPositions.length - 2; i >= 0; --i) {
                if (this.historyKinds[i] == -100) continue;
                this.historyPositions[i + 1][0] = this.historyPositions[i][0];
                this.historyPositions[i + 1][1] = this.historyPositions[i][1];
                this.historyKinds[i + 1] = this.historyKinds[i];
                this.historyFlags[i + 1] = this.historyFlags[i];
                for (int j = 0; j < this.historyIds[i].length; ++j) {
                    this.historyIds[i + 1][j] = this.historyIds[i][j];
                    this.historyIds[i][j] = -1;
                }
            }
            this.historyKinds[0] = action;
            this.historyFlags[0] = creature.hasFlag(1);
            this.historyPositions[0][0] = x;
            this.historyPositions[0][1] = y;
            for (int i = 0; i < this.historyIds[0].length; ++i) {
                if (this.historyIds[0][i] != -1) continue;
                this.historyIds[0][i] = creature.uid;
                return;
            }
        }
    }

    /**
     * Finds the oldest history entry the creature has not used yet and checks whether it applies.
     *
     * @return the entry index, or -1
     */
    public final byte matchHistory(Creature creature, boolean action, boolean state) {
        // Only the oldest entry the creature has not used is examined. Option 0 comes from state.
        // Option 1 needs the same facing, y within 1 px, and x reached within 2 px in the facing
        // direction. Option 2 is a kind-6 entry for a creature without flag 1, or kind 5 with flag
        // 1, recorded with the other facing. With action set, the creature is listed in the entry;
        // options 0 and 1 return its index and option 2 returns -1.
        boolean skip = false;
        for (int i = this.historyPositions.length - 1; i >= 0; --i) {
            if (this.historyKinds[i] != -100) {
                for (int j = 0; j < this.historyIds[i].length && !skip; ++j) {
                    if (this.historyIds[i][j] == creature.uid) {
                        skip = true;
                    }
                }
                if (!skip) {
                    int opt = -1;
                    if (state) {
                        opt = 0;
                    } else if (this.historyFlags[i] == creature.hasFlag(1) && creature.posY >= this.historyPositions[i][1] - 1
                            && creature.posY <= this.historyPositions[i][1] + 1
                            && (creature.hasFlag(1) && creature.posX <= this.historyPositions[i][0] + 2
                            || creature.hasFlag(2) && creature.posX >= this.historyPositions[i][0] - 2)) {
                        opt = 1;
                    } else if ((this.historyKinds[i] == 6 && !creature.hasFlag(1) || this.historyKinds[i] == 5 && creature.hasFlag(1))
                            && this.historyFlags[i] != creature.hasFlag(1)
                            && creature.posY >= this.historyPositions[i][1] - 1 && creature.posY <= this.historyPositions[i][1] + 1
                            && (creature.hasFlag(1) && creature.posX <= this.historyPositions[i][0] + 2
                            || creature.hasFlag(2) && creature.posX >= this.historyPositions[i][0] - 2)) {
                        opt = 2;
                    }
                    if (opt >= 0) {
                        if (action) {
                            for (int j = 0; j < this.historyIds[i].length; ++j) {
                                if (this.historyIds[i][j] == -1) {
                                    this.historyIds[i][j] = creature.uid;
                                    break;
                                }
                            }
                        }
                        if (opt < 2) {
                            return (byte) i;
                        }
                    }
                    return -1;
                }
                skip = false;
            }
        }
        return -1;
    }

    /**
     * Returns the X of the oldest unused history entry near the creature's row, or -1.
     */
    public final short historyX(Creature creature, byte kind) {
        boolean skip = false;
        for (int i = this.historyPositions.length - 1; i >= 0; --i) {
            // Entries with a negative kind, or more than 4 px from the creature's y, are skipped.
            // The oldest remaining entry the creature has not used gives the x.
            if (this.historyKinds[i] < 0 || Math.abs(this.historyPositions[i][1] - creature.posY) > 4) continue;
            for (int j = 0; j < this.historyIds[i].length; ++j) {
                if (this.historyIds[i][j] != creature.uid) continue;
                skip = true;
                break;
            }
            if (!skip) {
                return this.historyPositions[i][0];
            }
            skip = false;
        }
        return -1;
    }

    /**
     * Handles menu action commands from the menu screens.
     */
    public final void setScreen(byte type) {
        // Command 0 resumes a run and 1 starts a new one. Both load the stage's text slot and open
        // the briefing menu (type 3) in phase 11.
        switch (type) {
            case 0:
                this.restoreLevel(true);
                textLines = null;
                Oscillator.loadTextSlot(this.loadedLanguage, GameEngine.stageTextSlots[this.stage]);
                this.currentScreen.release();
                this.currentScreen = new MenuScreen((byte) 3);
                this.phase = 11;
                return;
            case 1:
                this.restoreLevel(false);
                textLines = null;
                Oscillator.loadTextSlot(this.loadedLanguage, GameEngine.stageTextSlots[this.stage]);
                this.currentScreen.release();
                this.currentScreen = new MenuScreen((byte) 3);
                this.phase = 11;
                return;
            // The exit item (7) has already opened MenuScreen's exit prompt, and a language
            // confirmed in the picker (14) was applied by writeSaveByte(0): nothing is left to do.
            case 7:
            case 14:
                return;
            // Command 8 returns to play and calls showNotify when paused.
            case 8:
                this.phase = 9;
                this.currentScreen.release();
                this.currentScreen = null;
                if (GameEngine.paused) {
                    this.display.showNotify();
                    return;
                }
                break;
            case 9:
            // Commands 9 and 18 retry with the total from before the attempt. 9 forces a fresh
            // load; 18 loads from the checkpoint when one was saved.
            case 18:
                this.totalScore = this.previousScore;
                if (type == 9) {
                    this.stateSaved = false;
                }
                this.loadLevel(this.stateSaved);
                this.phase = 9;
                this.currentScreen.release();
                this.currentScreen = null;
                return;
            case 10:
                // Command 10 leaves the level for the main menu and releases unused sprite sets.
                this.clearEntities(true);
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 0);
                return;
            case 50:
                // Commands 50, 51, 52 and 60 open menu types 10, 11, 12 and 13.
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 10);
                return;
            case 51:
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 11);
                return;
            case 52:
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 12);
                return;
            case 60:
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 13);
                return;
            case 61:
                // Command 61 resets save byte 4 and opens menu type 15.
                this.writeSaveByte((byte) 4, (byte) 0);
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 15);
                break;
            case 100:
                // Command 100 moves to the next stage, or to the ending after stage 7. After a
                // directly picked stage it returns to the main menu.
                if (!this.levelLocked) {
                    ++this.stage;
                    if (this.stage < 8) {
                        textLines = null;
                        Oscillator.loadTextSlot(this.loadedLanguage, GameEngine.stageTextSlots[this.stage]);
                        this.currentScreen.release();
                        this.currentScreen = new MenuScreen((byte) 3);
                        this.phase = 11;
                        return;
                    }
                    this.showResults();
                    return;
                }
                this.currentScreen.release();
                this.currentScreen = null;
                this.currentScreen = new MenuScreen((byte) 0);
                return;
            case 101:
                this.currentScreen.release();
                this.currentScreen = null;
                // Command 101 starts the current stage with a fresh load.
                this.loadLevel(false);
                this.phase = 9;
                return;
            case 102:
                // Command 102 scores the level and shows result menu type 2.
                this.currentScreen.release();
                this.currentScreen = null;
                this.updateScore();
                this.currentScreen = new MenuScreen((byte) 2);
                this.phase = 10;
                return;
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                /* Direct stage selection */
                this.currentScreen.release();
                this.currentScreen = null;
                // Commands 103 to 109 pick stage 0 or stages 2 to 7; no command picks stage 1.
                // Setting levelLocked keeps this run from saving progress.
                switch (type) {
                    case 103:
                        this.stage = 0;
                        break;
                    case 104:
                        this.stage = 2;
                        break;
                    case 105:
                        this.stage = 3;
                        break;
                    case 106:
                        this.stage = 4;
                        break;
                    case 107:
                        this.stage = 5;
                        break;
                    case 108:
                        this.stage = 6;
                        break;
                    case 109:
                        this.stage = 7;
                        break;
                    default:
                        break;
                }
                this.levelLocked = true;
                textLines = null;
                this.highScoreRank = -1;
                Oscillator.loadTextSlot(this.loadedLanguage, GameEngine.stageTextSlots[this.stage]);
                this.currentScreen = new MenuScreen((byte) 3);
                this.phase = 11;
                this.phase = 11;
                return;
            default:
                break;
        }
    }

    /**
     * Loads the saved names from the text slots of the current language.
     */
    private void loadMenuLabels() {
        String[] names = new String[10];
        boolean isError = false;
        // After each loadTextSlot call, textLines[1] is taken as that slot's name.
        Oscillator.loadLanguageTexts(this.loadedLanguage);
        if (this.currentScreen != null) {
            this.currentScreen.loadLists();
        }
        for (int i = 0; i < 10; ++i) {
            try {
                Oscillator.loadTextSlot(this.loadedLanguage, (byte) i);
                if (textLines != null) {
                    names[i] = textLines[1];
                } else {
                    isError = true;
                }
            } catch (Exception ex) {
                isError = true;
            }
            // At the first failing slot, the first seven names gathered become levelNames, with
            // null for the missing ones. If all ten slots load, levelNames is left as it was.
            if (isError) {
                levelNames = new String[7];
                for (int j = 0; j < levelNames.length; ++j) {
                    levelNames[j] = names[j];
                }
                return;
            }
        }
    }

    /**
     * Increments a counter of the current level.
     */
    public final void incrementCounter(byte type) {
        // type must be 0 to 4, the length of counters.
        ++this.counters[type];
    }

    /**
     * Computes the level bonuses, adds them to the total score and stores it,
     * then awards the medals.
     */
    private void updateScore() {
        // On stage 1, the pending stage-0 values are added back first. They are cleared only on a
        // win, so a failed attempt keeps them for the retry.
        if (this.stage == 1) {
            this.timeBonus += this.pendingTimeBonus;
            this.coinBonus += this.pendingCoinBonus;
            this.enemyBonus += this.pendingEnemyBonus;
            this.distanceBonus += this.pendingDistanceBonus;
            this.rating += this.pendingRating;
            for (int i = 0; i < this.pendingCounters.length; ++i) {
                this.counters[i] += this.pendingCounters[i];
            }
            if (this.showingResult) {
                this.pendingTimeBonus = 0L;
                this.pendingCoinBonus = 0L;
                this.pendingEnemyBonus = 0L;
                this.pendingDistanceBonus = 0L;
                this.pendingRating = 0;
                for (int i = 0; i < this.pendingCounters.length; ++i) {
                    this.pendingCounters[i] = 0;
                }
            }
        }
        // timeBonus and coinBonus are recomputed from the counters. distanceBonus adds 50000 plus
        // 5000 per health point for each party member. Example: counters[3] at 4 gives 40000;
        // counters[0] at 2 and counters[2] at 1 give 10000.
        this.timeBonus = this.counters[3] * 5 * 2000;
        this.coinBonus = (this.counters[0] + this.counters[2] * 3) * 2000;
        for (int i = 0; i < this.entityCounts[2]; ++i) {
            this.distanceBonus += 50000 + ((Actor) this.entities[2][i]).health * 5000;
        }
        // previousScore keeps the total from before this call so that setScreen 9 and 18 can
        // restore it. The new total is stored in record 3 as a big-endian long.
        this.previousScore = this.totalScore;
        this.totalScore += this.timeBonus + this.coinBonus + this.enemyBonus + this.distanceBonus;
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(this.totalScore);
            data = baos.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                dos.close();
            } catch (Exception ex) {}
        }
        Oscillator.writeRecord(3, data);
        int total;
        // The rating needs counters[1] at 0 and a positive sum of counters 0, 2 and 3. Example:
        // counters 0 = 1, 2 = 0 and 3 = 3 give 75 percent, which is above 74, so rating 3. Medals
        // for the rating are counted only on a win.
        if (this.counters[1] == 0 && (total = this.counters[0] + this.counters[2] + this.counters[3]) > 0) {
            int enemyPct;
            if ((enemyPct = this.counters[3] * 100 / total) > 74) {
                this.rating = 3;
                if (this.showingResult) {
                    ++this.goldCount;
                }
            } else if (enemyPct > 40) {
                this.rating = 2;
                if (this.showingResult) {
                    ++this.silverCount;
                }
            } else {
                this.rating = 1;
                if (this.showingResult) {
                    ++this.bronzeCount;
                }
            }
        }
        // Stars are rated only when counters[4] is 0 and the party is still loaded (not after the
        // ending). Fallen creatures count their full maxHealth as lost.
        if (this.counters[4] == 0 && this.entityCounts[2] > 0) {
            // Example: two members with maxHealth 10, one at 6 health and no falls, give 4 lost of
            // 20. That is 20 percent, so 2 stars and a silver medal, counted whether or not the
            // level was won.
            int lost = 0;
            if (this.fallenCreatures != null) {
                for (int j = 0; j < this.fallenCreatures.length; ++j) {
                    lost += this.fallenCreatures[j].maxHealth;
                }
            }
            int maxTotal = lost;
            for (int j = 0; j < this.entityCounts[2]; ++j) {
                maxTotal += ((Creature) this.entities[2][j]).maxHealth;
                lost += ((Creature) this.entities[2][j]).maxHealth - ((Actor) this.entities[2][j]).health;
            }
            int lostPct;
            if ((lostPct = lost * 100 / maxTotal) == 0) {
                this.stars = 3;
                ++this.goldCount;
                return;
            }
            if (lostPct <= 40) {
                this.stars = 2;
                ++this.silverCount;
                return;
            }
            this.stars = 1;
            ++this.bronzeCount;
        }
    }

    /**
     * Loads the high score list, creating the default list if none is stored.
     */
    public final void loadHighScores() {
        byte[] data = Oscillator.readRecord(2);
        // A missing record creates the defaults (6 - i) * 200000, from 1200000 down to 400000, and
        // saves them. Otherwise each score is read from four big-endian bytes.
        this.highScores = new long[5];
        if (data == null) {
            for (int i = 0; i < this.highScores.length; ++i) {
                this.highScores[i] = (this.highScores.length - i + 1) * 200000;
            }
            this.saveHighScores();
            return;
        }
        int offset = 0;
        for (int i = 0; i < this.highScores.length; ++i) {
            this.highScores[i] = ((data[offset++] & 0xFF) << 24) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 0);
        }
    }

    /**
     * Saves the high score list.
     */
    private void saveHighScores() {
        // Each score is written as its low 32 bits in four bytes, high byte first.
        byte[] data = new byte[this.highScores.length << 2];
        for (int i = 0; i < this.highScores.length; ++i) {
            data[i << 2] = (byte) ((this.highScores[i] & -16777216L) >> 24);
            data[(i << 2) + 1] = (byte) ((this.highScores[i] & 0xFF0000L) >> 16);
            data[(i << 2) + 2] = (byte) ((this.highScores[i] & 65280L) >> 8);
            data[(i << 2) + 3] = (byte) (this.highScores[i] & 255L);
        }
        Oscillator.writeRecord(2, data);
    }

    /**
     * Inserts a score into the high score list if it qualifies.
     *
     * @return the rank reached, or -1
     */
    public final int recordScore(long score) {
        int result = -1;
        if (this.highScores == null) {
            this.loadHighScores();
        }
        // The score goes before the first lower entry, equal scores stay ahead of it, and the last
        // entry drops off. Example: with 1200000, 1000000, 800000, 600000 and 400000, a score of
        // 900000 takes rank 2. Nothing is saved when the score does not rank.
        int position = 0;
        while (position < this.highScores.length) {
            if (this.highScores[position] >= score) {
                ++position;
                continue;
            }
            for (int i = this.highScores.length - 1; i > position; --i) {
                this.highScores[i] = this.highScores[i - 1];
            }
            this.highScores[position] = score;
            result = position;
            break;
        }
        if (result != -1) {
            this.saveHighScores();
        }
        this.highScoreRank = result;
        return result;
    }

    /**
     * Marks the entities near and inside the view and rebuilds the hero and player update lists.
     */
    public final void rebuildSpatialIndex() {
        this.nearbyHeroes.removeAllElements();
        this.nearbyPlayers.removeAllElements();
        // The wide zone reaches one view width past each side and 20 px above and below; the near
        // zone reaches 15 px past each side. Example: viewX 100 and viewW 176 give a wide zone
        // from -76, 528 px wide, and a near zone from 85, 206 px wide.
        int tx = this.viewport.viewX - this.viewport.viewW;
        int ty = this.viewport.viewY - 20;
        int tw = this.viewport.viewW * 3;
        int th = this.viewport.viewH + 40;
        int nearX = this.viewport.viewX - 15;
        int nearW = this.viewport.viewW + 30;
        for (int i = 0; i < this.entities.length; ++i) {
            for (int j = 0; j < this.entityCounts[i]; ++j) {
                this.entityFlags[i][j] = 0;
                Sprite entity;
                if ((entity = this.entities[i][j]) != null && entity.collidesWith(tx, ty, tw, th)) {
                    this.entityFlags[i][j] = -1;
                    if (entity.collidesWith(nearX, this.viewport.viewY, nearW, this.viewport.viewH)) {
                        this.entityFlags[i][j] = 1;
                    }
                    if (entity instanceof Hero) {
                        this.nearbyHeroes.addElement(entity);
                        continue;
                    }
                    if (!(entity instanceof Player)) continue;
                    this.nearbyPlayers.addElement(entity);
                    continue;
                }
                // Heroes outside the wide zone stay in nearbyHeroes while they are ready.
                if (!(entity instanceof Hero)) continue;
                if (!((Hero) entity).ready) continue;
                this.nearbyHeroes.addElement(entity);
            }
        }
    }

    /**
     * Clears the cheat-code flags.
     */
    private static void clearCheatFlags() {
        for (int i = 0; i < cheatFlags.length; ++i) {
            cheatFlags[i] = false;
        }
    }

    /**
     * Vibrates the device for the given duration in milliseconds.
     *
     * @param durationMs vibration duration in milliseconds
     * @param force if true, always vibrate (ignore user preference)
     */
    public static void vibrate(int durationMs, boolean force) {
        // 50 ms is added to every request. vibrateMode 1 disables unforced vibration, and
        // subIndices[1] must be 0 for one to run.
        durationMs += 50;
        if (GameEngine.vibrateMode == 1 && !force) {
            return;
        }
        if (force || MenuScreen.subIndices[1] == 0) {
            // Unforced requests are dropped until vibrateUntil, which is set to 100 ms past the
            // end of the last vibration. Example: 200 ms asked at time 1000 runs for 250 ms and
            // blocks further requests until 1350.
            if (!force && currentTime <= vibrateUntil) {
                return;
            }
            vibrateUntil = currentTime + durationMs + 100L;
            try {
                Display.getDisplay(AcenMIDlet.instance).vibrate(durationMs);
            } catch (Exception ex) {}
        }
    }
}
