/*
 * Runs every screen of the game outside play itself, plus the wrapper around play, as a state
 * machine. The static byte state decides what paint draws and how keyPressed reacts, and setState
 * is the normal way between screens; it clears the per-screen counters frameCounter, menuIndex,
 * awaitingRecord and scrollOffset. Drawing is deferred: each screen queues images, text and boxes
 * through SpriteManager with a depth value, and paint ends by sorting that queue by depth, drawing
 * it and emptying it. Counters such as frameCounter and menuIndex change meaning per screen,
 * serving as animation clock, page number, cursor or paint count. Weapon ownership, money and
 * level progress live in static fields and are written to, and read back from, a single RMS record
 * in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game menu canvas — handles all screens, menus, input, rendering layers
public final class GameCanvas extends Canvas {

    // ---- screen dimensions ----
    public static final int SCREEN_WIDTH = 320;
    /**
     * The 320 by 240 size also appears elsewhere: pixelBuffer has 76800 = 320 * 240 entries, and
     * several box calls use literal widths 321 and 322. Changing the size means changing those
     * values too.
     */
    public static final int SCREEN_HEIGHT = 240;
    public static final int ZERO_A = 0;
    public static final int ZERO_B = 0;

    /**
     * offsetX and offsetY shift most menu drawing. setState puts them back to 0 for the new-game,
     * briefing, hints and loading screens, and choosing the main menu from the in-game menu clears
     * them as well.
     */
    public static int offsetX = ZERO_A;
    public static int offsetY = ZERO_B;

    // ---- fonts ----
    protected static final Font fontSmall = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font fontDefault = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font fontLarge = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // ---- input keys ----
    public static final int KEY_UP = -1;
    /**
     * The negative values are device key codes compared directly with keyPressed's argument. Digit
     * keys are matched as the characters '2', '4', '5', '6' and '8', because MIDP reports them by
     * their character codes.
     */
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_BACK = -11;
    public static final int KEY_MENU = -8;
    /**
     * '#' is 35, the same value as Canvas.KEY_POUND.
     */
    public static final byte KEY_POUND = '#';

    // ---- state constants ----
    protected static final byte STATE_NONE = -1;
    /**
     * The state values are bytes tested in the switches of paint and keyPressed. The value 13 is
     * skipped, and STATE_NONE at -1 is the only state at or below zero, which is what the state <=
     * 0 tests in showNotify and hideNotify pick out.
     */
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_NEW_GAME = 2;
    protected static final byte STATE_GAME_MENU = 3;
    protected static final byte STATE_OPTIONS = 4;
    protected static final byte STATE_HELP_PAGES = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_GAME = 7;
    protected static final byte STATE_SAVE = 8;
    /**
     * STATE_PAUSE shares its drawing with STATE_EXIT, and the two differ in how they are left.
     * Pause returns to STATE_GAME through setState, while STATE_EXIT restores savedState directly.
     */
    protected static final byte STATE_PAUSE = 9;
    protected static final byte STATE_MODE = 10;
    protected static final byte STATE_MODE_SELECT = 11;
    protected static final byte STATE_BRIEFING = 12;
    protected static final byte STATE_MUSIC_PROMPT = 14;
    protected static final byte STATE_RESULT = 15;
    protected static final byte STATE_CHARACTER = 16;
    protected static final byte STATE_CONTINUE = 17;
    protected static final byte STATE_SHOP = 18;
    protected static final byte STATE_DEPOT = 19;
    protected static final byte STATE_QUIT = 20;
    protected static final byte STATE_MAIN_MENU = 21;
    protected static final byte STATE_CHAPTER_SELECT = 22;
    protected static final byte STATE_LEVEL_SELECT = 23;
    protected static final byte STATE_HINTS = 24;
    protected static final byte STATE_DIFFICULTY = 25;
    /**
     * STATE_EXIT is entered only from hideNotify, which keeps the interrupted state in savedState.
     */
    protected static final byte STATE_EXIT = 26;

    // ---- runtime state ----
    static byte state = STATE_MUSIC_PROMPT;
    /**
     * The canvas starts at the music prompt, not at the intro. previousState holds only one step
     * of history, so options, help and about return to whichever screen opened them, and the next
     * setState overwrites it.
     */
    static byte previousState = STATE_MUSIC_PROMPT;
    /**
     * Its meaning depends on the screen. It is the intro clock, the loading progress (0..160 in
     * steps of 2), the page number on help and about, and the confirmation-animation step in mode
     * select.
     */
    static int frameCounter = 0;
    /**
     * It is the cursor row on menus, but on the continue and quitting screens it counts paints
     * instead. setState always sets it to 0.
     */
    static int menuIndex = 0;
    static int spareCounter = 0;
    public static int frameCount = 0;
    public static int spareValueA = 0;
    public static int spareValueB = 0;
    /**
     * While true, keyPressed drops every key in STATE_GAME before the play field sees it.
     */
    public static boolean locked = false;

    /**
     * The play field is updated and painted in STATE_GAME, and painted alone behind the training
     * briefing and the hints screen. shuffleIndices also borrows its random generator.
     */
    GameWorld gameStage;
    /**
     * The field is static so startMusic and toggleMusic can reach it. It is replaced by a new
     * player when the intro reaches step 18.
     */
    static MusicPlayer music;
    int musicFlag = 0;

    // ---- weapon economy ----
    static byte[] weaponsOwned = {1, 0, 0, 0, 0, 0, 0};
    /**
     * weaponsOwned and weaponEquipped run parallel to the rows of weaponTable, one byte flag per
     * weapon, where 1 means owned or equipped. The depot keeps at most one equipped flag set,
     * getEquippedWeapon turns the flags into an index, and weapon 0 starts both owned and
     * equipped.
     */
    static byte[] weaponEquipped = {1, 0, 0, 0, 0, 0, 0};

    byte[] pixelBackBuffer;

    // per-weapon stats; column 0 is the price
    public static int[][] weaponTable = {
            {    0, 4, 3, 68, 2, 40, 1},
            { 5000, 4, 4, 72, 2, 30, 2},
            {18000, 4, 5, 78, 4, 30, 3},
            {40000, 4, 5, 82, 6, 30, 4},
            {85000, 6, 6, 85, 8, 20, 4},
            {150000,6, 7, 89, 8, 10, 6},
            {500000,6, 9, 99,10, 10, 9},
    };

    /**
     * Money is spent only in the shop and is saved and loaded with the progress record, so the
     * 2000 start applies while no record has been read.
     */
    public static int money = 2000;

    int[] weaponSlots = {4, 4, 5, 6, 4, 6};

    /**
     * The constructor sets this, so static code can reach the canvas.
     */
    static GameCanvas instance;

    // colour palette
    protected static final int[] palette = {
            0x3A2206, 0xB2A98D, 0x481000, 0xE6D980, 0x481000,
            0xFFF6B7, 0x191919, 0x7F7F7F
    };

    /**
     * Picks the loading tip; shuffleIndices uses gameStage's generator instead of this one.
     */
    Random random;

    // sprite rect tables
    byte[][] spriteRectsA = {{40, 0, 20, 16}, {20, 17, 61, 16}, {32, 34, 38, 14}};
    /**
     * Entry 0 marks an owned weapon in the shop and an owned but unequipped one in the depot;
     * entry 1 marks the equipped weapon in the depot.
     */
    byte[][] spriteRectsB = {{34, 0, 37, 16}, {27, 16, 50, 16}, {0, 33, 98, 16}};
    /**
     * Picked as menuIndex + 1 in the shop and depot, so entries 1..7 belong to weapons 0..6. The 8
     * entries keep that index in range for menuIndex 0..6.
     */
    static byte[][] spriteRectsC = {
            {33, 0, 41, 12}, {12, 14, 83, 12}, {6, 29, 95, 12},
            {20, 42, 65, 12}, {23, 55, 59, 12}, {17, 68, 77, 12},
            {31, 81, 47, 12}, {0, 94, 107, 14}};
    /**
     * Seven labels, one per weaponTable column, picked as scrollIndex + row in the shop and depot
     * stat panels.
     */
    byte[][] spriteRectsD = {
            {42, 0, 29, 12}, {28, 13, 60, 14}, {42, 28, 29, 14},
            {32, 43, 54, 12}, {35, 57, 48, 14}, {31, 72, 60, 14},
            {0, 86, 113, 14}};
    /**
     * Eleven menu labels picked by index. The main menu uses 1..6, the new-game menu uses 8..10,
     * and the in-game menu uses 7, 3, 4, 5 and 0.
     */
    short[][] spriteRectsE = {
            {0, 0, 84, 12}, {0, 14, 84, 12}, {0, 28, 84, 12},
            {0, 43, 84, 14}, {0, 59, 84, 14}, {0, 75, 84, 12},
            {0, 89, 84, 12}, {0, 103, 84, 12}, {0, 117, 84, 14},
            {0, 131, 84, 14}, {0, 147, 84, 12}};

    // menu arrow animation phase
    static int arrowPhase = 0;

    // story chapter texts (Chinese)
    String[] storyTexts = {
            "\u6b63\u534812\u70b925\u5206\uff0c\u5e02\u4e2d\u5fc3\u906d\u5230\u4e00\u7fa4\u6b66\u88c5\u6050\u6016\u5206\u5b50\u7684\u88ad\u51fb,\u6050\u6016\u5206\u5b50\u7ed1\u67b6\u4e86\u5305\u62ec\u5e02\u957f\u5728\u5185\u7684\u5f88\u591a\u653f\u5e9c\u8981\u5458,\u8b66\u65b9\u5df2\u6d3e\u51fa\u4e86\u4eba\u624b\u548c\u6050\u6016\u5206\u5b50\u8fdb\u884c\u4e86\u6fc0\u70c8\u4ea4\u706b,\u7531\u4e8e\u6050\u6016\u5206\u5b50\u706b\u529b\u5f3a\u52b2.\u8b66\u65b9\u8bf7\u6c42\u6d3e\u51fa\u72d9\u51fb\u624b\u652f\u63f4.",
            "\u4e0b\u53483\u70b905\u5206\uff0c\u6b66\u88c5\u6050\u6016\u5206\u5b50\u5c0f\u5934\u76ee\u4e8e\u5e02\u653f\u5e9c\u5927\u697c\u623f\u88ab\u51fb\u6740,\u5176\u4f59\u7ed1\u532a\u89c1\u72b6\u631f\u6301\u5e02\u957f\u9003\u6563,\u636e\u7ebf\u62a5\u79f0\u4ed6\u4eec\u5df2\u5feb\u901f\u8fdb\u5165B\u533a\u9ad8\u901f\u516c\u8def\uff0c\u5728\u4ed6\u4eec\u9003\u8131\u4e4b\u524d\u5fc5\u987b\u8425\u6551\u5e02\u957f\u3002",
            "\u665a\u95f48\u70b913\u5206\uff0c\u7ecf\u8fc7\u6570\u5c0f\u65f6\u7684\u8ffd\u8e2a\u5e76\u672a\u53d1\u73b0\u5e02\u957f\u8e2a\u8ff9\uff0c\u5e02\u6c11\u4eec\u4e5f\u56e0\u6b64\u4e00\u5ea6\u8fdb\u5165\u6050\u614c\u72b6\u6001\uff0c\u4f46\u636e\u53ef\u9760\u6d88\u606f\uff0c\u8b66\u65b9\u5df2\u641c\u5bfb\u5230\u8fd9\u7fa4\u6b66\u88c5\u6050\u6016\u5206\u5b50\u7684\u5de2\u7a74\uff0c\u8bf7\u4f7f\u7528\u591c\u89c6\u955c\u5728\u57fa\u5730\u4e2d\u5c0f\u5fc3\u8fdb\u884c\u6f5c\u5165\u3002",
            "\u76ee\u524d\u5df2\u662f\u51cc\u66682\u70b927\u5206\uff0c\u770b\u6765\u72e1\u733e\u7684\u5bf9\u624b\u603b\u6bd4\u6211\u4eec\u5feb\u4e00\u6b65,\u5728\u4ed6\u4eec\u7684\u57fa\u5730\u4e2d\u5e76\u6ca1\u6709\u53d1\u73b0\u5e02\u957f\uff0c\u4f46\u5374\u4ece\u57fa\u5730\u4e2d\u5f97\u4e86\u90a3\u5e2e\u7ed1\u532a\u7684\u5934\u76ee\u5df2\u7ecf\u9003\u5230\u8c6a\u534e\u5ba2\u8f6e\u4e0a\u7684\u4fe1\u606f\uff0c\u8b66\u65b9\u8c03\u51fa\u4e86\u6570\u67b6\u76f4\u5347\u673a\u524d\u5f80\uff0c\u52a1\u5fc5\u5728\u5ba2\u8f6e\u9a76\u8fdc\u524d\u5230\u8fbe\u3002",
            "\u7b2c\u4e8c\u65e5\u65e9\u66689\u70b9\u6574\uff0c\u5728\u8b66\u65b9\u7684\u5939\u51fb\u4e0b\u5ba2\u8f6e\u7ec8\u88ab\u653b\u9677\uff0c\u7ed1\u532a\u5934\u76ee\u5728\u6fc0\u6218\u4e2d\u67b6\u673a\u9003\u8131,\u4f46\u6b64\u65f6\u8b66\u65b9\u4ee5\u5e03\u4e0b\u4e86\u4e25\u5bc6\u7684\u9632\u7ebf\uff0c\u4ed6\u4eec\u4ee5\u65e0\u8def\u53ef\u9003,\u72af\u7f6a\u5206\u5b50\u5b9a\u4f1a\u5728\u72d9\u51fb\u624b\u624b\u4e2d\u5f97\u5230\u5236\u88c1\u3002"
    };

    // training mode objective texts
    String[] trainingTexts = {
            "Training 1: Award: 100G", "Training 2: Award: 150G",
            "Training 3: Award: 250G", "Training 4: Award: 300G",
            "Training 5: Award: 550G", "Training 6: Award: 600G",
            "Training 7: Award: 700G", "Training 8: Award: 800G",
            "Training 9: Award: 1000G", "Training 10: Award: 2000G",
            "Training 11: Condition: 1.Done within a limited time. 2. Hit rate > 60%. Award: 2000G",
            "Training 12: Condition: 1.Done within a limited time. 2. Hit rate > 70%. Award: 2200G",
            "Training 13: Condition: 1.Done within a limited time. 2. Hit rate > 80%. Award: 2400G",
            "Training 14: Condition: 1.Done within a limited time. 2. Completion rate > 60%. Award: 3000G",
            "Training 15: Condition: 1.Done within a limited time. 2. Completion rate > 70%. Award: 3200G",
            "Training 16: Condition: 1.Done within a limited time. 2. Completion rate > 80%. Award: 3400G",
            "Training 17: Condition: 1.Done within a limited time. 2. Headshot rate > 40%. Award: 4000G",
            "Training 18: Condition: 1.Done within a limited time. 2. Headshot rate > 50%. Award: 4200G",
            "Training 19: Condition: 1.Done within a limited time. 2. Headshot rate > 60%. Award: 4400G",
            "Training 20: Condition: 1.Done within a limited time. 2. Headshot rate > 40%. 3. Hit rate > 60%. Award: 6000G"
    };

    // training hint texts
    String[][] hintTexts = {
            {"Please hit the enemy's breast.", "Please hit the enemy's arms and legs."},
            {"Please hit the enemy's breast.", "Please hit the enemy's arms and legs."},
            {"Please hit the enemy's breast.", "Please hit the enemy's arms and legs.", "Please hit the enemy's head."},
            {"Please hit the enemy's head."},
            {"Please hit the enemy's head."},
            {"Please hit the enemy's head."},
            {"Please hit the enemy's head."}
    };

    // scroll text offsets
    static int scrollOffset = -5;

    // screen shake timer and a spare timer
    static int shakeTimer = 0;
    static int spareTimer = 0;

    // sprite rect table
    byte[][] spriteRectsF = {
            {0, 0, 9, 9}, {9, 0, 9, 9}, {18, 0, 9, 9}, {27, 0, 9, 9},
            {36, 0, 10, 9}, {46, 0, 9, 9}, {55, 0, 9, 9}, {64, 0, 9, 9},
            {73, 0, 9, 9}, {82, 0, 9, 9}};

    // sprite rect table
    byte[][] spriteRectsG = {
            {0, 0, 35, 19}, {0, 20, 59, 18}, {0, 38, 60, 24}, {0, 62, 55, 28}};

    /**
     * Holds one ARGB int per screen pixel. The constructor fills it with 0x44000000, which is
     * black at alpha 0x44 (68 of 255, about a quarter opacity). Drawn with alpha processing, it
     * lays a dark veil over the training briefing.
     */
    int[] pixelBuffer = new int[76800];

    // sprite rect — loading screen logo pieces
    int[][] spriteRectsH = {
            {0, 0, 89, 19}, {0, 19, 113, 18}, {90, 0, 21, 15},
            {0, 37, 39, 12}, {40, 37, 13, 17}, {54, 37, 59, 4},
            {114, 0, 7, 26}};

    // random tips shown on loading screen
    String[] tipTexts = {
            "Tip: 0 Key: Scope on/off.",
            "Tip: # Key: The times of use of Instant Scope is limited.",
            "Tip: Please notice the supplies marked with '!'.",
            "Tip: Please notice the time limit.",
            "Tip: That hit hostage by mistake will be punished.",
            "Tip: Don't care for your bullets when encountering a Boss.",
            "Tip: A moving thing is hard to hit. Pay attention to its track.",
            "Tip: Only mission mode can be archived."
    };

    /**
     * Chosen once per loading screen, on the paint where frameCounter is still 0.
     * Math.abs(nextInt() % 8) keeps it in 0..7, one value per tip.
     */
    int tipIndex;

    // about screen lines
    private static final String[] aboutTexts = {
            "CS Sniper", "v1.0.0", "2012 Sample Studio",
            "All rights reserved.", "Developed by:", "Sample Dev Team",
            "Help and support:", "support@studio.example", "www.studio.example"
    };

    // help text lines
    public static final String[] helpTexts = {
            "Controls", "Directional pad/Num 2/4/6/8 key:", "Move aim.",
            "Num 5 key/OK key:", "Fire.", "Num 0 key:",
            "Change aiming/fast move mode.", "# key: ",
            "Use Instant Scope when scope open.",
            "Left soft key:", "In-game Menu/OK.", "Right soft key:",
            "Pause/resume."
    };

    /**
     * Holds the page count of whichever of help or about painted last. keyPressed bounds page
     * moves against it, so the value depends on that screen having painted at least once.
     */
    private int aboutPages;

    // ---- settings flags ----
    static boolean soundOn = true;
    static boolean flagAi = true;
    /**
     * Gates startMusic and toggleMusic; it is set by the music prompt and by the sound settings
     * screen.
     */
    static boolean musicEnabled = true;
    static boolean flagAf = true;
    static boolean flagS = false;

    // ---- save system ----
    public static byte[] saveIndexes = {0, 4, 4};
    public static int selectedLevel;
    public static byte[] saveBuffer;
    /**
     * In mode select it is true while the confirmation animation runs. Keys are ignored until
     * drawModeSelect commits the choice, and the setState it calls then clears the flag.
     */
    static boolean awaitingRecord = false;
    /**
     * openSave opens this handle, and it is closed after each save or load; the same static field
     * is reused every time.
     */
    static RecordStore recordStore;

    /**
     * Holds the state that hideNotify interrupted. The right soft key in STATE_EXIT restores it,
     * and showNotify checks it to decide whether to restart the music.
     */
    byte savedState;

    int spareIndex = 0;

    // sprite rects for the mode confirmation animation
    int[][] spriteRectsI = {{0, 0, 66, 50}, {66, 0, 114, 65}, {0, 65, 132, 112}, {25, 65, 11, 9}, {22, 85, 9, 9}};

    // sprite rect — small digit font
    byte[][] digitRects = {{0, 0, 6, 8}, {7, 0, 5, 8}, {12, 0, 6, 8}, {18, 0, 6, 8}, {24, 0, 6, 8}, {30, 0, 6, 8}, {36, 0, 6, 8}, {42, 0, 6, 8}, {48, 0, 6, 8}, {54, 0, 6, 8}};

    // sprite rect — large number font
    byte[][] numberRects = {{0, 0, 7, 9}, {9, 0, 5, 9}, {14, 0, 7, 9}, {21, 0, 7, 9}, {28, 0, 7, 9}, {35, 0, 7, 9}, {42, 0, 7, 9}, {49, 0, 7, 9}, {56, 0, 7, 9}, {63, 0, 7, 9}};

    /**
     * Top stat row in the shop and depot panels, kept in 0..3 by the up and down keys. setState
     * does not reset it, so it carries over between those two screens.
     */
    int scrollIndex = 0;

    // ---- level cleared flags ----
    public static byte[] levelCleared = {0, 0, 0, 0, 0};

    // icon sprite ids
    int[] levelIcons = {61, 62, 63};

    // achievement / stats labels
    String[] achievementLabels = {
            "Total score", "Total shots", "Hits", "Hit rate",
            "Shotheads", "Shothead rate", "Hostages killed by mistake",
            "Rate of kills by mistake", "Total time", "Time"
    };

    // achievement counters
    static int[] statValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Window height for the achievements and level lists, set to 8 on every paint of those
     * screens.
     */
    int visibleRows = 0;

    /**
     * Banner clock, advanced every second frame by drawMessageBanner. Steps 0..10 cover opening,
     * showing and closing.
     */
    public static int messageTimer = 0;
    public static boolean messageActive;

    static String messageText;

    // ---- weapon selection ----
    public static byte selectedWeapon = 0;
    /**
     * -1 means nothing is held. Otherwise it is the weapon selectedWeapon had before a difficulty
     * choice replaced it.
     */
    public static byte pendingWeapon = -1;

    /**
     * Does nothing while music is disabled or before a player exists; otherwise it asks the player
     * to play.
     */
    public static void startMusic() {
        if (musicEnabled && music != null) {
            music.play();
        }
    }

    /**
     * Flips the player under the same guard as startMusic. A caller turning music off must call it
     * before clearing musicEnabled, or the guard skips the toggle.
     */
    public static void toggleMusic() {
        if (musicEnabled && music != null) {
            music.toggle();
        }
    }

    /**
     * Sets instance, goes full screen, builds the play field, fills the overlay buffer, restores
     * saved progress and creates the music player. loadProgress runs before random and music exist
     * and uses neither.
     */
    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        gameStage = new GameWorld();
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x44000000;
        }
        // A failed load returns false and leaves the defaults, apart from story progress; the
        // result is not checked here.
        loadProgress();
        random = new Random();
        music = new MusicPlayer("bg.mid", -1);
    }

    // ---- state transition ----
    public static void setState(byte newState) {
        // Each screen's counters start over on entry: frameCounter, menuIndex and scrollOffset
        // return to their start values and awaitingRecord is cleared. Callers that need another
        // starting row, such as the sound settings screen, set menuIndex after this call.
        frameCounter = 0;
        // Only the state being left is kept, which lets options, help and about go back one step;
        // it is not a stack.
        previousState = state;
        state = newState;
        menuIndex = 0;
        awaitingRecord = false;
        scrollOffset = -5;
        // These four screens are drawn at the origin, so any menu offset is dropped.
        if (state == STATE_NEW_GAME || state == STATE_BRIEFING
                || state == STATE_HINTS || state == STATE_LOADING) {
            offsetX = 0;
            offsetY = 0;
        }
    }

    // ---- main menu ----
    private void drawMainMenu(int x, int y) {
        // The background is queued at depth 0, the arrows at depth 3 and the labels at depth 5, so
        // after sorting the labels sit above the arrows.
        SpriteManager.addImageById(100, offsetX, offsetY, 20, (byte) 0, 0);
        int[] iconIndices = {1, 2, 3, 4, 5, 6};
        byte[] arrowFrames = {0, 4, 5, 3, 1, 2};
        // Rows are 26 pixels apart starting at y 48. For example, row 2 has its label at offsetY +
        // 100 and its arrow at offsetY + 102.
        for (int i = 0; i < iconIndices.length; i++) {
            if (menuIndex == i) {
                // The selected row slides right by 2 pixels per paint, up to 10 pixels at
                // arrowPhase 5. Its arrow takes the 20-pixel strip of image 84 at source y
                // arrowFrames[arrowPhase] * 20.
                SpriteManager.addImageShorts(83, offsetX + 45 + arrowPhase * 2,
                        offsetY + 48 + i * 26, spriteRectsE[iconIndices[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10 + arrowPhase * 2,
                        offsetY + 50 + i * 26, 0, arrowFrames[arrowPhase] * 20,
                        98, 20, 36, (byte) 0, 3);
                // arrowPhase is shared by every row and every menu. It advances once per paint
                // and, after passing the last frame, stays at 5, so the arrow holds strip 2. Key
                // handlers reset it to 0 so a newly selected row replays the slide.
                arrowPhase++;
                if (arrowPhase >= arrowFrames.length) {
                    arrowPhase = 5;
                }
            } else {
                // Unselected rows use the top strip (source y 0) and do not slide.
                SpriteManager.addImageShorts(83, offsetX + 45, offsetY + 48 + i * 26,
                        spriteRectsE[iconIndices[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10, offsetY + 50 + i * 26,
                        0, 0, 98, 20, 36, (byte) 0, 3);
            }
        }
    }

    // ---- shop / start sub-menu ----
    private void drawNewGameMenu(int x, int y) {
        // The background and the corner label use the x and y arguments, while the rows use
        // offsetX and offsetY. paint passes the offsets, so both line up.
        SpriteManager.addImageById(100, x, y, 20, (byte) 0, 0);
        SpriteManager.addImageBytes(27, x + SCREEN_WIDTH - 40, y + SCREEN_HEIGHT - 30,
                spriteRectsA[2], 20, (byte) 0, 1);

        // Three rows, in the order keyPressed maps menuIndex 0, 1 and 2 to shop, depot and start.
        // rowY picks their labels from spriteRectsE.
        int[] rowIndices = {0, 1, 2};
        byte[] arrowFrames = {0, 4, 5, 3, 1, 2};
        byte[] rowY = {8, 9, 10};

        for (int i = 0; i < rowIndices.length; i++) {
            if (menuIndex == i) {
                SpriteManager.addImageShorts(83, offsetX + 45 + arrowPhase * 2,
                        offsetY + 48 + i * 26, spriteRectsE[rowY[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10 + arrowPhase * 2,
                        offsetY + 50 + i * 26, 0, arrowFrames[arrowPhase] * 20,
                        98, 20, 36, (byte) 0, 3);
                arrowPhase++;
                if (arrowPhase >= arrowFrames.length) {
                    arrowPhase = 5;
                }
            } else {
                SpriteManager.addImageShorts(83, offsetX + 45, offsetY + 48 + i * 26,
                        spriteRectsE[rowY[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10, offsetY + 50 + i * 26,
                        0, 0, 98, 20, 36, (byte) 0, 3);
            }
        }
    }

    // ---- in-game menu ----
    private void drawExtraMenu(int x, int y) {
        // Five rows start 18 pixels lower than the main menu, at y 66. keyPressed maps them to
        // resume, sound, help, about and main menu.
        SpriteManager.addImageById(100, offsetX, offsetY, 20, (byte) 0, 0);
        int[] iconIndices = {7, 3, 4, 5, 0};
        byte[] arrowFrames = {0, 4, 5, 3, 1, 2};

        for (int i = 0; i < iconIndices.length; i++) {
            if (menuIndex == i) {
                SpriteManager.addImageShorts(83, offsetX + 45 + arrowPhase * 2,
                        offsetY + 66 + i * 26, spriteRectsE[iconIndices[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10 + arrowPhase * 2,
                        offsetY + 68 + i * 26, 0, arrowFrames[arrowPhase] * 20,
                        98, 20, 36, (byte) 0, 3);
                arrowPhase++;
                if (arrowPhase >= arrowFrames.length) {
                    arrowPhase = 5;
                }
            } else {
                SpriteManager.addImageShorts(83, offsetX + 45, offsetY + 66 + i * 26,
                        spriteRectsE[iconIndices[i]], 33, (byte) 0, 5);
                SpriteManager.addImageRegion(84, offsetX - 10, offsetY + 68 + i * 26,
                        0, 0, 98, 20, 36, (byte) 0, 3);
            }
        }
        drawSoftKeys("OK", "");
    }

    // ---- intro animation ----
    private void drawIntro(Graphics g) {
        // frameCounter advances only on even frameCount values and stops at 59, so each step lasts
        // about two paints. Logo 87 shows for steps 0..8 and logo 115 for steps 9..17, on a white
        // screen.
        if (frameCounter < 18) {
            SpriteManager.fillBackground(g, 0xFFFFFF);
            if (frameCounter < 9) {
                SpriteManager.addImageById(87, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 1);
            } else if (frameCounter < 18) {
                SpriteManager.addImageById(115, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 1);
            }
        } else if (frameCounter < 35) {
            // At step 18 a fresh player replaces the constructor's and control passes to the music
            // prompt; setState also puts frameCounter back to 0.
            music = new MusicPlayer("bg.mid", -1);
            setState(STATE_MUSIC_PROMPT);
        } else if (frameCounter < 42) {
            SpriteManager.releaseImage(115);
            SpriteManager.releaseImage(87);
        } else if (frameCounter < 51) {
            SpriteManager.fillBackground(g, 0);
            SpriteManager.addTextPair((byte) 4, "Loading", SCREEN_WIDTH / 2,
                    SCREEN_HEIGHT / 2, 17, palette[6], palette[5], 4);
            if (frameCounter == 52) {
                SpriteManager.getImage(100);
                SpriteManager.getImage(101);
                SpriteManager.getImage(102);
                SpriteManager.getImage(103);
                SpriteManager.getImage(104);
            }
        } else if (frameCounter < 60) {
            frameCounter = 0;
            setState(STATE_CONTINUE);
        }
        // The cap at 59 keeps the counter in the last step. In this state keyPressed pushes it to
        // 60 once 59 is reached.
        if (frameCounter < 59 && (frameCount % 2) == 0) {
            frameCounter++;
        }
    }

    // ---- "press any key" screen ----
    public void drawContinuePrompt() {
        // menuIndex counts paints here. The prompt appears from the tenth paint and is hidden
        // whenever the count is a multiple of 3, so it shows on paints 10, 11, 13, 14 and so on.
        SpriteManager.addImageById(100, 0, 0, 20, (byte) 0, 0);
        if (menuIndex >= 10 && (menuIndex % 3) != 0) {
            SpriteManager.addTextPair((byte) 4, "Press any key to continue.",
                    SCREEN_WIDTH / 2, SCREEN_HEIGHT - 20, 17,
                    0x000000, 0xFFFFFF, 1);
        }
        // keyPressed ignores keys until this count reaches 10, which is also when the prompt first
        // appears.
        menuIndex++;
    }

    // ---- auto-scrolling text display ----
    public void drawScrollingText(int x, int y, int extra, String text) {
        // Text is cut into fixed 50-character lines with no word breaks, and lineCount is length /
        // 50 + 1. So 120 characters give 3 lines (0..49, 50..99, 100..119), and an exact multiple
        // such as 100 adds a final empty line.
        int charsPerLine = 50;
        int length = text.length();
        byte lineCount = (byte) ((length / charsPerLine) + 1);
        // scrollOffset rises by one every tenth frame, starting at -5, and restarts at -5 once it
        // passes lineCount. With 3 lines it runs -5, -4, ..., 3 and resets when it would reach 4.
        if ((frameCount % 10) == 0 && ++scrollOffset > lineCount) {
            scrollOffset = -5;
        }
        for (int i = scrollOffset; i < Math.min(scrollOffset + 5, lineCount); i++) {
            if (i >= 0) {
                SpriteManager.addTextEntry((byte) 4,
                        text.substring(charsPerLine * i,
                                charsPerLine * i + charsPerLine < length
                                        ? charsPerLine * i + charsPerLine : length),
                        x, y + i * 20 - scrollOffset * 20, 17, 0xEEEEEE, 100);
            }
        }
    }

    // ---- main paint dispatcher ----
    protected void paint(Graphics g) {
        // frameCount advances once per paint and drives every blink and every-other-frame counter
        // in this class.
        frameCount++;
        // Mode select sets shakeTimer to 2. On the paint where it is 2 the frame draws normally,
        // on the next (1) everything drawn, including the queued sprites, is shifted 10 pixels
        // down, and then it stays at 0.
        if (shakeTimer > 0) {
            if ((shakeTimer % 2) == 1) {
                g.translate(0, 10);
            }
            shakeTimer--;
        }
        switch (state) {
            case STATE_NONE:
                drawIntro(g);
                break;
            case STATE_LOADING:
                fillScreen(g, 0);
                drawLoading();
                break;
            case STATE_NEW_GAME:
                drawNewGameMenu(offsetX, offsetY);
                break;
            case STATE_GAME_MENU:
                drawExtraMenu(0, 40);
                break;
            case STATE_OPTIONS:
                drawSoundSettings();
                break;
            case STATE_HELP_PAGES:
                drawHelp();
                break;
            case STATE_ABOUT:
                drawAbout(g);
                break;
            case STATE_GAME:
            {
                // During play the field updates before it paints, one step per paint. The message
                // banner is queued only while GameConfig.actionTimer is not positive.
                gameStage.update();
                gameStage.paint(g);
                if (GameConfig.actionTimer <= 0) {
                    drawMessageBanner(offsetX, offsetY + SCREEN_HEIGHT - 21);
                }
            }
            break;
            case STATE_PAUSE:
            case STATE_EXIT:
                // Pause and the hidden-app state share one screen: a full-screen box at depth 0
                // with 'Pause.' switching between red and yellow every paint.
                SpriteManager.addBoxShape((byte) 1, offsetX, offsetY,
                        SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
                SpriteManager.addTextEntry((byte) 4, "Pause.",
                        offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 120, 17,
                        (frameCount % 2) == 0 ? 0xFF0000 : 0xFFFF00, 1);
                drawSoftKeys("", "OK");
                break;
            case STATE_MODE_SELECT:
                SpriteManager.fillBackground(g, 0);
                drawModeSelect();
                break;
            case STATE_QUIT:
                drawQuitting(g);
                break;
            case STATE_BRIEFING:
                // The training briefing (mode 0) shows the play field behind its text, dimmed
                // afterwards by pixelBuffer. The story briefing (mode 1) uses a plain black
                // screen.
                if (GameConfig.gameMode == 0) {
                    gameStage.paint(g);
                } else if (GameConfig.gameMode == 1) {
                    SpriteManager.fillBackground(g, 0);
                }
                drawSoftKeys("OK", "");
                SpriteManager.addImageById(88, SCREEN_WIDTH / 2, 56,
                        17, (byte) 0, 1);
                switch (GameConfig.gameMode) {
                case 0:
                    // In training, each stage 0..19 shows its own trainingTexts entry; any other
                    // stage number shows no text.
                    switch (GameConfig.stageIndex) {
                        case 0:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[0]);
                            break;
                        case 1:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[1]);
                            break;
                        case 2:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[2]);
                            break;
                        case 3:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[3]);
                            break;
                        case 4:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[4]);
                            break;
                        case 5:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[5]);
                            break;
                        case 6:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[6]);
                            break;
                        case 7:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[7]);
                            break;
                        case 8:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[8]);
                            break;
                        case 9:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[9]);
                            break;
                        case 10:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[10]);
                            break;
                        case 11:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[11]);
                            break;
                        case 12:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[12]);
                            break;
                        case 13:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[13]);
                            break;
                        case 14:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[14]);
                            break;
                        case 15:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[15]);
                            break;
                        case 16:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[16]);
                            break;
                        case 17:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[17]);
                            break;
                        case 18:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[18]);
                            break;
                        case 19:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    trainingTexts[19]);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // In story mode only stages 1, 2, 4, 6 and 10 open with text, taking
                    // storyTexts 0..4 in that order. Other story stages show only the banner image
                    // and the soft key.
                    switch (GameConfig.stageIndex) {
                        case 1:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    storyTexts[0]);
                            break;
                        case 2:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    storyTexts[1]);
                            break;
                        case 4:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    storyTexts[2]);
                            break;
                        case 6:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    storyTexts[3]);
                            break;
                        case 10:
                            drawScrollingText(offsetX + SCREEN_WIDTH / 2,
                                    offsetY + SCREEN_HEIGHT / 2 - 50, 5,
                                    storyTexts[4]);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
                }
                break;
            case STATE_MUSIC_PROMPT:
                // 'Yes.' is drawn on the left, on the same side as the left soft key that accepts
                // music. 'No.' is drawn on the right, matching the right soft key that declines
                // it.
                SpriteManager.fillBackground(g, 0);
                SpriteManager.addTextEntry((byte) 4, "Do you want to open music?",
                        SCREEN_WIDTH / 2, 100, 16 | 1, 0xFFFFFF, 1);
                SpriteManager.addTextEntry((byte) 4, "Yes.", 4, 220,
                        16 | 4, 0xFFFFFF, 1);
                SpriteManager.addTextEntry((byte) 4, "No.", 300, 220,
                        16 | 4, 0xFFFFFF, 1);
                break;
            case STATE_RESULT:
                drawAchievements();
                break;
            case STATE_CONTINUE:
                drawContinuePrompt();
                break;
            case STATE_SHOP:
                SpriteManager.fillBackground(g, 0);
                drawShop();
                break;
            case STATE_DEPOT:
                SpriteManager.fillBackground(g, 0);
                drawDepot();
                break;
            case STATE_MAIN_MENU:
                drawMainMenu(0, 0);
                break;
            case STATE_CHAPTER_SELECT:
                drawChapterSelect();
                break;
            case STATE_LEVEL_SELECT:
                drawLevelSelect();
                break;
            case STATE_HINTS:
            {
                // columnX moves the left column 32 pixels in; the right column sits at a fixed x
                // of 160 or 185.
                int columnX = 32;
                gameStage.paint(g);
                drawSoftKeys("OK", "");
                // A full-width panel from y 56 to 183 is queued at depth 1, beneath the hint texts
                // at depth 11.
                SpriteManager.addBoxShape((byte) 1, 0, 56, SCREEN_WIDTH, 127, true, 20, 0, 1);
                SpriteManager.addImageById(88, SCREEN_WIDTH / 2, 56,
                        17, (byte) 0, 1);
                // Story mode shows three item icons from Actor.frames[6] (entries 0, 4 and 8) next
                // to their names, plus the key hints. The break leaves the state switch
                // immediately.
                if (GameConfig.gameMode == 1) {
                    SpriteManager.addImageShorts(76, 2 + columnX, 86,
                            Actor.frames[6][0], 36, (byte) 0, 11);
                    SpriteManager.addImageShorts(76, 160, 86,
                            Actor.frames[6][4], 36, (byte) 0, 11);
                    SpriteManager.addImageShorts(76, 2 + columnX, 108,
                            Actor.frames[6][8], 36, (byte) 0, 11);
                    SpriteManager.addTextPair((byte) 4, "Medikit", 25 + columnX, 86,
                            36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "Clips", 185, 86, 36,
                            0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "Time", 25 + columnX, 108,
                            36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "*:Change weapon", 160, 108,
                            36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "0:Scope on/off",
                            2 + columnX, 130, 36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "#:Instant scope", 160, 130,
                            36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "Times limited.",
                            2 + columnX, 152, 36, 0x453F00, 0xFCF700, 11);
                    SpriteManager.addTextPair((byte) 4, "Scope on first.", 160, 152,
                            36, 0x453F00, 0xFCF700, 11);
                    break;
                } else {
                    if (GameConfig.gameMode == 0) {
                        // Training hints depend on stage and wave. Stage 0 explains the keys.
                        // Stages 13, 14 and 15 show aiming hints at waves 0, 5 and 8 from
                        // hintTexts rows 0, 1 and 2, and stages 16..19 show the head hint from row
                        // 3 at wave 0 only.
                        switch (GameConfig.stageIndex) {
                            case 0:
                                SpriteManager.addTextPair((byte) 4, "0:Scope on/off",
                                        2 + columnX, 108, 36, 0x453F00, 0xFCF700, 11);
                                SpriteManager.addTextPair((byte) 4, "*:Change weapon",
                                        2 + columnX, 86, 36, 0x453F00, 0xFCF700, 11);
                                SpriteManager.addTextPair((byte) 4,
                                        "Can't use instant scope in training.",
                                        2 + columnX, 130, 36, 0x453F00, 0xFCF700, 11);
                                break;
                            case 13:
                            {
                                switch (GameConfig.waveIndex) {
                                    case 0:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[0][0],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 5:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[0][1],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 8:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[0][1],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            case 14:
                            {
                                switch (GameConfig.waveIndex) {
                                    case 0:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[1][0],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 5:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[1][1],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 8:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[1][1],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            case 15:
                            {
                                switch (GameConfig.waveIndex) {
                                    case 0:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[2][0],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 5:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[2][1],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    case 8:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[2][2],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            {
                                switch (GameConfig.waveIndex) {
                                    case 0:
                                        SpriteManager.addTextEntry((byte) 4, hintTexts[3][0],
                                                offsetX + SCREEN_WIDTH / 2,
                                                offsetY + SCREEN_HEIGHT / 2,
                                                17, 0xEEEEEE, 100);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    } else {
                        // Any mode other than 0 and 1 reaches this branch and shows the
                        // instant-scope hints.
                        SpriteManager.addTextPair((byte) 4, "0:Scope on/off",
                                SCREEN_WIDTH / 2, 108, 36, 0x453F00, 0xFCF700, 11);
                        SpriteManager.addTextPair((byte) 4, "#:Instant scope",
                                2 + columnX, 86, 36, 0x453F00, 0xFCF700, 11);
                        SpriteManager.addTextPair((byte) 4, "Times limited.",
                                SCREEN_WIDTH / 2, 86, 36, 0x453F00, 0xFCF700, 11);
                        SpriteManager.addTextPair((byte) 4, "Scope on first.",
                                2 + columnX, 108, 36, 0x453F00, 0xFCF700, 11);
                        SpriteManager.addTextPair((byte) 4, "Can't change weapon in combat.",
                                2 + columnX, 130, 36, 0x453F00, 0xFCF700, 11);
                        break;
                    }
                }
                break;
            }
            case STATE_DIFFICULTY:
                drawDifficultyMenu();
                break;
            default:
                break;
        }
        // The pixel buffer overlay is drawn over the briefing screen in training mode only, after
        // the state contents and before queued sprites.
        if (state == STATE_BRIEFING && GameConfig.gameMode == 0) {
            // drawRGB reads 320-pixel scanlines from offset 0 and blends each pixel by its alpha,
            // because the last argument is true.
            g.drawRGB(pixelBuffer, 0, SCREEN_WIDTH, offsetX, offsetY,
                    SCREEN_WIDTH, SCREEN_HEIGHT, true);
        }
        // Drawing the queue last puts every queued sprite above whatever this paint drew directly
        // on g.
        drawSprites(g);
    }

    // ---- loading animation ----
    private void drawLoading() {
        // frameCounter is 0 only on the first paint after setState, so the tip is chosen once per
        // loading screen.
        if (frameCounter == 0) {
            tipIndex = Math.abs(random.nextInt() % 8);
        }
        // Progress steps by 2 per paint and ends at 160, so the screen lasts 80 paints. The bar
        // width is frameCounter * 2, which reaches the full 320 pixels at 160.
        frameCounter += 2;
        SpriteManager.addBoxShape((byte) 1, 0, 90, SCREEN_WIDTH, 60, true, 20, 0x1A2002, 0);
        SpriteManager.addBoxShape((byte) 1, 0, 90, frameCounter * 2, 60, true, 20, 0x272F0B, 1);
        // The percentage is frameCounter * 100 / 160 in integer math; for example, 80 gives 50 and
        // 158 gives 98, and 100 appears only on the last paint.
        String loadingText = new StringBuffer().append("loading")
                .append(frameCounter * 100 / 160).append("%").toString();
        // Zero to three dots follow, cycling with frameCount % 4.
        for (int i = 0; i < frameCount % 4; i++) {
            loadingText = new StringBuffer().append(loadingText).append(".").toString();
        }
        SpriteManager.addTextEntry((byte) 4, loadingText, 20, 170, 20, 0xFFFFFF, 111);
        int columnX = 32;
        // animate logo pieces flying in
        if (frameCounter > 0) {
            // Each later piece waits for its threshold (20, 40, ..., 120), then slides 24 pixels
            // into place at 2 pixels per counter step and settles 12 steps later. For threshold
            // 20, the piece is 20 pixels off at frameCounter 22 and in place at 32.
            SpriteManager.addImageInts(80, offsetX + 2 + 26 + columnX,
                    offsetY + SCREEN_HEIGHT / 2 - 30 + 25,
                    spriteRectsH[0], 20, (byte) 0, 4);
            if (frameCounter > 20) {
                SpriteManager.addImageInts(80, offsetX + 2 + 2 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 23 - 24
                                + Math.min(12, frameCounter - 20) * 2,
                        spriteRectsH[1], 20, (byte) 0, 4);
            }
            if (frameCounter > 40) {
                SpriteManager.addFilledShape((byte) 1,
                        offsetX + 2 + 51 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 34 + 24
                                - Math.min(12, frameCounter - 40) * 2,
                        0, 19, 113, 18, false, 0xFF0000, 0, 4);
                SpriteManager.addImageInts(80, offsetX + 2 + 51 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 34 + 24
                                - Math.min(12, frameCounter - 40) * 2,
                        spriteRectsH[2], 20, (byte) 0, 4);
            }
            if (frameCounter > 60) {
                SpriteManager.addImageInts(80, offsetX + 2 + 33 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 11 - 24
                                + Math.min(12, frameCounter - 60) * 2,
                        spriteRectsH[3], 20, (byte) 0, 4);
            }
            if (frameCounter > 80) {
                SpriteManager.addImageInts(80,
                        offsetX + 2 + 70 + 24 - Math.min(12, frameCounter - 80) * 2 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 6,
                        spriteRectsH[4], 20, (byte) 0, 4);
            }
            if (frameCounter > 100) {
                SpriteManager.addImageInts(80,
                        offsetX + 2 + 115 + 24 - Math.min(12, frameCounter - 100) * 2 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 25,
                        spriteRectsH[5], 20, (byte) 0, 4);
            }
            if (frameCounter > 120) {
                SpriteManager.addImageInts(80,
                        offsetX + 2 + 97 + columnX,
                        offsetY + SCREEN_HEIGHT / 2 - 30 + 30 + 24
                                - Math.min(12, frameCounter - 120) * 2,
                        spriteRectsH[6], 20, (byte) 0, 4);
            }
        }
        // frameCounter takes only the even values 2, 4, ..., 160, so cases 6, 40 and 80 each run
        // exactly once. The caches are reset early, then story images are requested depending on
        // GameConfig.stageReached[1].
        switch (frameCounter) {
            case 6:
                SpriteManager.resetCaches();
                break;
            case 40:
            {
                // In story mode, images 51..60 are requested when stageReached[1] is 2.
                if (GameConfig.gameMode == 1) {
                    if (GameConfig.stageReached[1] == 2) {
                        for (int i = 51; i < 61; i++) {
                            SpriteManager.getImage(i);
                        }
                    }
                }
            }
            break;
            case 80:
            {
                // In story mode, images 0..9 are requested when stageReached[1] is 0.
                if (GameConfig.gameMode == 1) {
                    if (GameConfig.stageReached[1] == 0) {
                        for (int i = 0; i < 10; i++) {
                            SpriteManager.getImage(i);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
        // The tip is split into 50-character lines from the top-left at y 20, placed 20 pixels
        // apart. The bound Math.min(50, lineCount) equals lineCount for any tip shorter than 2500
        // characters.
        int length = tipTexts[tipIndex].length();
        int charsPerLine = 50;
        byte lineCount = (byte) ((length / charsPerLine) + 1);
        for (int i = 0; i < Math.min(charsPerLine, lineCount); i++) {
            SpriteManager.addTextEntry((byte) 4,
                    tipTexts[tipIndex].substring(charsPerLine * i,
                            charsPerLine * i + charsPerLine < length
                                    ? charsPerLine * i + charsPerLine : length),
                    0, 20 + i * 20, 20, 0xFFFFFF, 5);
        }
        // At 160 the level is built before play starts. GameConfig.briefingDelay is set to 2 for
        // training, and hintDelay to 2 for story stage 1.
        if (frameCounter >= 160) {
            frameCounter = 0;
            gameStage.initLevel();
            setState(STATE_GAME);
            if (GameConfig.gameMode == 0) {
                GameConfig.briefingDelay = 2;
            }
            if (GameConfig.gameMode == 1 && GameConfig.stageIndex == 1) {
                GameConfig.hintDelay = 2;
            }
        }
    }

    // ---- about screen ----
    private void drawAbout(Graphics g) {
        // frameCounter is the page number here. Nine lines at 6 per page give (9 - 1) / 6 + 1 = 2
        // pages.
        SpriteManager.addBoxShape((byte) 1, offsetX, offsetY,
                SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        int rowsPerPage = 6;
        aboutPages = (aboutTexts.length - 1) / rowsPerPage + 1;
        // Out-of-range pages wrap: with 2 pages, -1 becomes 1 and 2 becomes 0, and 14 from the
        // 0..14 cycle in keyPressed becomes (14 + 2) % 2 = 0.
        if (frameCounter >= aboutPages || frameCounter < 0) {
            frameCounter = (frameCounter + aboutPages) % aboutPages;
        }
        int firstRow = frameCounter * rowsPerPage;
        SpriteManager.addTextEntry((byte) 4, "About",
                offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 10, 17, 0xFF0000, 111);
        SpriteManager.addBoxShape((byte) 1, offsetX - 1, offsetY + 30, 322, 1,
                false, 20, 0xFFFFFF, 1);
        for (int i = 0; i < rowsPerPage && firstRow + i < aboutTexts.length; i++) {
            SpriteManager.addTextEntry((byte) 4, aboutTexts[firstRow + i],
                    offsetX + SCREEN_WIDTH / 2, offsetY + 55 + i * 20, 17,
                    0xFFFFFF, 111);
        }
        if (frameCounter != 0) {
            SpriteManager.addTextEntry((byte) 4, "<<", offsetX + SCREEN_WIDTH / 2 - 1,
                    offsetY + SCREEN_HEIGHT, 32 | 8, 0xFFFFFF, 111);
        }
        if (frameCounter != aboutPages - 1) {
            SpriteManager.addTextEntry((byte) 4, ">>", offsetX + SCREEN_WIDTH / 2 + 1,
                    offsetY + SCREEN_HEIGHT, 32 | 4, 0xFFFFFF, 111);
        }
        drawSoftKeys("", "Return");
    }

    // ---- help screen ----
    private void drawHelp() {
        SpriteManager.addBoxShape((byte) 1, offsetX, offsetY,
                SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        int rowsPerPage = 6;
        aboutPages = (helpTexts.length - 1) / rowsPerPage + 1;
        if (frameCounter >= aboutPages || frameCounter < 0) {
            frameCounter = (frameCounter + aboutPages) % aboutPages;
        }
        int firstRow = frameCounter * rowsPerPage;
        SpriteManager.addTextEntry((byte) 4, "Help",
                offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 10, 17, 0xFF0000, 111);
        SpriteManager.addBoxShape((byte) 1, offsetX - 1, offsetY + 30, 322, 1,
                false, 20, 0xFFFFFF, 1);
        for (int i = 0; i < rowsPerPage && firstRow + i < helpTexts.length; i++) {
            SpriteManager.addTextEntry((byte) 4, helpTexts[firstRow + i],
                    offsetX + SCREEN_WIDTH / 2, offsetY + 55 + i * 20, 17,
                    0xFFFFFF, 111);
        }
        if (frameCounter != 0) {
            SpriteManager.addTextEntry((byte) 4, "<<", offsetX + SCREEN_WIDTH / 2 - 1,
                    offsetY + SCREEN_HEIGHT, 32 | 8, 0xFFFFFF, 111);
        }
        if (frameCounter != aboutPages - 1) {
            SpriteManager.addTextEntry((byte) 4, ">>", offsetX + SCREEN_WIDTH / 2 + 1,
                    offsetY + SCREEN_HEIGHT, 32 | 4, 0xFFFFFF, 111);
        }
        drawSoftKeys("", "Return");
    }

    // ---- sound settings screen ----
    private void drawSoundSettings() {
        // menuIndex 0 is Open and 1 is Close. The marker is bottom-anchored at y 80 or 110, beside
        // the row it marks.
        SpriteManager.addBoxShape((byte) 1, offsetX, offsetY,
                SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
        SpriteManager.addTextEntry((byte) 4, "Sound Setting",
                offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 10, 17, 0xFF0000, 1);
        SpriteManager.addBoxShape((byte) 1, offsetX - 1, offsetY + 30, 322, 1,
                false, 20, 0xFFFFFF, 1);
        SpriteManager.addTextEntry((byte) 4, "Open",
                offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 60, 17, 0xF0F0FF, 1);
        SpriteManager.addTextEntry((byte) 4, "Close",
                offsetX + SCREEN_WIDTH / 2 + 1, offsetY + 90, 17, 0xF0F0FF, 1);
        SpriteManager.addImageById(85, offsetX + 30, offsetY + 80 + 30 * menuIndex,
                36, (byte) 0, 10);
        drawSoftKeys("OK", "Return");
    }

    // ---- input handling ----
    public void keyPressed(int keyCode) {
        // Key handling follows the same state switch as paint. Every transition except the one out
        // of STATE_EXIT goes through setState, so any counter a handler sets before calling
        // setState is lost.
        switch (state) {
        case STATE_NONE:
            // Once the intro counter has stopped at 59, any key moves it to 60.
            if (frameCounter >= 59) {
                frameCounter = 60;
            }
            break;
        case STATE_NEW_GAME:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    setState(STATE_MAIN_MENU);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    arrowPhase = 0;
                    switch (menuIndex) {
                        case 0:
                            setState(STATE_SHOP);
                            break;
                        case 1:
                            setState(STATE_DEPOT);
                            break;
                        case 2:
                            // Starting play clears the stage, the wave and Enemy.handHits before
                            // the mode choice.
                            GameConfig.stageIndex = 0;
                            GameConfig.waveIndex = 0;
                            Enemy.handHits = new byte[]{0, 0};
                            setState(STATE_MODE_SELECT);
                            break;
                        default:
                            break;
                    }
                    break;
                case KEY_DOWN:
                case '8':
                    // Three rows wrap: down from 2 goes to 0, and up from 0 goes to 2.
                    menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
                    arrowPhase = 0;
                    break;
                case KEY_UP:
                case '2':
                    menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
                    arrowPhase = 0;
                    break;
                default:
                    break;
            }
            break;
        case STATE_GAME_MENU:
            // The in-game menu first forwards every key to the play field, then acts on its own
            // keys.
            gameStage.handleKey(keyCode);
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                    arrowPhase = 0;
                    switch (menuIndex) {
                        case 0:
                            setState(STATE_GAME);
                            break;
                        case 1:
                            setState(STATE_OPTIONS);
                            // The cursor is placed after setState, which would otherwise reset it
                            // to 0, so it starts on the current setting; it starts on Close when
                            // music is off.
                            if (!musicEnabled) {
                                menuIndex = 1;
                                break;
                            } else {
                                menuIndex = 0;
                                break;
                            }
                        case 2:
                            setState(STATE_HELP_PAGES);
                            break;
                        case 3:
                            setState(STATE_ABOUT);
                            break;
                        case 4:
                        {
                            offsetX = 0;
                            offsetY = 0;
                            setState(STATE_MAIN_MENU);
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                case KEY_DOWN:
                    // Five rows wrap between 0 and 4.
                    menuIndex = menuIndex > 3 ? 0 : menuIndex + 1;
                    arrowPhase = 0;
                    break;
                case KEY_UP:
                    menuIndex = menuIndex < 1 ? 4 : menuIndex - 1;
                    arrowPhase = 0;
                    break;
                default:
                    break;
            }
            break;
        case STATE_OPTIONS:
            switch (keyCode) {
                case KEY_BACK:
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                    // The back key confirms the same way as fire. Open enables music and starts
                    // it, while Close toggles the player before clearing musicEnabled, because
                    // toggleMusic does nothing once the flag is false.
                    if (menuIndex == 0) {
                        musicEnabled = true;
                        startMusic();
                    } else {
                        toggleMusic();
                        musicEnabled = false;
                    }
                    // previousState here is the screen that opened the sound settings, either the
                    // main menu or the in-game menu.
                    setState(previousState);
                    break;
                case KEY_SOFT_RIGHT:
                    setState(previousState);
                    break;
                case KEY_DOWN:
                case '8':
                    menuIndex = 1;
                    break;
                case KEY_UP:
                case '2':
                    menuIndex = 0;
                    break;
                default:
                    break;
            }
            break;
        case STATE_HELP_PAGES:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    frameCounter = 0;
                    setState(previousState);
                    break;
                case KEY_FIRE:
                case '5':
                    // Fire switches menuIndex between 0 and 4 and returns to the first page. With
                    // menuIndex at 4, left and right cycle frameCounter through 0..14 instead of
                    // stopping at the last page, and drawHelp wraps that value into the page
                    // range.
                    menuIndex = menuIndex == 0 ? 4 : 0;
                    frameCounter = 0;
                    break;
                case KEY_RIGHT:
                case '6':
                    if (menuIndex == 4) {
                        if (++frameCounter > 14) {
                            frameCounter = 0;
                        }
                    } else if (frameCounter < aboutPages - 1) {
                        frameCounter++;
                    }
                    break;
                case KEY_LEFT:
                case '4':
                    if (menuIndex == 4) {
                        if (--frameCounter < 0) {
                            frameCounter = 14;
                        }
                    } else if (frameCounter > 0) {
                        frameCounter--;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_ABOUT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    frameCounter = 0;
                    setState(previousState);
                    break;
                case KEY_RIGHT:
                case '6':
                    if (menuIndex == 4) {
                        if (++frameCounter > 14) {
                            frameCounter = 0;
                        }
                    } else if (frameCounter < aboutPages - 1) {
                        frameCounter++;
                    }
                    break;
                case KEY_LEFT:
                case '4':
                    if (menuIndex == 4) {
                        if (--frameCounter < 0) {
                            frameCounter = 14;
                        }
                    } else if (frameCounter > 0) {
                        frameCounter--;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_GAME:
        {
            // While locked, keys are dropped before the play field sees them. While
            // GameConfig.actionTimer is positive, the play field still receives keys, but the soft
            // keys cannot open the menu or pause.
            if (locked) {
                return;
            }
            gameStage.handleKey(keyCode);
            if (GameConfig.actionTimer > 0) {
                return;
            }
            if (keyCode == KEY_SOFT_LEFT) {
                setState(STATE_GAME_MENU);
            }
            if (keyCode == KEY_SOFT_RIGHT) {
                setState(STATE_PAUSE);
                // Pausing toggles the music off; resuming from pause calls startMusic.
                toggleMusic();
            }
        }
        break;
        case STATE_SAVE:
            // Any key leaves the save screen for the new-game menu.
            setState(STATE_NEW_GAME);
            break;
        case STATE_PAUSE:
        {
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    setState(STATE_GAME);
                    startMusic();
                    break;
                default:
                    break;
            }
        }
        break;
        case STATE_MODE_SELECT:
            // While the confirmation animation runs, every key is ignored. Fire starts the
            // animation together with a two-paint screen shake.
            if (!awaitingRecord) {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_NEW_GAME);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        awaitingRecord = true;
                        shakeTimer = 2;
                        break;
                    case KEY_RIGHT:
                    case '6':
                        // Right moves the cursor through 2, 1, 0 and left moves it the other way,
                        // both wrapping over the three modes.
                        menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
                        break;
                    case KEY_LEFT:
                    case '4':
                        menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
                        break;
                    default:
                        break;
                }
            }
            break;
        case STATE_BRIEFING:
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    // A training briefing goes straight to play without the loading screen; other
                    // modes load first.
                    if (GameConfig.gameMode == 0) {
                        setState(STATE_GAME);
                    } else {
                        setState(STATE_LOADING);
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_MUSIC_PROMPT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    // Declining only clears musicEnabled, while accepting sets it, starts the
                    // player and sets musicFlag.
                    musicEnabled = false;
                    setState(STATE_CONTINUE);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    musicEnabled = true;
                    startMusic();
                    musicFlag = 1;
                    setState(STATE_CONTINUE);
                    break;
                default:
                    break;
            }
            break;
        case STATE_RESULT:
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                {
                    // Leftover stages go to the briefing screen with waveIndex reset; after the last
                    // stage control goes back to mode selection.
                    if (GameConfig.stageIndex < GameConfig.trainingRewards.length) {
                        GameConfig.waveIndex = 0;
                        gameStage.initLevel();
                        setState(STATE_BRIEFING);
                        break;
                    } else {
                        setState(STATE_MODE_SELECT);
                    }
                }
                break;
                case KEY_DOWN:
                case '8':
                    // The cursor moves over the 10 labels and stops at 0 and 9 instead of
                    // wrapping.
                    if (menuIndex < achievementLabels.length - 1) {
                        menuIndex++;
                        break;
                    } else {
                        menuIndex = achievementLabels.length - 1;
                        break;
                    }
                case KEY_UP:
                case '2':
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_CONTINUE:
            // Keys count only from the tenth paint of the prompt onward. The sprite caches are
            // reset on the way to the main menu.
            if (menuIndex >= 10) {
                setState(STATE_MAIN_MENU);
                SpriteManager.resetCaches();
            }
            break;
        case STATE_SHOP:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    setState(STATE_NEW_GAME);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                {
                    switch (menuIndex) {
                        case 0:
                            // A purchase needs the weapon not yet owned and enough money for
                            // its price in column 0; the cost is subtracted once and the result
                            // saved right after.
                            if (weaponsOwned[0] == 0 && money >= weaponTable[0][0]) {
                                weaponsOwned[0] = 1;
                                money -= weaponTable[0][0];
                                break;
                            } else {
                                // If the weapon is owned or the money is short, weapon 0's branch
                                // re-enters the shop through setState, which resets the screen
                                // counters; the cursor stays on 0. The other weapons do nothing in
                                // that case.
                                setState(STATE_SHOP);
                                break;
                            }
                        case 1:
                            // With the starting 2000 money, weapon 1 at 5000 is refused. Buying it
                            // with 6000 leaves 1000 and sets its owned flag.
                            if (weaponsOwned[1] == 0 && money >= weaponTable[1][0]) {
                                weaponsOwned[1] = 1;
                                money -= weaponTable[1][0];
                            }
                            break;
                        case 2:
                            if (weaponsOwned[2] == 0 && money >= weaponTable[2][0]) {
                                weaponsOwned[2] = 1;
                                money -= weaponTable[2][0];
                            }
                            break;
                        case 3:
                            if (weaponsOwned[3] == 0 && money >= weaponTable[3][0]) {
                                weaponsOwned[3] = 1;
                                money -= weaponTable[3][0];
                            }
                            break;
                        case 4:
                            if (weaponsOwned[4] == 0 && money >= weaponTable[4][0]) {
                                weaponsOwned[4] = 1;
                                money -= weaponTable[4][0];
                            }
                            break;
                        case 5:
                            if (weaponsOwned[5] == 0 && money >= weaponTable[5][0]) {
                                weaponsOwned[5] = 1;
                                money -= weaponTable[5][0];
                            }
                            break;
                        case 6:
                            if (weaponsOwned[6] == 0 && money >= weaponTable[6][0]) {
                                weaponsOwned[6] = 1;
                                money -= weaponTable[6][0];
                            }
                            break;
                        default:
                            break;
                    }
                    // Each confirm saves, whether or not anything was bought. Any save error is
                    // dropped, so a failed save leaves only the in-memory change.
                    try {
                        saveProgress();
                    } catch (Exception e) {
                    }
                }
                break;
                case KEY_RIGHT:
                case '6':
                    // Seven weapons wrap: right from 6 goes to 0, and left from 0 goes to 6.
                    menuIndex = menuIndex < 6 ? menuIndex + 1 : 0;
                    break;
                case KEY_LEFT:
                case '4':
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 6;
                    break;
                case KEY_DOWN:
                case '8':
                    // scrollIndex stays in 0..3, so scrollIndex + row stays within the 7 stat
                    // columns for the four shop rows.
                    if (scrollIndex < 3) {
                        scrollIndex++;
                    }
                    break;
                case KEY_UP:
                case '2':
                    if (scrollIndex > 0) {
                        scrollIndex--;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_DEPOT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    setState(STATE_NEW_GAME);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                {
                    switch (menuIndex) {
                        case 0:
                            // Equipping needs the weapon owned and not already equipped. It then
                            // sets its flag and clears the other six, so at most one flag is set.
                            if (weaponEquipped[0] == 0 && weaponsOwned[0] == 1) {
                                weaponEquipped[0] = 1;
                                weaponEquipped[1] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[5] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 1:
                            if (weaponEquipped[1] == 0 && weaponsOwned[1] == 1) {
                                weaponEquipped[1] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[5] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 2:
                            if (weaponEquipped[2] == 0 && weaponsOwned[2] == 1) {
                                weaponEquipped[2] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[1] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[5] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 3:
                            if (weaponEquipped[3] == 0 && weaponsOwned[3] == 1) {
                                weaponEquipped[3] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[1] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[5] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 4:
                            if (weaponEquipped[4] == 0 && weaponsOwned[4] == 1) {
                                weaponEquipped[4] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[1] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[5] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 5:
                            if (weaponEquipped[5] == 0 && weaponsOwned[5] == 1) {
                                weaponEquipped[5] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[1] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[6] = 0;
                            }
                            break;
                        case 6:
                            if (weaponEquipped[6] == 0 && weaponsOwned[6] == 1) {
                                weaponEquipped[6] = 1;
                                weaponEquipped[0] = 0;
                                weaponEquipped[1] = 0;
                                weaponEquipped[2] = 0;
                                weaponEquipped[3] = 0;
                                weaponEquipped[4] = 0;
                                weaponEquipped[5] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // selectedWeapon is recomputed from weaponEquipped and saved, so the saved byte
                    // and the equipped flags stay in step.
                    selectedWeapon = getEquippedWeapon();
                    try {
                        saveProgress();
                    } catch (Exception e) {
                    }
                }
                break;
                case KEY_RIGHT:
                case '6':
                    menuIndex = menuIndex < 6 ? menuIndex + 1 : 0;
                    break;
                case KEY_LEFT:
                case '4':
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 6;
                    break;
                case KEY_DOWN:
                case '8':
                    if (scrollIndex < 3) {
                        scrollIndex++;
                    }
                    break;
                case KEY_UP:
                case '2':
                    if (scrollIndex > 0) {
                        scrollIndex--;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_MAIN_MENU:
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    arrowPhase = 0;
                    switch (menuIndex) {
                        case 0:
                        {
                            GameConfig.stageIndex = 0;
                            GameConfig.waveIndex = 0;
                            GameConfig.selectedDifficulty = 0;
                            setState(STATE_NEW_GAME);
                            break;
                        }
                        case 1:
                        {
                            GameConfig.gameMode = 1;
                            // Continue story resumes mode 1 at the stage stored in
                            // stageReached[1], which loadProgress sets to 1 when no record can be
                            // read.
                            GameConfig.stageIndex = GameConfig.stageReached[1];
                            setState(STATE_BRIEFING);
                            break;
                        }
                        case 2:
                            setState(STATE_OPTIONS);
                            if (!musicEnabled) {
                                menuIndex = 1;
                                break;
                            } else {
                                menuIndex = 0;
                                break;
                            }
                        case 3:
                            setState(STATE_HELP_PAGES);
                            break;
                        case 4:
                            setState(STATE_ABOUT);
                            break;
                        case 5:
                            // Quit shows the quitting screen, which exits after its own count of
                            // paints.
                            setState(STATE_QUIT);
                            break;
                        default:
                            break;
                    }
                    break;
                case KEY_DOWN:
                case '8':
                    // Six rows wrap between 0 and 5.
                    menuIndex = menuIndex > 4 ? 0 : menuIndex + 1;
                    arrowPhase = 0;
                    break;
                case KEY_UP:
                case '2':
                    menuIndex = menuIndex < 1 ? 5 : menuIndex - 1;
                    arrowPhase = 0;
                    break;
                default:
                    break;
            }
            break;
        case STATE_CHAPTER_SELECT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    // Back to the difficulty: the player's own weapon returns, so that the next
                    // difficulty keeps it in pendingWeapon again.
                    if (pendingWeapon != -1) {
                        selectedWeapon = pendingWeapon;
                        pendingWeapon = -1;
                    }
                    setState(STATE_DIFFICULTY);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    // Only chapters whose levelCleared flag is 0 can be started, and chapter c
                    // begins at stage c * 3, so chapter 2 starts at stage 6. The cursor wraps over
                    // chapters 0..2.
                    if (levelCleared[menuIndex] == 0) {
                        SpriteManager.resetCaches();
                        GameConfig.stageIndex = menuIndex * 3;
                        setState(STATE_LOADING);
                        GameConfig.hintDelay = 2;
                    }
                    break;
                case KEY_RIGHT:
                case '6':
                    menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
                    break;
                case KEY_LEFT:
                case '4':
                    menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
                    break;
                default:
                    break;
            }
            break;
        case STATE_LEVEL_SELECT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    setState(STATE_MODE_SELECT);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    // Level 1 (index 0) is always open, and level n + 1 opens once
                    // trainingRewards[n][1], the completed flag of the level before it, is 1. Only
                    // the first level sets hintDelay.
                    if (menuIndex == 0) {
                        SpriteManager.resetCaches();
                        GameConfig.stageIndex = menuIndex;
                        setState(STATE_LOADING);
                        GameConfig.hintDelay = 2;
                        break;
                    } else if (GameConfig.trainingRewards[menuIndex - 1][1] == 1) {
                        SpriteManager.resetCaches();
                        GameConfig.stageIndex = menuIndex;
                        setState(STATE_LOADING);
                    }
                    break;
                case KEY_DOWN:
                case '8':
                {
                    // The cursor stops at both ends of the training list instead of wrapping.
                    if (menuIndex < GameConfig.trainingRewards.length - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = GameConfig.trainingRewards.length - 1;
                    }
                }
                break;
                case KEY_UP:
                case '2':
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            break;
        case STATE_HINTS:
            // Any confirm key resumes play; other keys do nothing while the hints are shown.
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                    setState(STATE_GAME);
                    break;
                default:
                    break;
            }
            break;
        case STATE_DIFFICULTY:
            switch (keyCode) {
                // Going back to mode select does not restore pendingWeapon here; drawModeSelect
                // does that when a mode is chosen.
                case KEY_SOFT_RIGHT:
                    setState(STATE_MODE_SELECT);
                    break;
                case KEY_SOFT_LEFT:
                case KEY_FIRE:
                case '5':
                {
                    GameConfig.selectedDifficulty = menuIndex;
                    // The weapon chosen before the difficulty is kept in pendingWeapon and put
                    // back when a mode starts in drawModeSelect; difficulty forces 6, 3 or 0
                    // in the meantime.
                    pendingWeapon = selectedWeapon;
                    // For example, picking Normal stores the current weapon in pendingWeapon and
                    // forces weapon 3.
                    switch (GameConfig.selectedDifficulty) {
                        case 0:
                            selectedWeapon = 6;
                            break;
                        case 1:
                            selectedWeapon = 3;
                            break;
                        case 2:
                            selectedWeapon = 0;
                            break;
                        default:
                            break;
                        }
                    setState(STATE_CHAPTER_SELECT);
                }
                break;
                case KEY_DOWN:
                case '8':
                    // Three difficulties wrap between 0 and 2.
                    menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
                    break;
                case KEY_UP:
                case '2':
                    menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
                    break;
                default:
                    break;
            }
            break;
        case STATE_EXIT:
            switch (keyCode) {
                case KEY_SOFT_RIGHT:
                    // The interrupted state is restored by direct assignment, skipping setState,
                    // so the screen resumes with its counters and cursor as they were.
                    startMusic();
                    state = savedState;
                    break;
                default:
                    break;
                }
            break;
        default:
            break;
        }
    }

    // ---- key release passthrough ----
    public void keyReleased(int keyCode) {
        // Only play reacts to key releases, by having the play field clear its held input.
        if (state == STATE_GAME) {
            gameStage.resetInput();
        }
    }

    // ---- draw queued sprites sorted by depth ----
    private void drawSprites(Graphics g) {
        // After sorting, entries are drawn in entryOrder. Setting entryCount to 0 empties the
        // queue, so every screen queues its sprites again on each paint.
        sortSprites();
        for (int i = 0; i < SpriteManager.entryCount; i++) {
            SpriteManager.drawEntry(g, SpriteManager.entryOrder[i]);
        }
        SpriteManager.entryCount = 0;
    }

    // ---- draw soft-key labels at screen edges ----
    public void drawSoftKeys(String left, String right) {
        SpriteManager.addTextPair((byte) 4, left, offsetX, offsetY + SCREEN_HEIGHT,
                32 | 4, 0x453F00, 0xFCF700, 100);
        SpriteManager.addTextPair((byte) 4, right, offsetX + SCREEN_WIDTH,
                offsetY + SCREEN_HEIGHT, 32 | 8, 0x453F00, 0xFCF700, 100);
    }

    // ---- insertion sort on draw-order queue ----
    private void sortSprites() {
        // Insertion sort of entryOrder by ascending depth, so lower depths are drawn first and end
        // up underneath; entries with equal depth keep their queued order.
        int j = 0;
        // For example, queued depths [3, 1, 1] in the order a, b, c end up as b, c, a.
        for (int i = 1; i < SpriteManager.entryCount; i++) {
            if (SpriteManager.entryLayer[SpriteManager.entryOrder[i]] < SpriteManager.entryLayer[SpriteManager.entryOrder[i - 1]]) {
                int temp = SpriteManager.entryOrder[i];
                j = i - 1;
                do {
                    SpriteManager.entryOrder[j + 1] = SpriteManager.entryOrder[j];
                } while (--j >= 0
                        && SpriteManager.entryLayer[temp] < SpriteManager.entryLayer[SpriteManager.entryOrder[j]]);
                SpriteManager.entryOrder[j + 1] = temp;
            }
        }
    }

    // ---- delete record store ----
    private static void deleteSave() {
        try {
            // deleteRecordStore is a static RMS method, so this call works even before recordStore
            // is first opened. Deleting a store that does not exist throws, and that only prints
            // the trace.
            recordStore.deleteRecordStore("save");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- open record store ----
    private static void openSave() {
        try {
            // The true argument creates the store if it is missing. A failure leaves recordStore
            // as it was and is not reported.
            recordStore = RecordStore.openRecordStore("save", true);
        } catch (Exception e) {
        }
    }

    // ---- save all progress ----
    public static void saveProgress() throws Exception {
        // Deleting and recreating the store leaves exactly one record. RMS numbers the first
        // record of a new store 1, which is the id loadProgress reads.
        deleteSave();
        openSave();
        // The record holds 4 bytes per trainingRewards cell plus 4 + 4 + 1 + 7 + 7 = 23 more
        // bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order written here must match loadProgress exactly: level progress ints row by
        // row, stageReached[1], money, selectedWeapon, then 7 owned bytes and 7 equipped
        // bytes.
        for (int i = 0; i < GameConfig.trainingRewards.length; i++) {
            for (int j = 0; j < GameConfig.trainingRewards[i].length; j++) {
                out.writeInt(GameConfig.trainingRewards[i][j]);
            }
        }
        out.writeInt(GameConfig.stageReached[1]);
        out.writeInt(money);
        out.writeByte(selectedWeapon);
        for (int i = 0; i < weaponsOwned.length; i++) {
            out.writeByte(weaponsOwned[i]);
        }
        for (int i = 0; i < weaponEquipped.length; i++) {
            out.writeByte(weaponEquipped[i]);
        }
        byte[] data = bytes.toByteArray();
        try {
            // The store is closed even if addRecord fails. The exception still reaches the caller,
            // and both the shop and the depot discard it.
            recordStore.addRecord(data, 0, data.length);
        } finally {
            recordStore.closeRecordStore();
        }
        bytes.close();
        out.close();
    }

    // ---- load all progress ----
    public boolean loadProgress() {
        // The reads must mirror saveProgress field for field; adding a field to one side without
        // the other shifts every later value.
        openSave();
        try {
            // Only record id 1 is read; if the store is new and empty, getRecord throws and the
            // catch resets stageReached[1] to 0 and returns false, leaving the other fields at
            // their initial values.
            ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            for (int i = 0; i < GameConfig.trainingRewards.length; i++) {
                for (int j = 0; j < GameConfig.trainingRewards[i].length; j++) {
                    GameConfig.trainingRewards[i][j] = in.readInt();
                }
            }
            GameConfig.stageReached[1] = in.readInt();
            money = in.readInt();
            selectedWeapon = in.readByte();
            for (int i = 0; i < weaponsOwned.length; i++) {
                weaponsOwned[i] = in.readByte();
            }
            for (int i = 0; i < weaponEquipped.length; i++) {
                weaponEquipped[i] = in.readByte();
            }
            bytes.close();
            in.close();
            // On success the store is closed here; on failure the catch closes it.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Fields read before the failure keep their new values; only stageReached[1] is reset
            // here, so a truncated record can leave a mix of loaded and default data.
            GameConfig.stageReached[1] = 1;
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException re) {
            }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // ---- lifecycle ----
    public void showNotify() {
        // During the intro, the only state at or below zero, it just repaints. Otherwise the state
        // stays at STATE_EXIT until the right soft key restores savedState.
        if (state <= 0 && state != STATE_EXIT) {
            repaint();
        } else {
            // Hide stopped the music if it was playing; it starts again here unless the game
            // was hidden from the pause screen, whose music is off.
            if (musicEnabled && music != null && savedState != STATE_PAUSE) {
                music.toggle();
            }
            repaint();
        }
    }

    public void hideNotify() {
        if (state <= 0 && state != STATE_EXIT) {
            repaint();
        } else {
            // The music is stopped only if the player's playing flag shows it running.
            if (musicEnabled && music != null && music.playing) {
                music.toggle();
            }
            // This check keeps a second hide from overwriting savedState with STATE_EXIT itself.
            if (state != STATE_EXIT) {
                savedState = state;
                state = STATE_EXIT;
            }
            repaint();
        }
    }

    // ---- quitting animation ----
    private void drawQuitting(Graphics g) {
        // menuIndex counts paints from 0. The exit call runs on the eleventh paint, when the count
        // first exceeds 10.
        g.setFont(fontSmall);
        fillScreen(g, 0);
        String[] lines = {"Quitting the game."};
        g.setFont(fontSmall);
        for (int i = 0; i < lines.length; i++) {
            SpriteManager.addTextEntry((byte) 4, lines[i],
                    SCREEN_WIDTH / 2, 60 + i * 20, 16 | 1, 0xFFFFFF, 1);
        }
        if (++menuIndex > 10) {
            GameMIDlet.exitGame();
        }
    }

    /**
     * Fills the full 320 by 240 area at the origin regardless of offsetX and offsetY, but it
     * follows any translation already applied to g, such as the screen shake.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    // ---- weapon shop (gun purchase) ----
    private void drawShop() {
        // The weapon picture is image 66 + menuIndex and its name is spriteRectsC[menuIndex + 1];
        // the title comes from source y 0 of image 117.
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addImageRegion(117, 160, 15, 0, 0, 59, 12, 3, (byte) 0, 1);
        SpriteManager.addImageById(46, 160, 5, 17, (byte) 0, 0);
        // Tile ids are chosen as 66 plus the weapon index, so weapon images must be numbered in
        // that order.
        SpriteManager.addImageById(66 + menuIndex, 160, 56, 3, (byte) 0, 1);
        SpriteManager.addImageBytes(73, 160, 97, spriteRectsC[menuIndex + 1], 3, (byte) 0, 1);
        SpriteManager.addImageById(32, 3, 50, 20, (byte) 0, 0);
        SpriteManager.addImageById(32, 297, 50, 20, (byte) 1, 0);
        int panelX = 72;
        SpriteManager.addImageById(25, panelX, 115, 20, (byte) 0, 0);
        // The scroll marker moves 10 pixels per scrollIndex step, from y 137 down to 167.
        SpriteManager.addImageById(26, 153 + panelX, 137 + scrollIndex * 10, 20, (byte) 0, 1);

        // Shows 4 stat rows starting at scrollIndex; scrollIndex is capped at 3 so rows 3..6 are
        // the last ones reached, matching the 7 columns of weaponTable.
        for (int row = 0; row < 4; row++) {
            // Stat rows are 16 pixels apart from y 125. Each number is drawn 12 pixels lower, at x
            // 217 (145 + 72).
            SpriteManager.addImageBytes(74, 10 + panelX, 125 + row * 16,
                    spriteRectsD[scrollIndex + row], 20, (byte) 0, 1);
            switch (menuIndex) {
                case 0:
                    // With scrollIndex 0 the first row is column 0, the price (18000 for weapon
                    // 2). Each step down drops the top column and adds the next, so scrollIndex 3
                    // shows columns 3..6.
                    SpriteManager.drawNumber(99, weaponTable[0][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    // The bottom marker shows spriteRectsA[0] from image 27 while the weapon is
                    // not owned, and spriteRectsB[0] from image 28 once it is.
                    if (weaponsOwned[0] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 1:
                    SpriteManager.drawNumber(99, weaponTable[1][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[1] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 2:
                    SpriteManager.drawNumber(99, weaponTable[2][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[2] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 3:
                    SpriteManager.drawNumber(99, weaponTable[3][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[3] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 4:
                    SpriteManager.drawNumber(99, weaponTable[4][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[4] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 5:
                    SpriteManager.drawNumber(99, weaponTable[5][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[5] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                case 6:
                    SpriteManager.drawNumber(99, weaponTable[6][scrollIndex + row],
                            145 + panelX, 125 + row * 16 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[6] == 0) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[0], 20, (byte) 0, 1);
                    } else {
                        SpriteManager.addImageBytes(28, 8 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        SpriteManager.addImageBytes(27, 280, 210, spriteRectsA[2], 20, (byte) 0, 1);
        SpriteManager.addImageById(86, 120 + panelX, 192, 20, (byte) 0, 1);
        // Current money is drawn with the larger number font, numberRects, at depth 1.
        SpriteManager.drawNumber(98, money, 168 + panelX, 203,
                numberRects, 0, 7, 0, 1);
    }

    // ---- weapon shop (equip selection) ----
    private void drawDepot() {
        // The layout matches the shop except for the title strip (source y 12 of image 117), the
        // stat rows and the markers.
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addImageRegion(117, 160, 15, 0, 12, 59, 12, 3, (byte) 0, 1);
        SpriteManager.addImageById(46, 160, 5, 17, (byte) 0, 0);
        SpriteManager.addImageById(66 + menuIndex, 160, 56, 3, (byte) 0, 1);
        SpriteManager.addImageBytes(73, 160, 97, spriteRectsC[menuIndex + 1], 3, (byte) 0, 1);
        SpriteManager.addImageById(32, 3, 50, 20, (byte) 0, 0);
        SpriteManager.addImageById(32, 297, 50, 20, (byte) 1, 0);
        int panelX = 72;
        SpriteManager.addImageById(25, panelX, 115, 20, (byte) 0, 0);
        SpriteManager.addImageById(26, 153 + panelX, 137 + scrollIndex * 10, 20, (byte) 0, 1);

        // Only rows 1..3 are shown, so with scrollIndex 0 the price column is skipped and columns
        // 1..3 appear; scrollIndex 3 shows columns 4..6.
        for (int row = 1; row < 4; row++) {
            SpriteManager.addImageBytes(74, 10 + panelX, 110 + row * 19,
                    spriteRectsD[scrollIndex + row], 20, (byte) 0, 1);
            switch (menuIndex) {
                case 0:
                    SpriteManager.drawNumber(99, weaponTable[0][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    // An owned but unequipped weapon shows spriteRectsB[0] and spriteRectsA[1],
                    // and an equipped one shows spriteRectsB[1] in the same spot; an unowned
                    // weapon shows neither.
                    if (weaponsOwned[0] == 1 && weaponEquipped[0] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[0] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[0] == 0 && weaponsOwned[0] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 1:
                    SpriteManager.drawNumber(99, weaponTable[1][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[1] == 1 && weaponEquipped[1] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[1] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[1] == 0 && weaponsOwned[1] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 2:
                    SpriteManager.drawNumber(99, weaponTable[2][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[2] == 1 && weaponEquipped[2] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[2] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[2] == 0 && weaponsOwned[2] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 3:
                    SpriteManager.drawNumber(99, weaponTable[3][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[3] == 1 && weaponEquipped[3] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[3] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[3] == 0 && weaponsOwned[3] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 4:
                    SpriteManager.drawNumber(99, weaponTable[4][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[4] == 1 && weaponEquipped[4] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[4] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[4] == 0 && weaponsOwned[4] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 5:
                    SpriteManager.drawNumber(99, weaponTable[5][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[5] == 1 && weaponEquipped[5] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[5] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[5] == 0 && weaponsOwned[5] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                case 6:
                    SpriteManager.drawNumber(99, weaponTable[6][scrollIndex + row],
                            145 + panelX, 110 + row * 18 + 12, digitRects, 1, 6, 0, 1);
                    if (weaponsOwned[6] == 1 && weaponEquipped[6] == 0) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[0], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[6] == 1) {
                        SpriteManager.addImageBytes(28, 141 + panelX, 192, spriteRectsB[1], 20, (byte) 0, 1);
                    }
                    if (weaponEquipped[6] == 0 && weaponsOwned[6] == 1) {
                        SpriteManager.addImageBytes(27, 8 + panelX, 190, spriteRectsA[1], 20, (byte) 0, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        SpriteManager.addImageBytes(27, 280, 210, spriteRectsA[2], 20, (byte) 0, 1);
    }

    // ---- achievements screen ----
    private void drawAchievements() {
        // Shows 8 of the 10 labels. While menuIndex is below 8 the list stays at the top with the
        // cursor row highlighted; from 8 on the window scrolls so the selected label is always the
        // last row.
        visibleRows = 8;
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addTextEntry((byte) 4, "Achievements", SCREEN_WIDTH / 2, 0, 17, 0xFFFFFF, 1);
        if (menuIndex < achievementLabels.length - 1) {
            SpriteManager.addTextEntry((byte) 4, "v", SCREEN_WIDTH / 2, SCREEN_HEIGHT, 33, 0xFFFFFF, 1);
        }
        for (int i = 0; i < visibleRows; i++) {
            if (menuIndex < visibleRows) {
                SpriteManager.addTextEntry((byte) 4, achievementLabels[i], 0, 22 + i * 22, 16 | 4,
                        menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                SpriteManager.addTextEntry((byte) 4,
                        new StringBuffer().append("").append(statValues[i]).toString(),
                        SCREEN_WIDTH - 40, 22 + i * 22, 16 | 1,
                        menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
            } else {
                // Row i shows label i + menuIndex - 7. For menuIndex 9 the rows are labels 2..9,
                // with 9 highlighted.
                SpriteManager.addTextEntry((byte) 4,
                        achievementLabels[i + menuIndex - (visibleRows - 1)],
                        0, 22 + i * 22, 16 | 4,
                        i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                if (GameConfig.stageIndex != 13 && GameConfig.stageIndex != 14 && GameConfig.stageIndex != 15) {
                    if (i + menuIndex - (visibleRows - 1) == 10) {
                        SpriteManager.addTextEntry((byte) 4, "-",
                                SCREEN_WIDTH - 40, 22 + i * 22, 16 | 1,
                                i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                    } else {
                        SpriteManager.addTextEntry((byte) 4,
                                new StringBuffer().append("").append(
                                        statValues[i + menuIndex - (visibleRows - 1)]).toString(),
                                SCREEN_WIDTH - 40, 22 + i * 22, 16 | 1,
                                i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                    }
                } else {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("").append(
                                    statValues[i + menuIndex - (visibleRows - 1)]).toString(),
                            SCREEN_WIDTH - 40, 22 + i * 22, 16 | 1,
                            i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                }
            }
        }
    }

    // ---- level select screen ----
    private void drawLevelSelect() {
        // Uses the same 8-row window as the achievements, over the rows of trainingRewards. Each
        // level shows its reward from column 0 and a status from the completed flag in column 1.
        visibleRows = 8;
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addTextEntry((byte) 4, "Select a level", SCREEN_WIDTH / 2, 0, 17, 0xFFFFFF, 1);
        SpriteManager.addTextEntry((byte) 4, "Level", 40, 22, 17, 0xFFFFFF, 1);
        SpriteManager.addTextEntry((byte) 4, "Award", SCREEN_WIDTH - 40, 22, 17, 0xFFFFFF, 1);
        for (int i = 0; i < visibleRows; i++) {
            if (menuIndex < visibleRows) {
                if (i == 0) {
                    if (GameConfig.trainingRewards[i][1] == 1) {
                        SpriteManager.addTextEntry((byte) 4,
                                new StringBuffer().append("Level").append(i + 1).append("(Completed)").toString(),
                                0, 44 + i * 22, 16 | 4,
                                menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                    } else {
                        SpriteManager.addTextEntry((byte) 4,
                                new StringBuffer().append("Level").append(i + 1).append("(Activated)").toString(),
                                0, 44 + i * 22, 16 | 4,
                                menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                    }
                } else if (GameConfig.trainingRewards[i - 1][1] == 0) {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1).append("(Unactivated)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                } else if (GameConfig.trainingRewards[i][1] == 1) {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1).append("(Completed)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                } else {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1).append("(Activated)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
                }
                SpriteManager.addTextEntry((byte) 4,
                        new StringBuffer().append("").append(GameConfig.trainingRewards[i][0]).toString(),
                        SCREEN_WIDTH - 40, 44 + i * 22, 16 | 1,
                        menuIndex == i ? 0x39F3C1 : 0xFFFFFF, 1);
            } else {
                // In the scrolled view, row i shows level index i + menuIndex - 7, and the level
                // before it decides activation, as in the unscrolled branch.
                if (GameConfig.trainingRewards[i + menuIndex - (visibleRows - 1) - 1][1] == 0) {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1 + menuIndex - (visibleRows - 1)).append("(Unactivated)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                } else if (GameConfig.trainingRewards[i + menuIndex - (visibleRows - 1)][1] == 1) {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1 + menuIndex - (visibleRows - 1)).append("(Completed)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                } else {
                    SpriteManager.addTextEntry((byte) 4,
                            new StringBuffer().append("Level").append(i + 1 + menuIndex - (visibleRows - 1)).append("(Activated)").toString(),
                            0, 44 + i * 22, 16 | 4,
                            i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
                }
                SpriteManager.addTextEntry((byte) 4,
                        new StringBuffer().append("").append(GameConfig.trainingRewards[i + menuIndex - (visibleRows - 1)][0]).toString(),
                        SCREEN_WIDTH - 40, 44 + i * 22, 16 | 1,
                        i == visibleRows - 1 ? 0x39F3C1 : 0xFFFFFF, 1);
            }
        }
        // The 'v' hint shows while more levels exist below the cursor.
        if (menuIndex < GameConfig.trainingRewards.length - 1) {
            SpriteManager.addTextEntry((byte) 4, "v", SCREEN_WIDTH / 2, SCREEN_HEIGHT, 33, 0xFFFFFF, 1);
        }
        drawSoftKeys("OK", "Return");
    }

    // ---- difficulty selection ----
    private void drawDifficultyMenu() {
        // The marker moves 30 pixels lower per row, to y 80, 110 or 140, beside Easy, Normal or
        // Hard.
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addTextEntry((byte) 4, "Easy", 161, 60, 17, 0xF0F0FF, 1);
        SpriteManager.addTextEntry((byte) 4, "Normal", 161, 90, 17, 0xF0F0FF, 1);
        SpriteManager.addTextEntry((byte) 4, "Hard", 161, 120, 17, 0xF0F0FF, 1);
        SpriteManager.addImageById(85, 30, 80 + 30 * menuIndex, 36, (byte) 0, 10);
        drawSoftKeys("OK", "Return");
    }

    // ---- chapter selection screen ----
    private void drawChapterSelect() {
        // An 88 by 62 box is queued at depth 2 around the centre tile. A cleared chapter gets
        // image 78 on top at depth 3, and keyPressed refuses to start it.
        SpriteManager.addImageById(82, offsetX, offsetY, 20, (byte) 0, 0);
        SpriteManager.addBoxShape((byte) 1, offsetX + 116, offsetY + 89, 88, 62,
                false, 20, 0xFFFF00, 2);
        // Chapter tiles are 29 plus the chapter index.
        SpriteManager.addImageById(29 + menuIndex, offsetX + SCREEN_WIDTH / 2,
                offsetY + SCREEN_HEIGHT / 2, 3, (byte) 0, 1);
        SpriteManager.addImageById(32, offsetX + 22, offsetY + SCREEN_HEIGHT / 2, 3, (byte) 0, 0);
        SpriteManager.addImageById(32, offsetX + SCREEN_WIDTH - 22,
                offsetY + SCREEN_HEIGHT / 2, 3, (byte) 1, 0);
        if (levelCleared[menuIndex] == 1) {
            SpriteManager.addImageById(78, offsetX + SCREEN_WIDTH / 2,
                    offsetY + SCREEN_HEIGHT / 2, 3, (byte) 0, 3);
        }
        drawSoftKeys("OK", "Return");
    }

    // ---- game mode choice with confirmation animation ----
    private void drawModeSelect() {
        // Mode 0 is training, mode 1 is story, and mode 2 leads to difficulty selection. Image 121
        // holds one 93-pixel row of 64-pixel frames per mode.
        SpriteManager.addImageById(82, 0, 0, 20, (byte) 0, 0);
        SpriteManager.addImageById(120, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 0);
        SpriteManager.addImageById(32, 22, SCREEN_HEIGHT / 2, 3, (byte) 0, 0);
        SpriteManager.addImageById(32, SCREEN_WIDTH - 22, SCREEN_HEIGHT / 2, 3, (byte) 1, 0);

        // Once the choice is confirmed, the fourth frame (source x 192 = 3 * 64) of the mode's row
        // shows while the animation runs.
        if (awaitingRecord) {
            // selection confirmation animation
            SpriteManager.addImageRegion(121, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 10,
                    192, menuIndex * 93, 64, 93, 3, (byte) 0, 1);
            int baseY = 60;
            int baseX = 32;
            // frameCounter steps on even frames. Steps 0..2 show spriteRectsI[0..2] in turn, steps
            // 3..5 show nothing, and from step 6 pieces 3 and 4 alternate every two paints while
            // dropping 15 pixels per step, starting at x 122, y 175.
            if (frameCounter < 3) {
                SpriteManager.addImageInts(122, SCREEN_WIDTH / 2, baseY + 85,
                        spriteRectsI[frameCounter],
                        3, (byte) 0, 2);
            } else if (frameCounter > 5) {
                SpriteManager.addImageInts(122, baseX + 90, baseY + 85 + (frameCounter - 4) * 15,
                        spriteRectsI[3 + (frameCount / 2) % 2], 3, (byte) 0, 2);
            }
            // At step 11 the choice is committed: GameConfig.gameMode takes the cursor value and
            // stageIndex is reset. The switch reads menuIndex before setState sets it to 0.
            if ((frameCount % 2) == 0 && ++frameCounter > 10) {
                frameCounter = 0;
                GameConfig.gameMode = menuIndex;
                GameConfig.stageIndex = 0;
                switch (menuIndex) {
                    case 0:
                        setState(STATE_LEVEL_SELECT);
                        // Training and story give back the weapon kept in pendingWeapon; the
                        // difficulty route keeps holding it until a difficulty is chosen.
                        if (pendingWeapon != -1) {
                            selectedWeapon = pendingWeapon;
                            pendingWeapon = -1;
                        }
                        break;
                    case 1:
                        SpriteManager.resetCaches();
                        setState(STATE_BRIEFING);
                        // stageIndex is set to 1 after setState, so the story briefing opens at
                        // stage 1 and shows storyTexts[0].
                        GameConfig.stageIndex = 1;
                        if (pendingWeapon != -1) {
                            selectedWeapon = pendingWeapon;
                            pendingWeapon = -1;
                        }
                        break;
                    case 2:
                        setState(STATE_DIFFICULTY);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // idle animation based on selected mode
            if (menuIndex == 0) {
                // While idle, the selected mode's row cycles through its first three frames, one
                // per paint.
                SpriteManager.addImageRegion(121, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 10,
                        (frameCount % 3) * 64, 0, 64, 93, 3, (byte) 0, 1);
            }
            if (menuIndex == 1) {
                SpriteManager.addImageRegion(121, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 10,
                        (frameCount % 3) * 64, 93, 64, 93, 3, (byte) 0, 1);
            }
            if (menuIndex == 2) {
                SpriteManager.addImageRegion(121, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 10,
                        (frameCount % 3) * 64, 186, 64, 93, 3, (byte) 0, 1);
            }
        }
    }

    // ---- text wrapping helper ----
    public void drawWrappedText(String text, int x, int y, int color, int extra, int charsPerLine) {
        // Wraps hard every charsPerLine characters at 18-pixel spacing. The do-while always emits
        // at least one line, so an empty string gives one empty entry. charsPerLine must be
        // positive, since 0 would never advance start.
        int start = 0;
        int lineIndex = 0;
        int length = text.length();
        int end;
        do {
            end = Math.min(start + charsPerLine, length);
            SpriteManager.addTextEntry((byte) 4, text.substring(start, end),
                    x, y + lineIndex * 18, 20, color, 100);
            start = end;
            lineIndex++;
        } while (end < length);
    }

    // ---- shuffle index array ----
    public byte[] shuffleIndices(int first, int size, int outCount) {
        // Returns outCount distinct indices from 0..size-1 with first in position 1. first is
        // moved to slot 0, slots 1..size-1 are shuffled, the first outCount slots are copied, and
        // slots 0 and 1 are swapped. This needs size >= 2, because the random range is size - 1,
        // and 2 <= outCount <= size.
        byte[] order = new byte[size];
        byte tmp;
        for (int k = 0; k < size; k++) {
            order[k] = (byte) k;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == first) {
                order[k] = order[0];
                order[0] = (byte) first;
            }
        }
        for (int k = 1; k < order.length; k++) {
            // (nextInt() >>> 1) is non-negative, so swap lies in 1..size-1 and slot 0 is never
            // touched. For example, size 5 and first 3 give [3, 1, 2, 0, 4]; if the shuffle yields
            // [3, 4, 0, 2, 1], outCount 3 returns [4, 3, 0].
            int swap = (gameStage.random.nextInt() >>> 1) % (size - 1) + 1;
            byte tmp1 = order[k];
            order[k] = order[swap];
            order[swap] = tmp1;
        }
        byte[] result = new byte[outCount];
        for (int k = 0; k < outCount; k++) {
            result[k] = order[k];
        }
        tmp = result[0];
        result[0] = result[1];
        result[1] = tmp;
        return result;
    }

    // ---- notification / banner system ----
    public static void showMessage(String text) {
        // Restarts the banner from its opening step, replacing any message already showing.
        messageTimer = 0;
        messageActive = true;
        messageText = text;
    }

    public void drawMessageBanner(int x, int y) {
        if (!messageActive) {
            return;
        }
        // The banner is centred on y. Its height follows messageTimer: 0, 7 and 14 while opening
        // (0..2), 21 while open (3..7), and 14, 7 and 0 while closing (8..10); the text shows only
        // in the open phase.
        int bannerHeight = 7 * (messageTimer < 3 ? messageTimer : messageTimer < 8 ? 3 : 10 - messageTimer);
        SpriteManager.addBoxShape((byte) 1, x, y - bannerHeight / 2, SCREEN_WIDTH, bannerHeight,
                true, 20, 0x193A4A, 150);
        SpriteManager.addBoxShape((byte) 1, x - 1, y - bannerHeight / 2, 321, bannerHeight - 1,
                false, 20, 0x4A94A5, 150);
        if (messageTimer >= 3 && messageTimer < 8) {
            SpriteManager.addTextEntry((byte) 4, messageText,
                    x + SCREEN_WIDTH / 2, y - 8, 17, 0xFFFFFF, 150);
        }
        // The timer advances on even frames only, so a message lasts about 22 paints before
        // messageActive is cleared.
        if ((frameCount % 2) == 0 && ++messageTimer >= 11) {
            messageActive = false;
            messageTimer = 0;
        }
    }

    // ---- weapon helper ----
    public byte getEquippedWeapon() {
        // Returns the lowest index whose equipped flag is 1, or 0 when no flag is set.
        if (weaponEquipped[0] == 1) return 0;
        if (weaponEquipped[1] == 1) return 1;
        if (weaponEquipped[2] == 1) return 2;
        if (weaponEquipped[3] == 1) return 3;
        if (weaponEquipped[4] == 1) return 4;
        if (weaponEquipped[5] == 1) return 5;
        if (weaponEquipped[6] == 1) return 6;
        return 0;
    }

}
