/*
 * Runs the game's screens as a state machine keyed on the static byte state. paint draws one
 * screen per call for the current state, and keyPressed, switching on the same byte, moves the
 * selection or changes state through setState. setState resets the per-screen counters frame,
 * menuIndex and scrollOffset, so each screen starts from a known position. SpriteDraw calls made
 * during a paint are sorted by layer and drawn by flushDrawQueue at the end of that paint. Level
 * progress, gold, the current weapon and the bought and equipped weapon flags are stored as one
 * record in the RMS store "save": saveGame writes it after each shop action and loadGame reads it
 * from the constructor. hideNotify parks the running state in savedState and shows the pause
 * screen (state 26) until the right soft key restores it.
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

/*
 * Main game canvas: screen states, menus, shop screens and the saved game.
 */
public final class SniperCanvas extends Canvas {

	/**
	 * Logical screen size in pixels. Full-screen rectangles use it, and so does the 176 × 208 =
	 * 36608-entry ARGB overlay buffer in pixels.
	 */
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 208;
	public static final int ORIGIN_X = 0;
	public static final int ORIGIN_Y = 0;
	/**
	 * Added to the coordinates of many screens. Every assignment in this class sets them to zero:
	 * setState does so for a fixed group of states, and the in-game menu does so before returning
	 * to the main menu.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * Font.getFont(face, style, size) with system face and plain style; size 8 is SIZE_SMALL, 0 is
	 * SIZE_MEDIUM and 16 is SIZE_LARGE.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);
	protected static final Font plainFont = Font.getFont(0, 0, 0);
	protected static final Font largeFont = Font.getFont(0, 0, 16);
	/**
	 * Negative device key codes compared directly against keyCode in keyPressed. Number keys are
	 * matched through their character codes instead, such as '5' (53).
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_OK = -5;
	public static final int KEY_BACK = -11;
	public static final int KEY_CLEAR = -8;
	/**
	 * Character code of '#'.
	 */
	public static final byte KEY_HASH = 35;
	/**
	 * Screen ids. paint and keyPressed mostly switch on the raw numbers, so a case label selects
	 * the same screen as the constant with that value. For example, -1 runs drawLoadingScreen and
	 * 26 shows the pause screen.
	 */
	protected static final byte STATE_NONE = -1;
	protected static final byte STATE_MENU = 1;
	protected static final byte STATE_HELP_MENU = 2;
	protected static final byte STATE_OPTIONS = 3;
	protected static final byte STATE_PLAY_SELECT = 4;
	protected static final byte STATE_TRAINING = 5;
	protected static final byte STATE_WEAPON_CHOICE = 6;
	protected static final byte STATE_TRAINING_MENU = 7;
	protected static final byte STATE_HELP = 8;
	protected static final byte STATE_PAUSE = 9;
	protected static final byte STATE_MISSION = 10;
	protected static final byte STATE_SETTINGS = 11;
	protected static final byte STATE_BRIEFING = 12;
	protected static final byte STATE_ACHIEVEMENTS = 14;
	protected static final byte STATE_MISSION_MENU = 15;
	protected static final byte STATE_GAME_OVER = 16;
	protected static final byte STATE_LEVEL_SELECT = 17;
	protected static final byte STATE_WEAPON_SHOP = 18;
	protected static final byte STATE_WEAPON_DEPOT = 19;
	protected static final byte STATE_ABOUT = 20;
	protected static final byte STATE_DIFFICULTY = 21;
	protected static final byte STATE_QUIT = 22;
	protected static final byte STATE_MUSIC_PROMPT = 23;
	protected static final byte STATE_ITEM_SHOP = 24;
	protected static final byte STATE_MISSION_RESULT = 25;
	protected static final byte STATE_PAUSED_BACKGROUND = 26;
	/**
	 * Both start at 17, so the first paint runs drawPressAnyKey, and a setState(previousState)
	 * issued before any other transition returns there.
	 */
	static byte state = 17;
	static byte previousState = 17;
	/**
	 * Per-screen counter, zeroed by setState. Loading screens use it as an animation step, and the
	 * help and about screens use it as the page index.
	 */
	static int frame = 0;
	/**
	 * Selected row of the current menu, zeroed by setState. drawPressAnyKey and drawQuitting reuse
	 * it to count paints.
	 */
	static int menuIndex = 0;
	static int unusedCounter = 0;
	/**
	 * Incremented at the start of every paint. Taking it modulo 2, 4 or 10 sets the rates of
	 * blinking, dots, toast steps and text scrolling.
	 */
	public static int tick = 0;
	public static int unusedTimer = 0;
	public static int unusedFlag = 0;
	/**
	 * While true, key presses during gameplay (state 7) are not passed to the engine.
	 */
	public static boolean paused = false;
	GameEngine engine;
	int musicChoice = 0;
	/**
	 * One flag per weaponData row; 1 means bought or equipped. Weapon 0 starts both bought and
	 * equipped. After an equip in state 19, exactly one equipped flag is 1. loadGame overwrites
	 * both arrays from the saved record.
	 */
	static byte[] weaponBought = { 1, 0, 0, 0, 0, 0, 0 }, weaponEquipped = { 1, 0, 0, 0, 0, 0, 0 };
	byte[] screenBuffer;
	/**
	 * Seven weapon rows. Column 0 is the price that state 18 compares with gold, so weapon 0 costs
	 * nothing. The shop screens draw columns cursor to cursor + 3 of the selected row as numbers.
	 */
	public static int[][] weaponData = { { 0, 4, 3, 68, 2, 40, 1 },
			{ 5000, 4, 4, 72, 2, 30, 2 }, { 18000, 4, 5, 78, 4, 30, 3 },
			{ 40000, 4, 5, 82, 6, 30, 4 }, { 85000, 6, 6, 85, 8, 20, 4 },
			{ 150000, 6, 7, 89, 8, 10, 6 }, { 500000, 6, 9, 99, 10, 10, 9 } };
	/**
	 * Starting gold for a new game. loadGame replaces it when a saved record can be read, and each
	 * purchase in state 18 lowers it.
	 */
	public static int gold = 2000;
	int[] cursorSteps = { 4, 4, 5, 6, 4, 6 };
	/**
	 * Points at the most recently constructed canvas; the constructor assigns it.
	 */
	static SniperCanvas instance;
	
	/**
	 * Colour table. The splash "Loading" text is drawn with entries 6 and 5.
	 */
	protected static final int[] palette = {
		0x3A2206, 0xB2A98D, 0x481000, 0xE6D980,
		0x481000, 0xFFF6B7, 0x191919, 0x7F7F7F
	};
	/**
	 * Created last in the constructor and used only to pick the loading tip. shuffledBytes draws
	 * from the engine's own generator instead.
	 */
	Random random;
	/**
	 * Four-number source regions passed to SpriteDraw.drawFrame. The shop screens index it with
	 * menuIndex + 1, so weapons 0–6 use rows 1–7.
	 */
	static byte[][] depotIcons = { { 33, 0, 41, 12 }, { 12, 14, 83, 12 }, { 6, 29, 95, 12 }, { 20, 42, 65, 12 },
			{ 23, 55, 59, 12 }, { 17, 68, 77, 12 }, { 31, 81, 47, 12 }, { 0, 94, 107, 14 } };
	/**
	 * Seven row-label regions. The shop screens index them with cursor + k, where cursor is 0–3
	 * and k is at most 3, so the index stays within 0–6.
	 */
	byte[][] depotRows;
	/**
	 * Seventeen menu captions. Each menu draw method picks its own captions through a fixed array
	 * of indexes into this list.
	 */
	String[] menuLabels;
	/**
	 * Added twice to each menu label's x position. Every key handler in this class resets it to 0.
	 */
	static int labelIndent = 0;
	/**
	 * Five briefing texts for mission mode. The briefing screen shows them for selected levels 1,
	 * 4, 6 and 10.
	 */
	String[] storyTexts;
	/**
	 * One briefing line per training level, indexed by GameState.selectedLevel 0–19 on the
	 * briefing screen.
	 */
	String[] trainingTexts;
	/**
	 * Per-level aim hints. The item-shop screen reads rows 0–3 according to the training level and
	 * stage.
	 */
	String[][] hintTexts;
	/**
	 * First text line shown by drawScrollingText. Its value of -5 puts the text below the five
	 * visible rows, and setState restores that value on every state change.
	 */
	static int scrollOffset = -5;
	/**
	 * paint shakes the screen while this is positive and counts it down by one per paint.
	 */
	static int shakeFrames = 0;
	static int unusedIndex = 0;
	byte[][] shopIcons;
	byte[][] loadingParts;
	/**
	 * ARGB overlay the size of the screen. The constructor fills every entry with one value, and
	 * paint blends it over the training briefing with drawRGB, with alpha processing on.
	 */
	int[] pixels;
	/**
	 * Source regions for the seven pieces that slide in on the loading screen.
	 */
	int[][] loadingIcons;
	/**
	 * Eight loading tips. tipIndex holds the one chosen for the current loading run.
	 */
	String[] tips;
	int tipIndex;
	/**
	 * Nine credit lines. drawAbout shows six per page, which gives two pages.
	 */
	private static final String[] aboutLines = { (new StringBuffer()).
			append("CS Sniper").toString(), "v1.0.0", (new StringBuffer()).
			append("2012 Acme Studio").toString(), (new StringBuffer()).
			append("All rights reserved.").toString(), (new StringBuffer()).
			append("Developed by:").toString(), (new StringBuffer()).
			append("Bright Pixel Games").toString(), (new StringBuffer()).
			append("Help and support:").toString(), (new StringBuffer()).
			append("support@acme-studio.example").toString(), (new StringBuffer()).
			append("www.acme-studio.example").toString() };
	/**
	 * Thirteen help lines, shown six per page. drawHelp computes (13 - 1) / 6 + 1 = 3 pages.
	 */
	public static final String[] helpLines = { "Controls",
			"Directional pad/Num 2/4/6/8 key:", "Move aim.", "Num 5 key/OK key:", "Fire.", "Num 0 key:",
			"Change aiming/fast move mode.", "# key: ", "Use Instant Scope when scope open.", "Left soft key:",
			"" + (new StringBuffer()).append("In-game Menu/OK."), "Right soft key:", "Pause/resume." };
	/**
	 * Recomputed on every paint by drawHelp and drawAbout. keyPressed reads it to stop the right
	 * key at the last page.
	 */
	private int pageCount;
	/**
	 * Sound, effect, vibration, hint and debug switches. Of these, this class assigns only
	 * vibrateOn, from the state-14 prompt.
	 */
	static boolean musicOn = true;
	static boolean sfxOn = true;
	static boolean vibrateOn = true;
	static boolean hintsOn = true;
	static boolean debugMode = false;
	public static byte[] unusedBytes = { 0, 4, 4 };
	public static int stage;
	public static byte[] savedData;
	/**
	 * Set by the OK key in state 11. drawMissionMenu acts on it during the next paint, and
	 * setState clears it, so the chosen action runs once.
	 */
	static boolean achievementsOpen = false;
	/**
	 * Opened by openSave and closed again by saveGame or loadGame. It stays open only between
	 * those calls.
	 */
	static RecordStore recordStore;
	/**
	 * Holds the state that hideNotify interrupted. The right soft key in state 26 restores it.
	 */
	byte savedState;
	int unusedTotal = 0;
	int[][] levels;
	/**
	 * Ten source regions each, indexed by digit 0–9, passed to SpriteDraw.drawNumber for the large
	 * and small number fonts.
	 */
	byte[][] digitGlyphs, smallDigitGlyphs;
	/**
	 * First of the four number rows visible on the shop screens, kept in 0–3 by the up and down
	 * keys.
	 */
	int cursor = 0;
	/**
	 * Per-entry completion flags for the state-22 list. A 1 draws a mark beside the selected entry
	 * and blocks OK from starting it.
	 */
	public static byte[] cleared = { 0, 0, 0, 0, 0 };
	/**
	 * Ten labels with matching values in achievementValues. State 15 scrolls menuIndex through 0–9
	 * over them.
	 */
	String[] achievementNames = {
			"" + (new StringBuffer()).append("Total score"), "" + (new StringBuffer()).append("Total shots"),
			"" + (new StringBuffer()).append("Hits"), "" + (new StringBuffer()).append("Hit rate"),
			"" + (new StringBuffer()).append("Shotheads"), "" + (new StringBuffer()).append("Shothead rate"),
			"" + (new StringBuffer()).append("Hostages killed by mistake"),
			"" + (new StringBuffer()).append("Rate of kills by mistake"), "" + (new StringBuffer()).append("Total time"),
			"" + (new StringBuffer()).append("Time") };
	static int[] achievementValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Number of list rows drawn: drawAchievements sets it to 7 and drawLevelSelect sets it to 6,
	 * just before use.
	 */
	int visibleRows;
	/**
	 * Toast state. showToast zeroes the timer and sets flashing, drawToast advances the animation,
	 * and flashText is the message.
	 */
	public static int flashTimer = 0;
	public static boolean flashing;
	static String flashText;
	/**
	 * Index of the weapon in use. It is saved and loaded with the game, set by an equip in state
	 * 19, and swapped temporarily by the difficulty choice.
	 */
	public static byte weaponId = 0;
	/**
	 * The player's own weapon, held while a difficulty has replaced weaponId; -1 means nothing is
	 * held.
	 */
	public static byte savedWeapon = -1;

