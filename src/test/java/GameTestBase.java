import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots GameMIDlet in MicroEmulator's headless host once per JVM and drives its GameCanvas.
 *
 * GameMIDlet's own thread asks for a repaint every 70 ms, and the headless host does paint the
 * canvas then (on its event thread). So every test, with its @Before, runs on that same event
 * thread through Display.callSerially: the host's paints wait until the test is done, and each
 * test sees only the keys and paints it makes itself; between tests the canvas waits on the
 * music prompt and @Before resets the counters the game reads. Only the exit test destroys the
 * MIDlet; the next test boots it again.
 */
public abstract class GameTestBase {
    static final int FIRE = GameCanvas.KEY_FIRE, LEFT_SOFT = GameCanvas.KEY_SOFT_LEFT, RIGHT_SOFT = GameCanvas.KEY_SOFT_RIGHT;
    static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT, RIGHT = GameCanvas.KEY_RIGHT;
    /** Screens (GameCanvas.state). */
    static final int LOADING = 1, NEW_GAME = 2, IN_GAME_MENU = 3, SOUND = 4, HELP = 5, ABOUT = 6, PLAY = 7, PAUSE = 9,
            MODE_SELECT = 11, BRIEFING = 12, MUSIC_PROMPT = 14, STATS = 15, PRESS_ANY_KEY = 17, SHOP = 18, DEPOT = 19,
            MAIN_MENU = 21, CHAPTERS = 22, TRAINING_LEVELS = 23, HINTS = 24, DIFFICULTY = 25, HIDDEN = 26;
    /** Training boards whose every hit is the hostage code 7. */
    static final List<Integer> HOSTAGE_BOARDS = Arrays.asList(4, 5, 6, 9, 10, 12);

    static GameCanvas canvas;
    static Graphics g;