	/**
	 * Builds the lookup tables, registers the instance, switches to full screen, creates the
	 * engine, fills the overlay and then reads the save. loadGame writes into the GameState tables
	 * and the static weapon fields, so anything read after construction sees the saved values, or
	 * the defaults if no record exists.
	 */
	public SniperCanvas() {
		levels = (new int[][] { { 0, 0, 66, 50 }, { 66, 0, 114, 65 }, { 0, 65, 132, 112 }, { 25, 65, 11, 9 },
				{ 22, 85, 9, 9 } });
		digitGlyphs = (new byte[][] { { 0, 0, 6, 8 }, { 7, 0, 5, 8 }, { 12, 0, 6, 8 }, { 18, 0, 6, 8 },
				{ 24, 0, 6, 8 }, { 30, 0, 6, 8 }, { 36, 0, 6, 8 }, { 42, 0, 6, 8 }, { 48, 0, 6, 8 },
				{ 54, 0, 6, 8 } });
		smallDigitGlyphs = (new byte[][] { { 0, 0, 7, 9 }, { 9, 0, 5, 9 }, { 14, 0, 7, 9 }, { 21, 0, 7, 9 },
				{ 28, 0, 7, 9 }, { 35, 0, 7, 9 }, { 42, 0, 7, 9 }, { 49, 0, 7, 9 }, { 56, 0, 7, 9 },
				{ 63, 0, 7, 9 } });
		visibleRows = 0;
		depotRows = (new byte[][] { { 42, 0, 29, 12 }, { 28, 13, 60, 14 }, { 42, 28, 29, 14 }, { 32, 43, 54, 12 },
				{ 35, 57, 48, 14 }, { 31, 72, 60, 14 }, { 0, 86, 113, 14 } });
		menuLabels = (new String[] {
				"" + (new StringBuffer()).append("Return to Menu"), "" + (new StringBuffer()).append("New Game"),
				"" + (new StringBuffer()).append("Load Game"), "" + (new StringBuffer()).append("Settings"),
				"" + (new StringBuffer()).append("Help"), "" + (new StringBuffer()).append("About"),
				"" + (new StringBuffer()).append("Exit"), "" + (new StringBuffer()).append("Resume"),
				"" + (new StringBuffer()).append("Enter Shop"), "" + (new StringBuffer()).append("Weapon Depot"),
				"" + (new StringBuffer()).append("Start Game"), "" + (new StringBuffer()).append("Training"),
				"" + (new StringBuffer()).append("Mission"), "" + (new StringBuffer()).append("Combat"),
				"" + (new StringBuffer()).append("City"), "" + (new StringBuffer()).append("High Building"),
				"" + (new StringBuffer()).append("Travelling Ship") });
		storyTexts = (new String[] {

				"正午12点25分，市中心遭到一群武装恐怖分子的袭击,恐怖分子绑架了包括市长在内的很多政府要员,警方已派出了人手和恐怖分子进行了激烈交火,由于恐怖分子火力强劲.警方请求派出狙击手支援.",
				"下午3点05分，武装恐怖分子小头目于市政府大楼房被击杀,其余绑匪见状挟持市长逃散,据线报称他们已快速进入B区高速公路，在他们逃脱之前必须营救市长。",
				"晚间8点13分，经过数小时的追踪并未发现市长踪迹，市民们也因此一度进入恐慌状态，但据可靠消息，警方已搜寻到这群武装恐怖分子的巢穴，请使用夜视镜在基地中小心进行潜入。",
				"目前已是凌晨2点27分，看来狡猾的对手总比我们快一步,在他们的基地中并没有发现市长，但却从基地中得了那帮绑匪的头目已经逃到豪华客轮上的信息，警方调出了数架直升机前往，务必在客轮驶远前到达。",
				"第二日早晨9点整，在警方的夹击下客轮终被攻陷，绑匪头目在激战中架机逃脱,但此时警方以布下了严密的防线，他们以无路可逃,犯罪分子定会在狙击手手中得到制裁。"
		});
		trainingTexts = (new String[] { "Training 1: Award: 100G", "Training 2: Award: 150G",
				"Training 3: Award: 250G", "Training 4: Award: 300G", "Training 5: Award: 550G", "Training 6: Award: 600G",
				"Training 7: Award: 700G", "Training 8: Award: 800G", "Training 9: Award: 1000G", "Training 10: Award: 2000G",
				"Training 11: Condition: 1.Done within a limited time. 2. Hit rate > 60%. Award: 2000G",
				"Training 12: Condition: 1.Done within a limited time. 2. Hit rate > 70%. Award: 2200G",
				"Training 13: Condition: 1.Done within a limited time. 2. Hit rate > 80%. Award: 2400G",
				"Training 14: Condition: 1.Done within a limited time. 2. Completion rate > 60%. Award: 3000G",
				"Training 15: Condition: 1.Done within a limited time. 2. Completion rate > 70%. Award: 3200G",
				"Training 16: Condition: 1.Done within a limited time. 2. Completion rate > 80%. Award: 3400G",
				"Training 17: Condition: 1.Done within a limited time. 2. Headshot rate > 40%. Award: 4000G",
				"Training 18: Condition: 1.Done within a limited time. 2. Headshot rate > 50%. Award: 4200G",
				"Training 19: Condition: 1.Done within a limited time. 2. Headshot rate > 60%. Award: 4400G",
				"Training 20: Condition: 1.Done within a limited time. 2. Headshot rate > 40%. 3. Hit rate > 60%. Award: 6000G" });
		hintTexts = (new String[][] {
				{ "Please hit the enemy's breast.", "Please hit the enemy's arms and legs." },
				{ "Please hit the enemy's breast.", "Please hit the enemy's arms and legs." },
				{
						"Please hit the enemy's breast.",
						"Please hit the enemy's arms and legs.",
						"Please hit the enemy's head." },
				{ "Please hit the enemy's head." }, { "Please hit the enemy's head." }, { "Please hit the enemy's head." },
				{ "Please hit the enemy's head." } });
		shopIcons = (new byte[][] { { 0, 0, 9, 9 }, { 9, 0, 9, 9 }, { 18, 0, 9, 9 }, { 27, 0, 9, 9 }, { 36, 0, 10, 9 },
				{ 46, 0, 9, 9 }, { 55, 0, 9, 9 }, { 64, 0, 9, 9 }, { 73, 0, 9, 9 }, { 82, 0, 9, 9 } });
		loadingParts = (new byte[][] { { 0, 0, 35, 19 }, { 0, 20, 59, 18 }, { 0, 38, 60, 24 }, { 0, 62, 55, 28 } });
		
		pixels = (new int[SCREEN_WIDTH * SCREEN_HEIGHT]);
		loadingIcons = (new int[][] { { 0, 0, 89, 19 }, { 0, 19, 113, 18 }, { 90, 0, 21, 15 }, { 0, 37, 39, 12 },
				{ 40, 37, 13, 17 }, { 54, 37, 59, 4 }, { 114, 0, 7, 26 } });
		tips = (new String[] {
				"" + (new StringBuffer()).append("Tip: 0 Key: Scope on/off."),
				"" + (new StringBuffer()).append("Tip: # Key: The times of use of Instant Scope is limited."),
				"" + (new StringBuffer()).append("Tip: Please notice the supplies marked with '!'."),
				"" + (new StringBuffer()).append("Tip: Please notice the time limit."),
				"" + (new StringBuffer()).append("Tip: That hit hostage by mistake will be punished."),
				"" + (new StringBuffer()).append("Tip: Don't care for your bullets when encountering a Boss."),
				"" + (new StringBuffer()).append("Tip: A moving thing is hard to hit. Pay attention to its track."),
				"" + (new StringBuffer()).append("Tip: Only mission mode can be archived.") });
		instance = this;
		// Asks MIDP to give the canvas the whole display, so the 176 × 208 layout is not reduced
		// by a title or command area.
		setFullScreenMode(true);
		engine = new GameEngine();
		// semi-transparent dark overlay used on the training briefing screen
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 1140850688;
		// If no record can be read, loadGame sets GameState.unlockedLevels[1] to 1 and keeps the
		// defaults; its boolean result is not checked here.
		loadGame();
		// Created only after loadGame, but nothing drawn before the first loading screen needs it.
		random = new Random();
	}

	/**
	 * Every screen change goes through here, except the restore from pause in state 26. A handler
	 * that wants a non-zero frame or menuIndex on the new screen must assign it after this call,
	 * because the call zeroes both.
	 */
	public static void setState(byte state) {
		frame = 0;
		// States 5 and 6 return with setState(previousState). Two transitions in a row would
		// overwrite the remembered screen.
		SniperCanvas.previousState = SniperCanvas.state;
		SniperCanvas.state = state;
		menuIndex = 0;
		achievementsOpen = false;
		scrollOffset = -5;
		// These screens are drawn at fixed positions, so the shared offsets are reset when
		// entering them.
		if (SniperCanvas.state == STATE_HELP_MENU || SniperCanvas.state == STATE_BRIEFING
				|| SniperCanvas.state == STATE_ITEM_SHOP || SniperCanvas.state == STATE_MENU
				|| SniperCanvas.state == STATE_DIFFICULTY || SniperCanvas.state == STATE_SETTINGS
				|| SniperCanvas.state == STATE_QUIT || SniperCanvas.state == STATE_MISSION_RESULT
				|| SniperCanvas.state == STATE_MUSIC_PROMPT) {
			offsetX = 0;
			offsetY = 0;
		}
	}

	/**
	 * Main menu for state 21. Five buttons are stacked 26 px apart from y = 50. The selected one
	 * takes its button image from source y 20 and the others from source y 0. Captions are
	 * menuLabels 1, 2, 4, 5 and 6, in the order the state-21 handler acts on them.
	 */
	private void drawWeaponMenu(int x, int y) {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		int[] labelIds = { 1, 2, 4, 5, 6 };
		for (int i = 0; i < labelIds.length; i++) {
			if (menuIndex == i)
				SpriteDraw.drawImageRegion(63, 0, 50 + i * 26, 0, 20, 89, 20, 36, (byte) 0, 3);
			else
				SpriteDraw.drawImageRegion(63, 0, 50 + i * 26, 0, 0, 89, 20, 36, (byte) 0, 3);
			SpriteDraw.drawText((byte) 4, menuLabels[labelIds[i]], 44 + labelIndent * 2, 48 + i * 26, 33, 16777215, 5);
		}
	}

	/**
	 * Three-button menu for state 2 with captions 8, 9 and 10. The state-2 handler maps index 0 to
	 * the buy screen, 1 to the equip screen and 2 to the mode menu.
	 */
	private void drawOkReturnMenu() {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		drawSoftKeys("OK", "Return");
		byte[] labelIds = new byte[] { 8, 9, 10 };
		for (int i = 0; i < labelIds.length; i++) {
			if (menuIndex == i)
				SpriteDraw.drawImageRegion(63, 0, 50 + i * 26, 0, 20, 89, 20, 36, (byte) 0, 3);
			else
				SpriteDraw.drawImageRegion(63, 0, 50 + i * 26, 0, 0, 89, 20, 36, (byte) 0, 3);
			SpriteDraw.drawText((byte) 4, menuLabels[labelIds[i]], 44 + labelIndent * 2, 48 + i * 26, 33, 16777215, 5);
		}
	}

	/**
	 * In-game menu for state 3. It darkens the whole screen and draws four buttons with captions
	 * 7, 4, 5 and 0, matching the state-3 handler's indexes 0–3.
	 */
	private void drawItemMenu(int x, int y) {
		SpriteDraw.drawRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		int[] labelIds = { 7, 4, 5, 0 };
		for (int i = 0; i < labelIds.length; i++) {
			if (menuIndex == i)
				SpriteDraw.drawImageRegion(63, offsetX, offsetY + 50 + i * 26, 0, 20, 89, 20, 36, (byte) 0, 3);
			else
				SpriteDraw.drawImageRegion(63, offsetX, offsetY + 50 + i * 26, 0, 0, 89, 20, 36, (byte) 0, 3);
			SpriteDraw.drawText((byte) 4, menuLabels[labelIds[i]], 44 + labelIndent * 2, 48 + i * 26, 33, 16777215, 5);
		}
		drawSoftKeys("OK", "");
	}

	/**
	 * Splash for state -1, advanced by frame. Frames 0–8 show image 65 and frames 9–17 show image
	 * 75, both centred on a white screen. Frame 18 hands over to state 17.
	 */
	private void drawLoadingScreen(Graphics g) {
		if (frame < 18) {
			SpriteDraw.clearScreen(g, 0xffffff);
			if (frame < 9)
				SpriteDraw.drawImage(65, 88, 104, 3, (byte) 0, 1);
			else if (frame < 18)
				SpriteDraw.drawImage(75, 88, 104, 3, (byte) 0, 1);
		} else if (frame < 35) {
			// The draw queue is sorted before the state change, and setState zeroes frame for the
			// press-any-key screen.
			SpriteDraw.sortDrawQueue();
			setState(STATE_LEVEL_SELECT);
		} else if (frame < 51) {
			SpriteDraw.clearScreen(g, 0);
			SpriteDraw.drawOutlinedText((byte) 4, "Loading", 88, 104, 17, palette[6], palette[5], 4);
			if (frame == 52) {
				SpriteDraw.releaseImage(71);
				SpriteDraw.releaseImage(72);
				SpriteDraw.releaseImage(73);
			}
		} else if (frame < 60) {
			frame = 0;
			setState(STATE_LEVEL_SELECT);
		}
		// Counts only on even ticks, so each frame value lasts two paints, and each splash image
		// stays for 18 paints. Counting stops at 59.
		if (frame < 59 && tick % 2 == 0)
			frame++;
	}

	/**
	 * Waiting screen for state 17. menuIndex counts paints here, and the state-17 handler ignores
	 * keys until it reaches 10, so a key held from the splash cannot skip this screen.
	 */
	public void drawPressAnyKey() {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		// After ten paints the prompt blinks: it is hidden on every third paint (menuIndex % 3 ==
		// 0) and shown on the other two.
		if (menuIndex >= 10 && menuIndex % 3 != 0)
			SpriteDraw.drawOutlinedText((byte) 4, "Press any key to continue.", 88, 188, 17, 0, 16777215, 1);
		menuIndex++;
		return;
	}

	/**
	 * Cuts text into 30-character lines and scrolls a five-line window upward by one line every 10
	 * ticks, 20 px per line. After the last line has passed the window, the text restarts from
	 * below.
	 */
	public void drawScrollingText(int x, int y, int maxLines, String text) {
		int charsPerPage = 30;
		int length = text.length();
		// One more line than full chunks. For example, 23 characters give 1 line and 60 characters
		// give 3, where the third is an empty substring(60, 60).
		byte lineCount = (byte) (length / charsPerPage + 1);
		// Trace for a one-line text: scrollOffset goes from -5 to -4 and the line is drawn at y +
		// 80. At 0 it is drawn at y, at 1 nothing is drawn, and at 2 the offset exceeds lineCount
		// and resets to -5.
		if (tick % 10 == 0)
			if (++scrollOffset > lineCount)
				scrollOffset = -5;
		// Lines with a negative index are skipped. Line page is drawn (page - scrollOffset) rows
		// below y, which places the oldest visible line at the top.
		for (int page = scrollOffset; page < Math.min(scrollOffset + 5, lineCount); page++)
			if (page >= 0) {
				int end = charsPerPage * page + charsPerPage;
				SpriteDraw.drawText((byte) 4, text.substring(charsPerPage * page, end < length ? end : length), x,
						y + page * 20 - scrollOffset * 20, 17, 0xEEEEEE, 100);
			}

	}

	/**
	 * Called for each repaint. It advances tick, applies any screen shake, draws the current
	 * state's screen and finally flushes the sorted draw queue. Gameplay (state 7) also advances
	 * the engine here, so the game moves only when the canvas paints.
	 */
	protected void paint(Graphics g) {
		tick++;
		// Odd counts shift the drawing 10 px down and even counts leave it in place, which
		// alternates the picture between the two positions.
		if (shakeFrames > 0) {
			if (shakeFrames % 2 == 1)
				g.translate(0, 10);
			shakeFrames--;
		}
		switch (state) {
		case -1:
			drawLoadingScreen(g);
			break;

		case 1:
			drawLoadingProgress();
			break;

		case 2:
			drawOkReturnMenu();
			break;

		case 3:
			drawItemMenu(0, 40);
			break;

		case 4:
			drawSoundSettings();
			break;

		case 5:
			drawHelp();
			break;

		case 6:
			drawAbout(g);
			break;

		case 7:
			engine.update();
			engine.draw(g);
			// The toast strip is drawn 21 px above the bottom edge, and only when
			// GameState.remainingTime is 0 or less.
			if (GameState.remainingTime <= 0)
				drawToast(offsetX, offsetY + SCREEN_HEIGHT - 21);
			break;

		// Both the pause state and the state set by hideNotify show this screen. The text
		// alternates between red and yellow on each tick.
		case 9:
		case 26:
			SpriteDraw.drawRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
			SpriteDraw.drawText((byte) 4, "Pause.", offsetX + 88 + 1, offsetY + 104, 17, tick % 2 == 0 ? 0xFF0000 : 0xFFFF00,
					1);
			drawSoftKeys("", "OK");
			break;

		case 11:
			SpriteDraw.clearScreen(g, 0);
			drawMissionMenu();
			break;

		// Briefing: in training mode the engine scene is drawn under it, and in mission mode the
		// screen is black. A yellow outline frames the text area, and the line for the selected
		// level scrolls inside it.
		case 12:
			if (GameState.mode == 0) {
				engine.draw(g);
			} else if (GameState.mode == 1) {
				SpriteDraw.clearScreen(g, 0);
			}
			drawSoftKeys("OK", "");
			SpriteDraw.drawRect((byte) 1, 1, 40, 174, 127, false, 20, 0xffff00, 1);
			switch (GameState.mode) {
			case 0:
				switch (GameState.selectedLevel) {
				case 0:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[0]);
					break;
				
				case 1:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[1]);
					break;
				
				case 2:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[2]);
					break;
				
				case 3:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[3]);
					break;
				