    @Rule
    public final TestRule onEventThread = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            if (GameMIDlet.instance == null) {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
                g = offscreen();
            }
            canvas = GameCanvas.instance;
            final Throwable[] failure = new Throwable[1];
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
                try {
                    base.evaluate();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            });
            if (!done.await(150, TimeUnit.SECONDS)) {
                throw new AssertionError("test did not finish on the event thread");
            }
            if (failure[0] != null) {
                throw failure[0];
            }
        }
    };

    /** Texts drawn since the last Frame began. */
    static final List<String> drawn = new ArrayList<>();

    /** Graphics of an offscreen 320x240 Image, as Image.getGraphics makes it, noting drawn texts. */
    static Graphics offscreen() {
        J2SEMutableImage image = (J2SEMutableImage) Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        return new J2SEDisplayGraphics(awt, image) {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
                super.drawString(text, x, y, anchor);
            }
        };
    }

    /** A new player: the start values of the program's progress, no save, a seeded random. */
    @Before
    public void newPlayer() {
        startValues();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception none) {
        }
    }

    /** Leaves the canvas on the music prompt, whose paints between two tests change nothing. */
    @After
    public void park() {
        GameCanvas.state = MUSIC_PROMPT;
    }

    /** The values the program's progress has when it starts without a save. */
    static void startValues() {
        GameCanvas.money = 2000;
        Arrays.fill(GameCanvas.weaponsOwned, (byte) 0);
        Arrays.fill(GameCanvas.weaponEquipped, (byte) 0);
        GameCanvas.weaponsOwned[0] = GameCanvas.weaponEquipped[0] = 1;
        GameCanvas.selectedWeapon = 0;
        GameCanvas.pendingWeapon = -1;
        for (int[] stage : GameConfig.trainingRewards) {
            stage[1] = 0;
        }
        GameConfig.stageReached[1] = 1;
        Arrays.fill(GameCanvas.levelCleared, (byte) 0);
        GameConfig.actionTimer = GameConfig.briefingDelay = GameConfig.hintDelay = 0;
        GameConfig.scopeOff = false;
        GameConfig.lensX = GameConfig.lensY = 74;
        if (GameCanvas.music.playing) {
            GameCanvas.music.toggle();
        }
        SpriteManager.random = new Random(3);
        GameCanvas.frameCount = 0;
        world().cursorIndex = 5;
        world().resetInput();
    }

    static GameWorld world() {
        return canvas.gameStage;
    }

    static int state() {
        return GameCanvas.state;
    }

    /** Presses and releases each key in turn. */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    static void paint(int frames) {
        for (int i = 0; i < frames; i++) {
            canvas.paint(g);
        }
    }

    /** Paints until the screen is no longer `screen`, at most `max` frames. */
    static void paintWhile(int screen, int max) {
        for (int i = 0; i < max && state() == screen; i++) {
            canvas.paint(g);
        }
    }

    /** One paint of the canvas: the texts it drew and the image ids it queued. */
    static class Frame {
        final List<String> texts = new ArrayList<>();
        final List<Integer> images = new ArrayList<>();

        Frame() {
            drawn.clear();
            int from = SpriteManager.entryIndex;
            canvas.paint(g);
            texts.addAll(drawn);
            for (int i = from; i != SpriteManager.entryIndex; i = (i + 1) % SpriteManager.maxEntries) {
                if (SpriteManager.entryType[i] == 5) {
                    images.add((int) SpriteManager.imageId[i]);
                }
            }
        }

        boolean shows(String text) {
            for (String t : texts) {
                if (t != null && t.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** True when one of `frames` paints shows `text`. */
    static boolean showsWithin(int frames, String text) {
        for (int i = 0; i < frames; i++) {
            if (new Frame().shows(text)) {
                return true;
            }
        }
        return false;
    }

    // ---- the way through the screens ----

    /** Music prompt (the screen the MIDlet starts on), "No", press any key: the main menu. */
    static void toMainMenu() {
        GameCanvas.setState((byte) MUSIC_PROMPT);
        press(RIGHT_SOFT);
        paint(10);
        press('5');
    }

    /** Picks a row of a menu whose cursor starts at row 0. */
    static void pick(int row) {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Main menu, New Game, Start, then mode 0 training, 1 mission or 2 combat. */
    static void chooseMode(int mode) {
        toMainMenu();
        pick(0);
        pick(2);
        for (int i = 0; i < mode; i++) {
            press(LEFT);
        }
        press(FIRE);
        paintWhile(MODE_SELECT, 40);
    }

    /** Paints the loading screen out, then leaves the briefing or hint screen that opens play. */
    static void loadAndPlay() {
        paintWhile(LOADING, 100);
        for (int i = 0; i < 6 && (state() != PLAY || GameConfig.briefingDelay > 0 || GameConfig.hintDelay > 0); i++) {
            if (state() == BRIEFING || state() == HINTS) {
                press(FIRE);
            } else {
                paint(1);
            }
        }
        untilReady();
    }

    /** Starts stage `stage` of mode `mode` through the loading screen. */
    static void enterStage(int mode, int stage) {
        GameConfig.gameMode = mode;
        GameConfig.stageIndex = stage;
        GameConfig.waveIndex = 0;
        GameCanvas.setState((byte) LOADING);
        loadAndPlay();
    }

    /** Record 1 of the record store "save", read in the order the game writes it. */
    static class Saved {
        final int[][] scoreTable = new int[GameConfig.trainingRewards.length][2];
        final int missionStage, money, selectedWeapon;
        final byte[] owned = new byte[7], equipped = new byte[7];

        Saved() throws Exception {
            RecordStore store = RecordStore.openRecordStore("save", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            for (int[] stage : scoreTable) {
                stage[0] = in.readInt();
                stage[1] = in.readInt();
            }
            missionStage = in.readInt();
            money = in.readInt();
            selectedWeapon = in.readByte();
            in.readFully(owned);
            in.readFully(equipped);
            assertEquals("bytes after the last field", -1, in.read());
        }
    }

    // ---- aiming and firing ----

    /**
     * Moves the lens (its top-left is lensX/lensY, its centre the aim point) so that the
     * centre lies on part `code` of target e; true when such a point was found.
     */
    static boolean aimAt(Enemy e, int code) {
        GameWorld w = world();
        for (int py = 1; py < 100; py += 4) {
            for (int px = 1; px < 100; px += 4) {
                e.paint(w.backGraphics);
                short[] box = e.type == 24 ? Enemy.bossRects[e.frame] : Enemy.frameRects[e.type][e.frame];
                int mx = GameConfig.lensX + (e.drawX + box[2] * px / 100 - GameConfig.lensRadius) / GameConfig.zoom;
                int my = GameConfig.lensY + (e.drawY - box[3] + box[3] * py / 100 - GameConfig.lensRadius) / GameConfig.zoom;
                if (mx < 0 || my < 0 || mx > w.screenWidth - 60 || my > w.screenHeight - 60) {
                    continue;
                }
                GameConfig.lensX = mx;
                GameConfig.lensY = my;
                e.paint(w.backGraphics);
                if (e.getPixel() == code) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the lens onto pickup a. */
    static void aimAt(Actor a) {
        GameConfig.lensX = a.mapX - 27;
        GameConfig.lensY = a.mapY - 33;
    }

    /** Draws the stage once at the current lens, without a game step, so hit tests see it. */
    static void look() {
        world().paint(g);
        SpriteManager.entryCount = 0;
    }

    /** Fires (key 5) and lets the shot play out until the weapon is ready again. */
    static void fire() {
        press('5');
        untilReady();
    }

    /** Plays on until the weapon is ready to fire: no shot playing, no reload. */
    static void untilReady() {
        for (int i = 0; i < 100 && state() == PLAY && (world().cursorIndex != 5 || world().startX != 0); i++) {
            paint(1);
        }
    }

    /** Aims at part `code` of e and fires when the stage, redrawn, still has that part there. */
    static boolean shoot(Enemy e, int code) {
        if (!aimAt(e, code)) {
            return false;
        }
        look();
        if (e.getPixel() != code || bystanderInSight()) {
            return false;
        }
        fire();
        return true;
    }

    static boolean bystanderInSight() {
        Enemy[] bystanders = world().bystanders;
        if (bystanders != null) {
            for (Enemy b : bystanders) {
                if (b.state != 2 && b.getPixel() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A target still to be shot: standing (state 0), or a boss that reacts to hits. */
    static Enemy nextTarget() {
        Enemy[] targets = world().sprites;
        if (targets != null) {
            for (Enemy e : targets) {
                boolean boss = e.type >= 21 && e.type <= 24 && (e.state == 12 || e.state == 13 || e.state == 14);
                boolean training = GameConfig.gameMode == 0;
                if ((e.state == 0 && (!training || e.frame == 0) || boss) && !(training && HOSTAGE_BOARDS.contains(e.type))) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Plays: shoots the targets (head first, else body) until the screen is no longer play. */
    static void playStage(int maxFrames) {
        for (int n = 0; n < maxFrames && playing(); n++) {
            Enemy target = GameConfig.actionTimer == 0 ? nextTarget() : null;
            if (target == null || !(shoot(target, 1) || shoot(target, 2))) {
                paint(1);
            }
        }
    }

    /** True while the stage is played; a hint screen that opens during play is closed. */
    static boolean playing() {
        if (state() == HINTS) {
            press(FIRE);
        }
        return state() == PLAY;
    }

    /** Plays on until a target can be hit on part `code`, and shoots it there. */
    static boolean shootNext(int code) {
        for (int n = 0; n < 1000 && playing(); n++) {
            Enemy target = GameConfig.actionTimer == 0 ? nextTarget() : null;
            if (target != null && world().cursorIndex == 5 && world().startX == 0 && shoot(target, code)) {
                return true;
            }
            paint(1);
        }
        return false;
    }

    /** Rounds left for weapon w: the clip, then the other clips. */
    static int rounds(int w) {
        return GameWorld.ammoTable[w][0] + (GameWorld.ammoTable[w][1] - 1) * GameCanvas.weaponTable[w][1];
    }

    /** Combat stage at difficulty tier 0 easy, 1 normal, 2 hard, with the weapon the tier gives. */
    static void enterCombat(int tier, int stage) {
        GameConfig.selectedDifficulty = tier;
        GameCanvas.selectedWeapon = (byte) new int[]{6, 3, 0}[tier];
        enterStage(2, stage);
    }

    /** Skips to the last wave of the stage being played. */
    static void lastWave(int[][][][] stageTable) {
        GameConfig.waveIndex = stageTable[GameConfig.stageIndex].length - 1;
        world().loadTargets();
        world().loadEffects();
    }
}