				case 4:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[4]);
					break;
				
				case 5:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[5]);
					break;
				
				case 6:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[6]);
					break;
				
				case 7:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[7]);
					break;
				
				case 8:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[8]);
					break;
				
				case 9:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[9]);
					break;
				
				case 10:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[10]);
					break;
				
				case 11:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[11]);
					break;
				
				case 12:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[12]);
					break;
				
				case 13:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[13]);
					break;
				
				case 14:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[14]);
					break;
				
				case 15:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[15]);
					break;
				
				case 16:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[16]);
					break;
				
				case 17:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[17]);
					break;
				
				case 18:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[18]);
					break;
				
				case 19:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, trainingTexts[19]);
					break;
				
				}
				break;

			// Only levels 1, 4, 6 and 10 have a mission text, shown from storyTexts 0, 2, 3 and 4;
			// other levels show only the frame.
			case 1:
				switch (GameState.selectedLevel) {
				case 1:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, storyTexts[0]);
					break;

				case 4:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, storyTexts[2]);
					break;

				case 6:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, storyTexts[3]);
					break;

				case 10:
					drawScrollingText(offsetX + 88, offsetY + 104 - 50, 5, storyTexts[4]);
					break;

				}
				break;
			}
			break;

		// State 14 shows a yes/no music question. Its key handler sets vibrateOn and musicChoice
		// and then moves to state 17.
		case STATE_ACHIEVEMENTS:
			SpriteDraw.clearScreen(g, 0);
			SpriteDraw.drawText((byte) 4, "Do you want to open music?", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - 20, 0x10 | 1,
					0xffffff, 1);
			SpriteDraw.drawText((byte) 4, "Yes.", 4, SCREEN_HEIGHT - 20, 0x10 | 4, 0xffffff, 1);
			SpriteDraw.drawText((byte) 4, "No.", SCREEN_WIDTH - 20, SCREEN_HEIGHT - 20, 0x10 | 4, 0xffffff, 1);
			break;

		// State 15 lists the statistics. Its key handler scrolls the list and OK starts the
		// selected level.
		case STATE_MISSION_MENU:
			drawAchievements();
			break;

		case STATE_LEVEL_SELECT:
			drawPressAnyKey();
			break;

		// State 18 is the buy screen, drawn by drawWeaponDepot; state 19 below is the equip
		// screen, drawn by drawWeaponShop.
		case STATE_WEAPON_SHOP:
			SpriteDraw.clearScreen(g, 0);
			drawWeaponDepot();
			break;

		case STATE_WEAPON_DEPOT:
			SpriteDraw.clearScreen(g, 0);
			drawWeaponShop();
			break;

		case 21:
			drawWeaponMenu(0, 0);
			break;

		case 22:
			drawTrainingMenu();
			break;

		case 23:
			drawLevelSelect();
			break;

		// Key sheet drawn over the engine scene. It fills a dark box from y 40 to 167 with a
		// yellow outline, and its text depends on GameState.mode and, in training, on the level
		// and stage. OK in state 24 goes to state 7.
		case STATE_ITEM_SHOP:
			int xShift = 0;
			engine.draw(g);
			drawSoftKeys("OK", "");
			SpriteDraw.drawRect((byte) 1, 0 + xShift, 40, 176, 127, true, 20, 0, 1);
			SpriteDraw.drawRect((byte) 1, 1, 40, 174, 127, false, 20, 0xffff00, 1);
			if (GameState.mode == 1) {
				SpriteDraw.drawFrame(57, 5 + xShift, 70, SpriteData.frameRects[6][0], 36, (byte) 0, 11);
				SpriteDraw.drawFrame(57, 88, 70, SpriteData.frameRects[6][4], 36, (byte) 0, 11);
				SpriteDraw.drawFrame(57, 5 + xShift, 92, SpriteData.frameRects[6][8], 36, (byte) 0, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Medikit", 28 + xShift, 70, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Clips", 113, 70, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Time", 28 + xShift, 92, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "*:Change weapon", 88, 92, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "0:Scope on/off", 5 + xShift, 114, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "#:Instant scope", 88, 114, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Times limited.", 5 + xShift, 136, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Scope on first.", 88, 136, 36, 0x453F00, 0xFCF700, 11);
			} else if (GameState.mode == 0) {
				// Level 0 explains the keys. Levels 13–19 show one aim hint at the centre for
				// specific stages and nothing for other stages.
				switch (GameState.selectedLevel) {
				case 0:
					SpriteDraw.drawOutlinedText((byte) 4, "0:Scope on/off", 5 + xShift, 92, 36, 0x453F00, 0xFCF700, 11);
					SpriteDraw.drawOutlinedText((byte) 4, "*:Change weapon", 5 + xShift, 70, 36, 0x453F00, 0xFCF700, 11);
					SpriteDraw.drawOutlinedText((byte) 4, "Can't use instant scope in training.", 5 + xShift, 114, 36, 0x453F00,
							0xFCF700, 11);
					break;

				// Levels 13, 14 and 15 read hintTexts rows 0, 1 and 2: stage 0 gets the first
				// hint, and stages 5 and 8 get the later ones.
				case 13:
					switch (GameState.selectedStage) {
					case 0:
						SpriteDraw.drawText((byte) 4, hintTexts[0][0], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 5:
						SpriteDraw.drawText((byte) 4, hintTexts[0][1], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 8:
						SpriteDraw.drawText((byte) 4, hintTexts[0][1], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					}
					break;

				case 14:
					switch (GameState.selectedStage) {
					case 0:
						SpriteDraw.drawText((byte) 4, hintTexts[1][0], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 5:
						SpriteDraw.drawText((byte) 4, hintTexts[1][1], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 8:
						SpriteDraw.drawText((byte) 4, hintTexts[1][1], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					}
					break;

				case 15:
					switch (GameState.selectedStage) {
					case 0:
						SpriteDraw.drawText((byte) 4, hintTexts[2][0], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 5:
						SpriteDraw.drawText((byte) 4, hintTexts[2][1], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					case 8:
						SpriteDraw.drawText((byte) 4, hintTexts[2][2], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					}
					break;

				// Levels 16–19 share hintTexts row 3 and show it only at stage 0.
				case 16: // fall through
				case 17:
				case 18:
				case 19:
					switch (GameState.selectedStage) {
					case 0:
						SpriteDraw.drawText((byte) 4, hintTexts[3][0], offsetX + 88, offsetY + 104, 17, 0xEEEEEE, 100);
						break;

					}
					break;

				}
			} else {
				// Any mode other than 0 and 1 gets the instant-scope key lines instead of item
				// icons.
				SpriteDraw.drawOutlinedText((byte) 4, "0:Scope on/off", 88, 92, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "#:Instant scope", 5 + xShift, 70, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Times limited.", 88, 70, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Scope on first.", 5 + xShift, 92, 36, 0x453F00, 0xFCF700, 11);
				SpriteDraw.drawOutlinedText((byte) 4, "Can't change weapon in combat.", 5 + xShift, 114, 36, 0x453F00, 0xFCF700, 11);
			}
			break;

		case 25:
			drawDifficulty();
		}
		// In training mode the briefing is darkened with the overlay buffer. drawRGB paints
		// straight onto g here, and the queued SpriteDraw calls are flushed only after it.
		if (state == 12 && GameState.mode == 0)
			g.drawRGB(pixels, 0, SCREEN_WIDTH, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true);
		// Must stay last, so everything queued during this paint is drawn in layer order and the
		// queue is emptied for the next one.
		flushDrawQueue(g);
	}

	/**
	 * Loading screen for state 1. frame rises by 2 per paint and the run ends at 88, after 44
	 * paints. The screen then calls engine.startLevel and switches to gameplay in state 7. A
	 * progress bar, a percentage, a tip and sliding pieces are all driven by frame.
	 */
	private void drawLoadingProgress() {
		// Picked once per run, on the first paint. Java's % keeps the sign, so the remainder is -7
		// to 7, and Math.abs brings it to an index from 0 to 7.
		if (frame == 0)
			tipIndex = Math.abs(random.nextInt() % 8);
		// Because frame is increased before drawing, the first drawn value is 2, and only even
		// values occur.
		frame += 2;
		SpriteDraw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		SpriteDraw.drawRect((byte) 1, 0, 74, SCREEN_WIDTH, 60, true, 20, 0x1A2002, 0);
		// The bar width is frame × 2 and reaches the full 176 px at frame 88.
		SpriteDraw.drawRect((byte) 1, 0, 74, frame * 2, 60, true, 20, 0x272F0B, 1);
		// Integer percentage of the 88-unit run; for example, frame 44 shows 50.
		String label = "loading" + (frame * 100 / 88) + "%";
		// Appends tick % 4 dots, from zero to three, so the dots cycle across paints.
		for (int k = 0; k < tick % 4; k++)
			label = label + ".";

		SpriteDraw.drawText((byte) 4, label, 20, 154, 20, 0xffffff, 111);
		// Each piece appears once frame passes its threshold and then slides 2 px per frame unit
		// for at most 12 units, 24 px in all. For example, the second piece sits at y = 73 +
		// min(12, frame - 14) × 2: 85 at frame 20 and 97 from frame 26 on.
		if (frame > 6) {
			SpriteDraw.drawFrameRect(60, 28, 99, loadingIcons[0], 20, (byte) 0, 4);
			if (frame > 14)
				SpriteDraw.drawFrameRect(60, 4, 73 + Math.min(12, frame - 14) * 2, loadingIcons[1], 20, (byte) 0, 4);
			if (frame > 26) {
				SpriteDraw.drawRectRegion((byte) 1, 53, 132 - Math.min(12, frame - 26) * 2, 0, 19, 113, 18, false, 0xff0000, 0, 4);
				SpriteDraw.drawFrameRect(60, 53, 132 - Math.min(12, frame - 26) * 2, loadingIcons[2], 20, (byte) 0, 4);
			}
			if (frame > 38)
				SpriteDraw.drawFrameRect(60, 35, 61 + Math.min(12, frame - 38) * 2, loadingIcons[3], 20, (byte) 0, 4);
			if (frame > 50)
				SpriteDraw.drawFrameRect(60, 96 - Math.min(12, frame - 50) * 2, 80, loadingIcons[4], 20, (byte) 0, 4);
			if (frame > 62)
				SpriteDraw.drawFrameRect(60, 141 - Math.min(12, frame - 62) * 2, 99, loadingIcons[5], 20, (byte) 0, 4);
			if (frame > 74)
				SpriteDraw.drawFrameRect(60, 99, 128 - Math.min(12, frame - 74) * 2, loadingIcons[6], 20, (byte) 0, 4);
		}
		// Frame 6 is the third paint of a run, the only point where the draw queue is sorted on
		// this screen.
		switch (frame) {
		case 6:
			SpriteDraw.sortDrawQueue();
		}
		int length = tips[tipIndex].length();
		int charsPerLine = 30;
		// The tip is cut into 30-character lines drawn 20 px apart from y = 10. The loop bound
		// min(30, lineCount) equals lineCount for these short tips.
		byte lineCount = (byte) (length / charsPerLine + 1);
		for (int page = 0; page < Math.min(charsPerLine, lineCount); page++) {
			int end = charsPerLine * page + charsPerLine;
			SpriteDraw.drawText((byte) 4, tips[tipIndex].substring(charsPerLine * page, end < length ? end : length), 0,
					10 + page * 20, 20, 0xffffff, 5);
		}

		// startLevel runs before the state change. Training then sets hintStep to 2, and mission
		// level 1 also sets shakeTimer to 2.
		if (frame >= 88) {
			frame = 0;
			engine.startLevel();
			setState(STATE_TRAINING_MENU);
			if (GameState.mode == 0)
				GameState.hintStep = 2;
			if (GameState.mode == 1 && GameState.selectedLevel == 1)
				GameState.shakeTimer = 2;
		}
	}

	/**
	 * Credits screen for state 6, with frame as the page index. It shows six lines per page, and
	 * "<<" or ">>" when an earlier or later page exists.
	 */
	private void drawAbout(Graphics g) {
		SpriteDraw.drawRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		int pageSize = 6;
		// With 9 lines: (9 - 1) / 6 + 1 = 2 pages.
		pageCount = (aboutLines.length - 1) / pageSize + 1;
		// An out-of-range page wraps instead of failing. For example, frame -1 with 2 pages gives
		// (−1 + 2) % 2 = 1.
		if (frame >= pageCount || frame < 0)
			frame = (frame + pageCount) % pageCount;
		int lineOffset = frame * pageSize;
		SpriteDraw.drawText((byte) 4, "About", offsetX + 88 + 1, offsetY + 10, 17, 0xff0000, 111);
		SpriteDraw.drawRect((byte) 1, offsetX - 1, offsetY + 30, 178, 1, false, 20, 0xffffff, 1);
		for (int k = 0; k < pageSize && lineOffset + k < aboutLines.length; k++)
			SpriteDraw.drawText((byte) 4, aboutLines[lineOffset + k], offsetX + 88, offsetY + 55 + k * 20, 17, 0xffffff,
					111);

		if (frame != 0)
			SpriteDraw.drawText((byte) 4, "<<", offsetX + 88 - 1, offsetY + SCREEN_HEIGHT, 40, 0xffffff, 111);
		if (frame != pageCount - 1)
			SpriteDraw.drawText((byte) 4, ">>", offsetX + 88 + 1, offsetY + SCREEN_HEIGHT, 36, 0xffffff, 111);
		drawSoftKeys("", "Return");
	}

	/**
	 * Help screen for state 5, paged six lines at a time exactly like drawAbout, giving 3 pages
	 * for the 13 help lines.
	 */
	private void drawHelp() {
		SpriteDraw.drawRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		int pageSize = 6;
		pageCount = (helpLines.length - 1) / pageSize + 1;
		// The state-5 handler lets frame cycle through 0–14 when menuIndex is 4. The modulo folds
		// that back onto a page, for example 14 → (14 + 3) % 3 = 2.
		if (frame >= pageCount || frame < 0)
			frame = (frame + pageCount) % pageCount;
		int startLine = frame * pageSize;
		SpriteDraw.drawText((byte) 4, "Help", offsetX + 88 + 1, offsetY + 10, 17, 0xff0000, 111);
		SpriteDraw.drawRect((byte) 1, offsetX - 1, offsetY + 30, 178, 1, false, 20, 0xffffff, 1);
		for (int i = 0; i < pageSize && startLine + i < helpLines.length; i++)
			SpriteDraw.drawText((byte) 4, (String) helpLines[startLine + i], offsetX + 88, offsetY + 55 + i * 20, 17, 0xffffff,
					111);

		if (frame != 0)
			SpriteDraw.drawText((byte) 4, "<<", offsetX + 88 - 1, offsetY + SCREEN_HEIGHT, 40, 0xffffff, 111);
		if (frame != pageCount - 1)
			SpriteDraw.drawText((byte) 4, ">>", offsetX + 88 + 1, offsetY + SCREEN_HEIGHT, 36, 0xffffff, 111);
		drawSoftKeys("", "Return");
	}

	/**
	 * Two-option sound screen for state 4 with a pointer next to the option selected by menuIndex.
	 */
	private void drawSoundSettings() {
		SpriteDraw.drawRect((byte) 1, offsetX, offsetY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		SpriteDraw.drawText((byte) 4, "Sound Setting", offsetX + 88 + 1, offsetY + 10, 17, 0xff0000, 1);
		SpriteDraw.drawRect((byte) 1, offsetX - 1, offsetY + 30, 178, 1, false, 20, 0xffffff, 1);
		SpriteDraw.drawText((byte) 4, "Open", offsetX + 88 + 1, offsetY + 60, 17, 0xf0f0ff, 1);
		SpriteDraw.drawText((byte) 4, "Close", offsetX + 88 + 1, offsetY + 90, 17, 0xf0f0ff, 1);
		// The pointer is placed at y = 80 + 30 × menuIndex: 80 for "Open" and 110 for "Close".
		SpriteDraw.drawImage(64, offsetX + 30, offsetY + 80 + 30 * menuIndex, 36, (byte) 0, 10);
		drawSoftKeys("OK", "Return");
	}

	/**
	 * Handles each key press according to the current state. Most menus wrap the selection at
	 * their ends, and OK, '5' or the left soft key activate the selected entry. Gameplay keys go
	 * to the engine; releases are handled in keyReleased.
	 */
	public void keyPressed(int keyCode) {
		switch (state) {
		// Keys are ignored until the splash counter reaches 59; after that a key sets frame to 60.
		case -1:
			if (frame >= 59)
				frame = 60;
			break;

		// Shop hub (state 2): entry 0 opens the buy screen and entry 1 the equip screen, both
		// after sorting the draw queue. Entry 2 goes to the mode menu (state 11), and the right
		// soft key returns to the main menu (state 21).
		case 2:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_DIFFICULTY);
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				labelIndent = 0;
				switch (menuIndex) {
				case 0:
					setState(STATE_WEAPON_SHOP);
					SpriteDraw.sortDrawQueue();
					break;
			
				case 1:
					setState(STATE_WEAPON_DEPOT);
					SpriteDraw.sortDrawQueue();
					break;
			
				// Resets the level and stage selection and replaces SaveData.weaponSlots with two
				// zero entries before the mode menu opens.
				case 2:
					GameState.selectedLevel = 0;
					GameState.selectedStage = 0;
					SaveData.weaponSlots = new byte[] { 0, 0 };
					setState(STATE_SETTINGS);
					break;
				}
				break;

			// Three entries wrap: down goes 0 → 1 → 2 → 0 and up goes 0 → 2 → 1 → 0.
			case KEY_DOWN: // fall through
			case '8':
				menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
				labelIndent = 0;
				break;

			case KEY_UP: // fall through
			case '2':
				menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
				labelIndent = 0;
				break;

			}
			break;

		// In-game menu (state 3). Entries 0–3 resume play, open help, open about, or return to the
		// main menu with the offsets reset.
		case 3:
			// The engine sees the key before the menu acts on it.
			engine.handleKey(keyCode);
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
				labelIndent = 0;
				switch (menuIndex) {
				case 0:
					setState(STATE_TRAINING_MENU);
					break;
			
				case 1:
					setState(STATE_TRAINING);
					break;
			
				case 2:
					setState(STATE_WEAPON_CHOICE);
					break;
			
				case 3:
					offsetX = 0;
					offsetY = 0;
					setState(STATE_DIFFICULTY);
					SpriteDraw.sortDrawQueue();
					break;
			
				}
				break;

			case KEY_DOWN:
				menuIndex = menuIndex > 2 ? 0 : menuIndex + 1;
				labelIndent = 0;
				break;

			case KEY_UP:
				menuIndex = menuIndex < 1 ? 3 : menuIndex - 1;
				labelIndent = 0;
				break;

			}
			break;

		// Help paging: the right soft key returns to the previous screen. OK toggles menuIndex
		// between 0 and 4; at 4, left and right cycle frame through 0–14 instead of stopping at
		// the first or last page.
		case 5:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				frame = 0;
				setState(previousState);
				break;

			// Restarts the help text from page 0 on each toggle.
			case KEY_OK: // fall through
			case '5':
				menuIndex = menuIndex == 0 ? 4 : 0;
				frame = 0;
				break;

			case KEY_RIGHT: // fall through
			case '6':
				// In normal mode the page stops at pageCount - 1, the value computed by the last
				// drawHelp or drawAbout paint.
				if (menuIndex == 4) {
					if (++frame > 14)
						frame = 0;
				} else if (frame < pageCount - 1)
					frame++;
				break;

			case KEY_LEFT: // fall through
			case '4':
				if (menuIndex == 4) {
					if (--frame < 0)
						frame = 14;
				} else if (frame > 0)
					frame--;
				break;

			}
			break;

		// About paging uses the same rules as help but has no OK toggle, so menuIndex normally
		// stays 0 after setState.
		case 6:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				frame = 0;
				setState(previousState);
				break;

			case KEY_RIGHT: // fall through
			case '6':
				if (menuIndex == 4) {
					if (++frame > 14)
						frame = 0;
				} else if (frame < pageCount - 1)
					frame++;
				break;

			case KEY_LEFT: // fall through
			case '4':
				if (menuIndex == 4) {
					if (--frame < 0)
						frame = 14;
				} else if (frame > 0)
					frame--;
				break;

			}
			break;

		// Gameplay (state 7): while not paused, every key first goes to the engine. The soft keys
		// open the in-game menu or the pause screen only when GameState.remainingTime is 0 or
		// less.
		case 7:
			if (paused)
				break;
			engine.handleKey(keyCode);
			if (GameState.remainingTime > 0)
				break;
			if (keyCode == KEY_SOFT_LEFT)
				setState(STATE_OPTIONS);
			if (keyCode == KEY_SOFT_RIGHT)
				setState(STATE_PAUSE);
			break;

		// Any key leaves state 8 for the shop hub.
		case 8:
			setState(STATE_HELP_MENU);
			break;

		// Only the right soft key leaves the pause screen, going back to gameplay.
		case 9:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_TRAINING_MENU);
				break;
			
			}
			break;

		// Mode menu (state 11). While a choice is pending the keys are ignored; otherwise OK only
		// sets achievementsOpen, and the choice itself is carried out by drawMissionMenu on the
		// next paint.
		case 11:
			if (!achievementsOpen)
				switch (keyCode) {
				case KEY_SOFT_RIGHT:
					setState(STATE_HELP_MENU);
					break;

				case KEY_SOFT_LEFT:
				case KEY_OK: // fall through
				case '5':
					achievementsOpen = true;
					break;

				case KEY_DOWN: // fall through
				case '8':
					menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
					labelIndent = 0;
					break;

				case KEY_UP: // fall through
				case '2':
					menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
					labelIndent = 0;
					break;

				}
			break;

		// After the briefing, training goes straight to gameplay; any other mode goes to the
		// loading screen (state 1).
		case 12:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				if (GameState.mode == 0) {
					setState(STATE_TRAINING_MENU);
					break;
				}
				setState(STATE_MENU);
				break;

			}
			break;

		// Music prompt: "No" clears vibrateOn, and "Yes" sets it and records musicChoice 1. Both
		// go on to state 17.
		case 14:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				vibrateOn = false;
				setState(STATE_LEVEL_SELECT);
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				vibrateOn = true;
				musicChoice = 1;
				setState(STATE_LEVEL_SELECT);
				break;

			}
			break;

		// On the statistics list (state 15), OK starts the selected level while it is inside
		// GameState.levelTable: stage 0, engine.startLevel and then the briefing. Past the end it
		// returns to the mode menu.
		case 15:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				if (GameState.selectedLevel < GameState.levelTable.length) {
					GameState.selectedStage = 0;
					engine.startLevel();
					setState(STATE_BRIEFING);
					break;
				}
				setState(STATE_SETTINGS);
				break;

			// Clamped, not wrapped: the selection stops at 0 and at the last of the ten entries.
			case KEY_DOWN: // fall through
			case '8':
				if (menuIndex < achievementNames.length - 1)
					menuIndex++;
				else
					menuIndex = achievementNames.length - 1;
				break;

			case KEY_UP: // fall through
			case '2':
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = 0;
				break;

			}
			break;

		// State 17 accepts keys only after ten paints (see drawPressAnyKey), then opens the main
		// menu.
		case 17:
			if (menuIndex >= 10) {
				setState(STATE_DIFFICULTY);
				SpriteDraw.sortDrawQueue();
			}
			break;

		// Buy screen (state 18). Left and right step through the seven weapons with wrap-around,
		// up and down scroll the number rows, and OK tries to buy the selected weapon.
		case 18:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_HELP_MENU);
				SpriteDraw.sortDrawQueue();
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				switch (menuIndex) {
				case 0:
					// A purchase needs the weapon not yet bought and enough gold. For example,
					// with 2000 gold, weapon 1 (5000) is refused and gold is unchanged. Weapon 0
					// always passes the gold test at price 0 but is bought from the start.
					if (weaponBought[0] == 0 && gold >= weaponData[0][0]) {
						weaponBought[0] = 1;
						gold -= weaponData[0][0];
					}
					break;
			
				case 1:
					if (weaponBought[1] == 0 && gold >= weaponData[1][0]) {
						weaponBought[1] = 1;
						gold -= weaponData[1][0];
					}
					break;
			
				case 2:
					if (weaponBought[2] == 0 && gold >= weaponData[2][0]) {
						weaponBought[2] = 1;
						gold -= weaponData[2][0];
					}
					break;
			
				case 3:
					if (weaponBought[3] == 0 && gold >= weaponData[3][0]) {
						weaponBought[3] = 1;
						gold -= weaponData[3][0];
					}
					break;
			
				case 4:
					if (weaponBought[4] == 0 && gold >= weaponData[4][0]) {
						weaponBought[4] = 1;
						gold -= weaponData[4][0];
					}
					break;
			
				case 5:
					if (weaponBought[5] == 0 && gold >= weaponData[5][0]) {
						weaponBought[5] = 1;
						gold -= weaponData[5][0];
					}
					break;
			
				case 6:
					if (weaponBought[6] == 0 && gold >= weaponData[6][0]) {
						weaponBought[6] = 1;
						gold -= weaponData[6][0];
					}
					break;
			
				}
				// The game is saved after every OK, even a refused purchase, and a failed save
				// leaves the new in-memory values in place.
				try {
					saveGame();
				} catch (Exception ignored) {
				}
				break;

			case KEY_RIGHT: // fall through
			case '6':
				// Seven entries wrap: right goes 6 → 0 and left goes 0 → 6.
				menuIndex = menuIndex < 6 ? menuIndex + 1 : 0;
				break;

			case KEY_LEFT: // fall through
			case '4':
				menuIndex = menuIndex > 0 ? menuIndex - 1 : 6;
				break;

			// Scrolling stops at 0 and 3, which keeps cursor + 3 inside the 7 columns of
			// weaponData.
			case KEY_DOWN: // fall through
			case '8':
				if (cursor < 3)
					cursor++;
				break;
				
			case KEY_UP: // fall through
			case '2':
				if (cursor > 0)
					cursor--;
				break;

			}
			break;

		// Equip screen (state 19) has the same navigation as the buy screen. OK equips the
		// selected weapon if it is bought, clears every other equipped flag, copies the result
		// into weaponId and saves.
		case 19:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_HELP_MENU);
				SpriteDraw.sortDrawQueue();
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				switch (menuIndex) {
				case 0:
					// Nothing changes when the weapon is already equipped or not bought.
					if (weaponEquipped[0] == 0 && weaponBought[0] == 1) {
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
					if (weaponEquipped[1] == 0 && weaponBought[1] == 1) {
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
					if (weaponEquipped[2] == 0 && weaponBought[2] == 1) {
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
					if (weaponEquipped[3] == 0 && weaponBought[3] == 1) {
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
					if (weaponEquipped[4] == 0 && weaponBought[4] == 1) {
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
					if (weaponEquipped[5] == 0 && weaponBought[5] == 1) {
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
					if (weaponEquipped[6] == 0 && weaponBought[6] == 1) {
						weaponEquipped[6] = 1;
						weaponEquipped[0] = 0;
						weaponEquipped[1] = 0;
						weaponEquipped[2] = 0;
						weaponEquipped[3] = 0;
						weaponEquipped[4] = 0;
						weaponEquipped[5] = 0;
					}
					break;

				}
				// Weapon 0 is returned if no flag is set, so weaponId always gets an index from 0
				// to 6.
				weaponId = equippedWeaponId();
				try {
					saveGame();
				} catch (Exception ignored) {
				}
				break;

			case KEY_RIGHT: // fall through
			case '6':
				menuIndex = menuIndex < 6 ? menuIndex + 1 : 0;
				break;

			case KEY_LEFT: // fall through
			case '4':
				menuIndex = menuIndex > 0 ? menuIndex - 1 : 6;
				break;

			case KEY_DOWN: // fall through
			case '8':
				if (cursor < 3)
					cursor++;
				break;

			case KEY_UP: // fall through
			case '2':
				if (cursor > 0)
					cursor--;
				break;

			}
			break;

		// Main menu (state 21) with five entries. 0 resets level, stage and difficulty and opens
		// the shop hub; 1 starts missions at the first unlocked level through the loading screen;
		// 2 and 3 open help and about; 4 quits.
		case 21:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				labelIndent = 0;
				switch (menuIndex) {
				case 0:
					GameState.selectedLevel = 0;
					GameState.selectedStage = 0;
					GameState.selectedDifficulty = 0;
					setState(STATE_HELP_MENU);
					break;

				case 1:
					GameState.mode = 1;
					// unlockedLevels[1] is saved and loaded with the game, so this resumes from
					// the stored progress.
					GameState.selectedLevel = GameState.unlockedLevels[1];
					setState(STATE_MENU);
					break;

				case 2:
					setState(STATE_TRAINING);
					break;

				case 3:
					setState(STATE_WEAPON_CHOICE);
					break;

				case 4:
					// Leaves the application through GameMIDlet.
					GameMIDlet.quit();
					break;

				}
				break;

			case KEY_DOWN: // fall through
			case '8':
				menuIndex = menuIndex > 3 ? 0 : menuIndex + 1;
				labelIndent = 0;
				break;

			case KEY_UP: // fall through
			case '2':
				menuIndex = menuIndex < 1 ? 4 : menuIndex - 1;
				labelIndent = 0;
				break;

			}
			break;

		// Location list for state 22. OK starts an entry that is not yet cleared, and up and down
		// wrap over three entries.
		case 22:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// Back to the difficulty: the player's own weapon returns, so that the next
				// difficulty keeps it in savedWeapon again.
				if (savedWeapon != -1) {
					weaponId = savedWeapon;
					savedWeapon = -1;
				}
				setState(STATE_MISSION_RESULT);
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				// Entries marked 1 in cleared cannot be started again.
				if (cleared[menuIndex] == 0) {
					SpriteDraw.sortDrawQueue();
					// Each entry starts at level menuIndex × 3: 0, 3 or 6. shakeTimer is set after
					// setState, which does not reset it.
					GameState.selectedLevel = menuIndex * 3;
					setState(STATE_MENU);
					GameState.shakeTimer = 2;
				}
				break;

			case KEY_DOWN: // fall through
			case '8':
				menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
				labelIndent = 0;
				break;

			case KEY_UP: // fall through
			case '2':
				menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
				labelIndent = 0;
				break;

			}
			break;

		// Level list for state 23. Level 0 is always open, and each later level opens once the one
		// before it has its completion flag (column 1) set to 1. The right soft key returns to the
		// mode menu.
		case 23:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_SETTINGS);
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				if (menuIndex == 0) {
					SpriteDraw.sortDrawQueue();
					GameState.selectedLevel = menuIndex;
					setState(STATE_MENU);
					GameState.shakeTimer = 2;
					break;
				}
				// For example, level 2 can start only when GameState.levelTable[1][1] is 1;
				// otherwise OK does nothing.
				if (GameState.levelTable[menuIndex - 1][1] == 1) {
					SpriteDraw.sortDrawQueue();
					GameState.selectedLevel = menuIndex;
					setState(STATE_MENU);
				}
				break;

			case KEY_DOWN: // fall through
			case '8':
				if (menuIndex < GameState.levelTable.length - 1)
					menuIndex++;
				else
					menuIndex = GameState.levelTable.length - 1;
				break;

			case KEY_UP: // fall through
			case '2':
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = 0;
				break;

			}
			break;

		// Leaving the key sheet starts gameplay.
		case 24:
			switch (keyCode) {
			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				setState(STATE_TRAINING_MENU);
				break;

			}
			break;

		// Difficulty choice (state 25): the right soft key returns to the mode menu, and up and
		// down wrap over three entries.
		case 25:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_SETTINGS);
				break;

			case KEY_SOFT_LEFT:
			case KEY_OK: // fall through
			case '5':
				GameState.selectedDifficulty = menuIndex;
				// Keeps the player's weapon so the location list or mode menu can put it back.
				savedWeapon = weaponId;
				// Each difficulty forces a fixed weapon: Easy 6, Normal 3 and Hard 0.
				switch (GameState.selectedDifficulty) {
				case 0:
					weaponId = 6;
					break;
			
				case 1:
					weaponId = 3;
					break;
			
				case 2:
					weaponId = 0;
					break;
			
				}
				setState(STATE_QUIT);
				break;

			case KEY_DOWN: // fall through
			case '8':
				menuIndex = menuIndex > 1 ? 0 : menuIndex + 1;
				break;

			case KEY_UP: // fall through
			case '2':
				menuIndex = menuIndex < 1 ? 2 : menuIndex - 1;
				break;

			}
			break;

		// Leaves the pause screen that hideNotify set up.
		case 26:
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				// Assigned directly instead of through setState, so frame, menuIndex and the other
				// counters keep the values they had when the game was interrupted.
				state = savedState;
				break;

			}
			break;

		}
	}

	/**
	 * Only gameplay tracks held keys, so releases elsewhere are ignored.
	 */
	public void keyReleased(int k) {
		if (state == 7)
			engine.releaseKeys();
	}

	/**
	 * Sorts the queued draw calls by layer and then draws them, so lower layer numbers appear
	 * first and higher ones end up on top. Calls with equal layers keep their queue order.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int k = 0; k < SpriteDraw.queueSize; k++)
			SpriteDraw.drawQueued(g, SpriteDraw.drawQueue[k]);

		// Emptying the queue here keeps calls from one paint out of the next.
		SpriteDraw.queueSize = 0;
	}

	/**
	 * Puts the soft-key captions in the bottom corners. The anchors 36 and 40 equal
	 * Graphics.BOTTOM|LEFT and Graphics.BOTTOM|RIGHT. An empty string is passed for a corner with
	 * no action.
	 */
	public void drawSoftKeys(String leftKey, String rightKey) {
		SpriteDraw.drawOutlinedText((byte) 4, leftKey, offsetX, offsetY + SCREEN_HEIGHT, 36, 0x453F00, 0xFCF700, 100);
		SpriteDraw.drawOutlinedText((byte) 4, rightKey, offsetX + SCREEN_WIDTH, offsetY + SCREEN_HEIGHT, 40, 0x453F00, 0xFCF700, 100);

	}

	// insertion sort of the queued draw calls by their layer
	private void sortDrawQueue() {
		// Stable insertion sort: only an entry whose layer is smaller than the one before it is
		// moved. For example, layers [1, 3, 2]: at k = 2 the 3 shifts right, the test against 1
		// stops the shift, and the result is [1, 2, 3].
		for (int k = 1; k < SpriteDraw.queueSize; k++) {
			if (SpriteDraw.drawLayers[SpriteDraw.drawQueue[k]] < SpriteDraw.drawLayers[SpriteDraw.drawQueue[k - 1]]) {
				int sprite = SpriteDraw.drawQueue[k];
				int i = k - 1;
				do
					SpriteDraw.drawQueue[i + 1] = SpriteDraw.drawQueue[i--];
				while (i >= 0 && SpriteDraw.drawLayers[sprite] < SpriteDraw.drawLayers[SpriteDraw.drawQueue[i]]);
				// i + 1 is the first slot whose left neighbour has a layer no greater than the
				// moved entry's.
				SpriteDraw.drawQueue[i + 1] = sprite;
			}
		}

	}

	/**
	 * Removes the whole store so the next addRecord goes into a new store and receives record ID
	 * 1, the ID loadGame reads. On the first save no store exists yet, and the exception is caught
	 * and printed.
	 */
	private static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates the store if needed. A failure is swallowed and recordStore keeps its previous
	 * value, so the error shows up later as an exception from addRecord or getRecord.
	 */
	private static void openSave() {
		try {
			recordStore = RecordStore.openRecordStore("save", true);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the whole save as one record in a fixed order: every int of GameState.levelTable row
	 * by row, unlockedLevels[1], gold, weaponId, the seven bought flags and then the seven
	 * equipped flags. loadGame reads exactly this order, so both methods must change together.
	 */
	public static void saveGame() throws Exception {
		// Deleting first guarantees that the store holds only this one record.
		deleteSave();
		openSave();
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outBuffer);
		// Each int takes four bytes through DataOutputStream and each flag one byte, so the record
		// is 4 × (table cells) + 8 + 1 + 14 bytes long.
		for (int i = 0; i < GameState.levelTable.length; i++) {
			for (int j = 0; j < GameState.levelTable[i].length; j++)
				out.writeInt(GameState.levelTable[i][j]);
		}
		out.writeInt(GameState.unlockedLevels[1]);
		out.writeInt(gold);
		out.writeByte(weaponId);
		for (int i = 0; i < weaponBought.length; i++)
			 out.writeByte(weaponBought[i]);
		for (int i = 0; i < weaponEquipped.length; i++)
			 out.writeByte(weaponEquipped[i]);
		byte[] inBuffer = outBuffer.toByteArray();
		// Any RMS failure here propagates to the caller. Every caller in this class wraps saveGame
		// in a catch that ignores it, so a failed save leaves the in-memory state as it was; the
		// store is closed either way.
		try {
			recordStore.addRecord(inBuffer, 0, inBuffer.length);
		} finally {
			recordStore.closeRecordStore();
		}
		outBuffer.close();
		out.close();
	}

	/**
	 * Reads record 1 back in the order saveGame wrote it and returns true on success. Any failure
	 * lands in the catch: no store or record, a short record ending in EOFException, or a store
	 * that did not open. Fields read before the failure keep their loaded values.
	 */
	public boolean loadGame() {
		openSave();
		try {
			// Record 1 is the only one the store can hold, because saveGame deletes the store
			// before each write.
			byte[] inBuffer = recordStore.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(inBuffer);
			DataInputStream inData = new DataInputStream(in);
			for (int i = 0; i < GameState.levelTable.length; i++) {
				for (int j = 0; j < GameState.levelTable[i].length; j++)
					GameState.levelTable[i][j] = inData.readInt();
			}
			GameState.unlockedLevels[1] = inData.readInt();
			gold = inData.readInt();
			weaponId = inData.readByte();
			for (int i = 0; i < weaponBought.length; i++)
				weaponBought[i] = inData.readByte();
			for (int i = 0; i < weaponEquipped.length; i++)
				 weaponEquipped[i] = inData.readByte();
			in.close();
			inData.close();
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			// With no usable save, missions start from unlocked level 1 and gold and the weapon
			// flags keep their defaults; the store is still closed.
			GameState.unlockedLevels[1] = 1;
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException rex) {}
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Both branches request a repaint, so every state redraws when the canvas becomes visible
	 * again.
	 */
	public void showNotify() {
		if (state > 0 || state == 26)
			repaint();
		else
			repaint();
	}

	/**
	 * When the canvas is hidden, any positive state is kept in savedState and replaced by the
	 * pause state 26. The splash state -1 is left running.
	 */
	public void hideNotify() {
		if (state <= 0 && state != 26)
			repaint();
		else {
			// Without this guard, a second hide while paused would store 26 as savedState and the
			// right soft key could no longer leave the pause screen.
			if (state != 26) {
				savedState = state;
				state = 26;
			}
			repaint();
		}
	}

	/**
	 * Draws a black "Quitting" screen directly on g and counts paints in menuIndex; the 11th call
	 * quits the application.
	 */
	private void drawQuitting(Graphics g) {
		g.setFont(smallFont);
		fillScreen(g, 0);
		String[] lines = { "Quitting the game." };
		g.setFont(smallFont);
		for (int k = 0; k < lines.length; k++)
			SpriteDraw.drawText((byte) 4, (String) lines[k], SCREEN_WIDTH / 2, 60 + k * 20, 0x10 | 1, 0xffffff,
					1);

		if (++menuIndex > 10)
			GameMIDlet.quit();
	}

	/**
	 * Draws directly with Graphics, outside the SpriteDraw queue, so anything queued in the same
	 * paint is drawn over it.
	 */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Buy screen for state 18. It shows the selected weapon's picture and name frame, four number
	 * rows from weaponData starting at cursor, a Buy or Bought label and the current gold.
	 */
	private void drawWeaponDepot() {
		SpriteDraw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0x2f2f2c, 0);
		SpriteDraw.drawText((byte) 4, "Weapon Depot", SCREEN_WIDTH / 2 + 1, 10, 17, 0xffffff, 1);
		// Weapon pictures are consecutive images 47 to 53, one per menuIndex 0–6.
		SpriteDraw.drawImage(47 + menuIndex, 88, 56, 3, (byte) 0, 1);
		SpriteDraw.drawRect((byte) 1, offsetX + SCREEN_WIDTH / 2 - 45, offsetY + 56 - 26, 90, 52, false, 20, 0xffff00, 1);
		// Name frames come from depotIcons rows 1–7 for weapons 0–6.
		SpriteDraw.drawFrame(54, 88, 92, depotIcons[menuIndex + 1], 3, (byte) 0, 1);
		SpriteDraw.drawImage(14, 3, 50, 20, (byte) 0, 0);
		SpriteDraw.drawImage(14, SCREEN_WIDTH - 23, 50, 20, (byte) 1, 0);
		int xShift = 0;
		SpriteDraw.drawImage(12, 0 + xShift, 100, 20, (byte) 0, 0);
		// Scroll marker on the right, moving 10 px per cursor step: y 122, 132, 142 or 152.
		SpriteDraw.drawImage(13, SCREEN_WIDTH - 23 + xShift, 122 + cursor * 10, 20, (byte) 0, 1);
		// Row k shows label depotRows[cursor + k] and value weaponData[menuIndex][cursor + k].
		// With cursor 0 the first row is the price column.
		for (int k = 0; k < 4; k++) {
			SpriteDraw.drawFrame(55, 10 + xShift, 110 + k * 16, depotRows[cursor + k], 20, (byte) 0, 1);
			switch (menuIndex) {
			case 0:
				SpriteDraw.drawNumber(70, weaponData[0][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				// The label depends only on the selected weapon's bought flag, not on the row
				// being drawn.
				if (weaponBought[0] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 1:
				SpriteDraw.drawNumber(70, weaponData[1][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[1] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 2:
				SpriteDraw.drawNumber(70, weaponData[2][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[2] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 3:
				SpriteDraw.drawNumber(70, weaponData[3][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[3] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 4:
				SpriteDraw.drawNumber(70, weaponData[4][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[4] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 5:
				SpriteDraw.drawNumber(70, weaponData[5][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[5] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			case 6:
				SpriteDraw.drawNumber(70, weaponData[6][cursor + k], 145 + xShift, 110 + k * 16 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[6] == 0)
					SpriteDraw.drawText((byte) 4, "Buy", 8 + xShift, 177, 20, 0xff00, 1);
				else
					SpriteDraw.drawText((byte) 4, "Bought", 0 + xShift, 177, 20, 0xff00, 1);
				break;

			}
		}
		SpriteDraw.drawText((byte) 4, "Return", SCREEN_WIDTH - 35, SCREEN_HEIGHT - 31, 20, 0xffffff, 1);
		SpriteDraw.drawText((byte) 4, "Gold", 48 + xShift, SCREEN_HEIGHT - 31, 20, 0xffff00, 1);
		// Gold is drawn with the small digit font at the bottom, under its caption.
		SpriteDraw.drawNumber(69, gold, 124 + xShift, SCREEN_HEIGHT - 20, smallDigitGlyphs, 0, 7, 0, 1);
	}

	/**
	 * Equip screen for state 19, laid out like the buy screen but without gold. Bought weapons
	 * show "Equip" or "Equipped", and weapons not bought show no label.
	 */
	private void drawWeaponShop() {
		SpriteDraw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0x2f2f2c, 0);
		SpriteDraw.drawText((byte) 4, "Weapon Shop", SCREEN_WIDTH / 2 + 1, 10, 17, 0xffffff, 1);
		SpriteDraw.drawImage(47 + menuIndex, 88, 56, 3, (byte) 0, 1);
		SpriteDraw.drawRect((byte) 1, 43, offsetY + 56 - 26, 90, 52, false, 20, 0xffff00, 1);
		SpriteDraw.drawFrame(54, 88, 92, depotIcons[menuIndex + 1], 3, (byte) 0, 1);
		SpriteDraw.drawImage(14, 3, 50, 20, (byte) 0, 0);
		SpriteDraw.drawImage(14, SCREEN_WIDTH - 23, 50, 20, (byte) 1, 0);
		int xShift = 0;
		SpriteDraw.drawImage(12, 0 + xShift, 100, 20, (byte) 0, 0);
		SpriteDraw.drawImage(13, SCREEN_WIDTH - 23 + xShift, 122 + cursor * 10, 20, (byte) 0, 1);
		// Starts at k = 1, so only rows cursor + 1 to cursor + 3 appear and the price column is
		// never shown here.
		for (int k = 1; k < 4; k++) {
			SpriteDraw.drawFrame(55, 10 + xShift, 95 + k * 19, depotRows[cursor + k], 20, (byte) 0, 1);
			switch (menuIndex) {
			case 0:
				SpriteDraw.drawNumber(70, weaponData[0][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				// A bought but unequipped weapon shows both "Bought" at x 69 and "Equip" at x 8;
				// an equipped one shows only "Equipped".
				if (weaponBought[0] == 1 && weaponEquipped[0] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[0] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[0] == 0 && weaponBought[0] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 1:
				SpriteDraw.drawNumber(70, weaponData[1][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[1] == 1 && weaponEquipped[1] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[1] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[1] == 0 && weaponBought[1] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 2:
				SpriteDraw.drawNumber(70, weaponData[2][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[2] == 1 && weaponEquipped[2] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[2] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[2] == 0 && weaponBought[2] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 3:
				SpriteDraw.drawNumber(70, weaponData[3][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[3] == 1 && weaponEquipped[3] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[3] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[3] == 0 && weaponBought[3] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 4:
				SpriteDraw.drawNumber(70, weaponData[4][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[4] == 1 && weaponEquipped[4] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[4] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[4] == 0 && weaponBought[4] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 5:
				SpriteDraw.drawNumber(70, weaponData[5][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[5] == 1 && weaponEquipped[5] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[5] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[5] == 0 && weaponBought[5] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			case 6:
				SpriteDraw.drawNumber(70, weaponData[6][cursor + k], 145 + xShift, 95 + k * 18 + 12, digitGlyphs,
						1, 6, 0, 1);
				if (weaponBought[6] == 1 && weaponEquipped[6] == 0)
					SpriteDraw.drawText((byte) 4, "Bought", 69 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[6] == 1)
					SpriteDraw.drawText((byte) 4, "Equipped", 8 + xShift, 177, 20, 0xff00, 1);
				if (weaponEquipped[6] == 0 && weaponBought[6] == 1)
					SpriteDraw.drawText((byte) 4, "Equip", 8 + xShift, 177, 20, 0xff00, 1);
				break;

			}
		}
		SpriteDraw.drawText((byte) 4, "Return", SCREEN_WIDTH - 35, SCREEN_HEIGHT - 31, 20, 0xffffff, 1);
	}

	/**
	 * Statistics list for state 15 with seven visible rows. While the selection is in the first
	 * seven, the rows stay fixed; further down, the window scrolls so the selected entry is always
	 * the last row.
	 */
	private void drawAchievements() {
		visibleRows = 7;
		SpriteDraw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
		SpriteDraw.drawText((byte) 4, "Achievements", SCREEN_WIDTH / 2, 0, 17, 0xffffff, 1);
		// The "v" marker shows while entries remain below the selection.
		if (menuIndex < achievementNames.length - 1)
			SpriteDraw.drawText((byte) 4, "v", SCREEN_WIDTH / 2, SCREEN_HEIGHT, 33, 0xffffff, 1);
		for (int k = 0; k < visibleRows; k++)
			if (menuIndex < visibleRows) {
				SpriteDraw.drawText((byte) 4, (String) achievementNames[k], 0, 22 + k * 22, 20, menuIndex == k ? 0x39f3c1
						: 0xffffff, 1);
				SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("").append(achievementValues[k]).toString(), 136,
						22 + k * 22, 17, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
			} else {
				// Scrolled window: row k shows entry k + menuIndex - 6. For example, menuIndex 9
				// shows entries 3 to 9 with 9 highlighted on the last row.
				SpriteDraw.drawText((byte) 4, (String) achievementNames[k + menuIndex - (visibleRows - 1)], 0, 22 + k * 22, 20,
						k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				if (GameState.selectedLevel == 13 || GameState.selectedLevel == 14
						|| GameState.selectedLevel == 15) {
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("")
							.append(achievementValues[k + menuIndex - (visibleRows - 1)]).toString(), 136, 22 + k * 22,
							17, k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				} else if (k + menuIndex - (visibleRows - 1) == 10)
					SpriteDraw.drawText((byte) 4, "-", 136, 22 + k * 22, 17, k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				else
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("")
							.append(achievementValues[k + menuIndex - (visibleRows - 1)]).toString(), 136, 22 + k * 22,
							17, k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
			}

	}

	/**
	 * Level list for state 23 with six visible rows, showing each level's state and its award from
	 * column 0. Scrolling follows the same rule as drawAchievements, with the selected level
	 * pinned to the last row once menuIndex reaches 6.
	 */
	private void drawLevelSelect() {
		visibleRows = 6;
		SpriteDraw.drawRect((byte) 1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0x2f2f2c, 0);
		SpriteDraw.drawText((byte) 4, "Select a level", SCREEN_WIDTH / 2, 0, 17, 0xffffff, 1);
		SpriteDraw.drawText((byte) 4, "Level", 40, 22, 17, 0xffffff, 1);
		SpriteDraw.drawText((byte) 4, "Award", 136, 22, 17, 0xffffff, 1);
		for (int k = 0; k < visibleRows; k++)
			if (menuIndex < visibleRows) {
				// Level 1 depends only on its own flag. Any later level shows "Unactivated" while
				// the level before it is not completed, the same rule the state-23 OK key checks.
				if (k == 0) {
					if (GameState.levelTable[k][1] == 1)
						SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level").append(k + 1).append("(Completed)")
								.toString(), 0, 44 + k * 22, 20, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
					else
						SpriteDraw
								.drawText((byte) 4, (new StringBuffer()).append("Level").append(k + 1).append("(Activated)")
										.toString(), 0, 44 + k * 22, 20, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
				} else if (GameState.levelTable[k - 1][1] == 0)
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level").append(k + 1).append("(Unactivated)")
							.toString(), 0, 44 + k * 22, 20, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
				else if (GameState.levelTable[k][1] == 1)
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level").append(k + 1).append("(Completed)")
							.toString(), 0, 44 + k * 22, 20, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
				else
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level").append(k + 1).append("(Activated)")
							.toString(), 0, 44 + k * 22, 20, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
				// Column 0 of a level row is the award drawn in the right column.
				SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("").append(GameState.levelTable[k][0]).toString(),
						136, 44 + k * 22, 17, menuIndex == k ? 0x39f3c1 : 0xffffff, 1);
			} else {
				// menuIndex is at least 6 here, so the first entry shown is at least 1 and entry -
				// 1 never goes below 0.
				if (GameState.levelTable[k + menuIndex - (visibleRows - 1) - 1][1] == 0)
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level")
							.append(k + 1 + menuIndex - (visibleRows - 1)).append("(Unactivated)").toString(), 0, 44
							+ k * 22, 20, k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				else if (GameState.levelTable[k + menuIndex - (visibleRows - 1)][1] == 1)
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level")
							.append(k + 1 + menuIndex - (visibleRows - 1)).append("(Completed)").toString(), 0, 44
							+ k * 22, 20, k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				else
					SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("Level")
							.append(k + 1 + menuIndex - (visibleRows - 1)).append("(Activated)").toString(), 0, 44 + k * 22, 20,
							k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
				SpriteDraw.drawText((byte) 4, (new StringBuffer()).append("").append(
						GameState.levelTable[k + menuIndex - (visibleRows - 1)][0]).toString(), 136, 44 + k * 22, 17,
						k != visibleRows - 1 ? 0xffffff : 0x39f3c1, 1);
			}

		// The arrow shows while later levels exist below the selection.
		if (menuIndex < GameState.levelTable.length - 1)
			SpriteDraw.drawText((byte) 4, "v", SCREEN_WIDTH / 2, SCREEN_HEIGHT, 33, 0xffffff, 1);
		drawSoftKeys("OK", "Return");
	}

	/**
	 * Difficulty screen for state 25 with three fixed options 30 px apart. The pointer's y is 80 +
	 * 30 × menuIndex: 80, 110 or 140.
	 */
	private void drawDifficulty() {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		SpriteDraw.drawText((byte) 4, "Easy", SCREEN_WIDTH / 2 + 1, offsetY + 60, 17, 0xf0f0ff, 1);
		SpriteDraw.drawText((byte) 4, "Normal", SCREEN_WIDTH / 2 + 1, offsetY + 90, 17, 0xf0f0ff, 1);
		SpriteDraw.drawText((byte) 4, "Hard", SCREEN_WIDTH / 2 + 1, offsetY + 120, 17, 0xf0f0ff, 1);
		SpriteDraw.drawImage(64, 30, offsetY + 80 + 30 * menuIndex, 36, (byte) 0, 10);
		drawSoftKeys("OK", "Return");
	}

	/**
	 * Location list for state 22, with captions 14, 16 and 15 in that order.
	 */
	private void drawTrainingMenu() {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		// The cleared mark is drawn only beside the selected entry, at that entry's row.
		if (cleared[menuIndex] == 1)
			SpriteDraw.drawImage(59, 13 + labelIndent * 2 + 20, 48 + menuIndex * 26, 36, (byte) 0, 6);

		byte[] labelIds = new byte[] { 14, 16, 15 };
		for (int k = 0; k < labelIds.length; k++) {
			if (menuIndex == k)
				SpriteDraw.drawImageRegion(63, 0, 50 + k * 26, 0, 20, 89, 20, 36, (byte) 0, 3);
			else
				SpriteDraw.drawImageRegion(63, 0, 50 + k * 26, 0, 0, 89, 20, 36, (byte) 0, 3);
			SpriteDraw.drawText((byte) 4, menuLabels[labelIds[k]], 44 + labelIndent * 2, 48 + k * 26, 33, 0xffffff, 5);
		}
		drawSoftKeys("OK", "Return");
	}

	/**
	 * Mode menu for state 11. Once the OK key has set achievementsOpen, this paint also carries
	 * out the choice: 0 opens the level list, 1 starts missions at level 1 through the loading
	 * screen, and 2 opens the difficulty choice.
	 */
	private void drawMissionMenu() {
		SpriteDraw.drawImage(71, 0, 0, 20, (byte) 0, 0);
		drawSoftKeys("OK", "Return");
		byte[] labelIds = new byte[] { 11, 12, 13 };
		
		for (int k = 0; k < labelIds.length; k++) {
			if (menuIndex == k)
				SpriteDraw.drawImageRegion(63, 0, 50 + k * 26, 0, 20, 89, 20, 36, (byte) 0, 3);
			else
				SpriteDraw.drawImageRegion(63, 0, 50 + k * 26, 0, 0, 89, 20, 36, (byte) 0, 3);
			SpriteDraw.drawText((byte) 4, menuLabels[labelIds[k]], 44 + labelIndent * 2, 48 + k * 26, 33, 0xffffff, 5);
		}

		if (achievementsOpen) {
			// The mode is taken from menuIndex before setState zeroes it. The switch value is also
			// read before any setState call, so the right case runs.
			GameState.mode = menuIndex;
			GameState.selectedLevel = 0;
			switch (menuIndex) {
			case 0:
				setState(STATE_MUSIC_PROMPT);
				if (savedWeapon != -1) {
					weaponId = savedWeapon;
					savedWeapon = -1;
				}
				break;
			
			case 1:
				SpriteDraw.sortDrawQueue();
				setState(STATE_MENU);
				// Set after setState, which does not touch GameState.selectedLevel, so this
				// overrides the 0 assigned above for missions.
				GameState.selectedLevel = 1;
				if (savedWeapon != -1) {
					weaponId = savedWeapon;
					savedWeapon = -1;
				}
				break;
			
			case 2:
				setState(STATE_MISSION_RESULT);
				break;

			}
		}

	}

	/**
	 * Draws text in chunks of charsPerLine characters, 18 px apart, starting at (x, y). The
	 * do-while draws at least one line, so an empty string gives one empty line. charsPerLine must
	 * be positive, or a non-empty text never advances. For example, 45 characters at 20 per line
	 * give chunks 0–20, 20–40 and 40–45.
	 */
	public void drawWrappedText(String text, int x, int y, int color, int unused, int charsPerLine) {
		int start = 0;
		int line = 0;
		int length = text.length();
		int end;
		do {
			end = Math.min(start + charsPerLine, length);
			SpriteDraw.drawText((byte) 4, text.substring(start, end), x, y + line * 18, 20, color, 100);
			start = end;
			line++;
		} while (end < length);
	}

	/**
	 * Returns capacity distinct values from 0 to count - 1 with exclude at index 1 and shuffled
	 * values elsewhere. count must be at least 2, because the random pick divides by count - 1,
	 * and capacity must be between 2 and count for the copy and the final swap.
	 */
	public byte[] shuffledBytes(int exclude, int count, int capacity) {
		byte[] tmp = new byte[count];
		for (int k = 0; k < count; k++)
			tmp[k] = (byte) k;

		// Moves exclude to index 0 by swapping it with the value there. For example, count 5 and
		// exclude 3 give [3, 1, 2, 0, 4]. A value outside 0 to count - 1 is never found, and index
		// 0 then keeps 0.
		for (int k = 0; k < tmp.length; k++)
			if (tmp[k] == exclude) {
				tmp[k] = tmp[0];
				tmp[0] = (byte) exclude;
			}

		for (int k = 1; k < tmp.length; k++) {
			// >>> 1 clears the sign bit, so the index falls in 1 to count - 1 and index 0 keeps
			// its value during the shuffle.
			int idx = (engine.random.nextInt() >>> 1) % (count - 1) + 1;
			byte value = tmp[k];
			tmp[k] = tmp[idx];
			tmp[idx] = value;
		}

		// Only the first capacity values are kept.
		byte[] result = new byte[capacity];
		for (int k = 0; k < capacity; k++)
			result[k] = tmp[k];

		// Swapping the first two puts exclude at index 1 and a random value at index 0.
		byte swap = result[0];
		result[0] = result[1];
		result[1] = swap;
		return result;
	}

	/**
	 * Restarts the toast animation from an empty bar with the new text, even if a toast is already
	 * showing.
	 */
	public static void showToast(String text) {
		flashTimer = 0;
		flashing = true;
		flashText = text;
	}

	/**
	 * Draws a full-width strip centred vertically on y, its height set by flashTimer. The timer
	 * advances on even ticks, and at 11 the toast ends and flashing is cleared.
	 */
	public void drawToast(int x, int y) {
		if (!flashing)
			return;
		// the bar grows for 3 steps, stays for 5 and shrinks again
		int height = 7 * (
				flashTimer < 3
				? flashTimer
				:  flashTimer < 8 ? 3 : 10 - flashTimer);
		// Heights by timer value: 0, 7, 14 for steps 0–2, then 21 for steps 3–7, then 14, 7, 0 for
		// steps 8–10. Subtracting height / 2 keeps the strip centred while it grows and shrinks.
		SpriteDraw.drawRect((byte) 1, x, y - height / 2, 176, height, true, 20, 0x193a4a, 150);
		SpriteDraw.drawRect((byte) 1, x - 1, y - height / 2, 177, height - 1, false, 20, 0x4a94a5, 150);
		// The text appears only while the strip is at full height.
		if (flashTimer >= 3 && flashTimer < 8)
			SpriteDraw.drawText((byte) 4, flashText, x + 176 / 2, y - 8, 17, 0xffffff, 150);
		// The timer advances on even ticks only, so 11 steps last about 22 paints.
		if (tick % 2 == 0 && ++flashTimer >= 11) {
			flashing = false;
			flashTimer = 0;
		}
	}

	/**
	 * Returns the index of the first equipped flag set to 1, or 0 when none is set.
	 */
	public byte equippedWeaponId() {
		if (weaponEquipped[0] == 1)
			return 0;
		if (weaponEquipped[1] == 1)
			return 1;
		if (weaponEquipped[2] == 1)
			return 2;
		if (weaponEquipped[3] == 1)
			return 3;
		if (weaponEquipped[4] == 1)
			return 4;
		if (weaponEquipped[5] == 1)
			return 5;
		if (weaponEquipped[6] == 1)
			return 6;
		return 0;
	}
}
