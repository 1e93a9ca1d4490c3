/*
 * State and data tables that GameWorld inherits. The static fields are shared with Enemy and Actor
 * (lens transform, mode, scope flag, lens flash) and with GameCanvas (mode, stage, wave, combat
 * tier, training rewards, mission stage reached and the screen countdowns). The lens is a
 * 2 * lensRadius square: its top-left sits at (lensX, lensY) in the 208-pixel view, it shows
 * the world zoom times enlarged, and the aim point is its centre. Training targets come from
 * enemyPos_XL.dat through loadLevels; mission and combat targets, bystanders, pickups and props are
 * the tables below, indexed [stage][wave][entry] like the Enemy and Actor records they build.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameConfig {
    /**
     * lensRadius is also the centre of the lens buffer, where Enemy.getPixel and Actor.isTouched
     * test for a hit; zoom is the lens magnification.
     */
    static int lensRadius = 30;
    static int zoom = 4;
    /** Top-left of the lens in world pixels; 74 centres it in the 208-pixel view. */
    static int lensX = 74;
    static int lensY = 74;
    /** Mode: 0 training, 1 mission, 2 combat. */
    static int gameMode;
    /** Set while the scope is off (key 0): no zoomed lens, markers over targets, no firing. */
    static boolean scopeOff;
    /** Lens flash countdown; 18 starts a flash that costs one health point. */
    static int lensFlash;
    /** Lowered when a bystander dies; nothing reads it. */
    static int bystandersLeft;
    /** Frames left of the message that scheduleAction started; keys wait until it is 0. */
    static int actionTimer;
    /** Stage, wave and combat tier (0 easy, 1 normal, 2 hard). */
    static int stageIndex;
    static int waveIndex;
    static int selectedDifficulty;
    /** Per training stage {reward, 1 once the reward is paid}, saved by GameCanvas. */
    static int[][] trainingRewards = {{100, 0}, {150, 0}, {250, 0}, {300, 0}, {550, 0}, {600, 0}, {700, 0}, {800, 0}, {1000, 0}, {2000, 0},
                                      {2000, 0}, {2200, 0}, {2400, 0}, {3000, 0}, {3200, 0}, {3400, 0}, {4000, 0}, {4200, 0}, {4400, 0}, {6000, 0}};
    /** Stage reached per mode; [1] is the saved mission stage, which starts at 1. */
    static int[] stageReached = {0, 1, 0};
    /** Countdowns that open the training briefing (screen 12) and the hint screen (screen 24). */
    static int briefingDelay;
    static int hintDelay;

    /**
     * Stage size for clampCamera, time left (100 a second), elapsed time, points, mode 0 score and
     * health, followed by the shot, hit, headshot and goal counters of the stage statistics.
     */
    int screenWidth = 208, screenHeight = 208, timeLeft, elapsedTime, points, trainingPoints, health = 3;
    int shotCount, hitCount, offsetX, headshotCount, hostageHits, combo, delay, speed, finishedCount;
    /** Fire cursor (5 = ready), reload delay, weapon sway and handling, HUD hit icon and misses. */
    int cursorIndex = 5, startX, sparkCount, flashTimer, iconTimer, targetX, missStreak, messageIndex = -1;
    int forceCount, fillLevel, hitCooldown, charIndex, moveStep;
    /** Held left, right, up and down keys, and the shot marker. */
    boolean leftHeld, rightHeld, upHeld, downHeld, shotMarked;
    byte[][] lengths;

    /**
     * The lens is built in frontBuffer and backBuffer, 2 * lensRadius square, and targets paint
     * into backGraphics; screenBuffer holds the 208-pixel training range.
     */
    Image backBuffer = Image.createImage(60, 60);
    Graphics backGraphics = backBuffer.getGraphics();
    Image frontBuffer = Image.createImage(60, 60);
    Graphics frontGraphics = frontBuffer.getGraphics();
    Image screenBuffer = Image.createImage(208, 208);
    Graphics screenGraphics = screenBuffer.getGraphics();

    Enemy[] sprites, bystanders, newSprites;
    Actor[] effects, items, enemies;

    /**
     * HUD digits on image 97, time digits and separator on image 96; a byte holds no x above 127,
     * so the time digits are 12 pixels wide.
     */
    byte[][] digitRects = {{0, 0, 8, 10}, {8, 0, 8, 10}, {16, 0, 8, 10}, {24, 0, 8, 10}, {32, 0, 8, 10}, {40, 0, 8, 10}, {48, 0, 8, 10}, {56, 0, 8, 10}, {64, 0, 8, 10}, {72, 0, 8, 10}};
    byte[][] imageRects = {{0, 0, 12, 16}, {12, 0, 12, 16}, {24, 0, 12, 16}, {36, 0, 12, 16}, {48, 0, 12, 16}, {60, 0, 12, 16}, {72, 0, 12, 16}, {84, 0, 12, 16}, {96, 0, 12, 16}, {108, 0, 12, 16}, {120, 0, 8, 16}};
    /** Round icons on image 24: [1] in the clip, [1] to [6] as the fire cursor steps. */
    int[][] playerRects = {{0, 0, 12, 5}, {0, 0, 12, 5}, {12, 0, 12, 5}, {24, 0, 12, 5}, {36, 0, 12, 5}, {48, 0, 12, 5}, {60, 0, 12, 5}};
    /** Part hit, on image 114: head, body, left hand, right hand, left leg, right leg. */
    int[][] itemRects = {{7, 0, 6, 6}, {5, 6, 10, 10}, {1, 6, 4, 10}, {15, 6, 4, 10}, {5, 16, 5, 12}, {10, 16, 5, 12}};
    /** Messages on image 105: time out, dead, next spot, passed, mission completed, mission failed. */
    int[][] hudRects = {{0, 0, 160, 16}, {0, 16, 160, 16}, {0, 32, 160, 16}, {0, 48, 160, 16}, {0, 64, 160, 16}, {0, 80, 160, 16}};

    /** Time per training stage. */
    int[] trainingTimes = {3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 4000, 6000, 6000, 3000, 3000, 3000, 4000};
    /** Time per mission stage; stages that are never played have 0 here and below. */
    int[] missionTimes = {0, 8000, 8000, 0, 5000, 5000, 5000, 0, 9000, 0, 6000};
    /** Time, rounds and reward per combat stage, easy / normal / hard. */
    int[] easyTimes = {6000, 0, 8000, 6000, 0, 8000, 6000, 0, 7000};
    int[] normalTimes = {5000, 0, 7000, 5000, 0, 7000, 5000, 0, 6000};
    int[] hardTimes = {4000, 0, 6000, 4000, 0, 6000, 4000, 0, 5000};
    int[][] combatRounds = {{15, 0, 18, 15, 0, 18, 15, 0, 16},
                          {12, 0, 14, 12, 0, 14, 12, 0, 12},
                          {9, 0, 12, 9, 0, 12, 9, 0, 10}};
    int[] easyRewards = {2000, 0, 3000, 3000, 0, 4000, 4000, 0, 6000};
    int[] normalRewards = {3000, 0, 4500, 4500, 0, 6000, 6000, 0, 9000};
    int[] hardRewards = {4000, 0, 6000, 6000, 0, 8000, 8000, 0, 12000};

    /** Training targets, loaded by initLevel. */
    int[][][][] trainingTargets;
    /**
     * Mission targets {type, x, y, state, frame}, played 1, 2, 4, 5, 6, 8, 10; the last wave of
     * stages 2, 8 and 10 is a boss, fought without spending clips.
     */
    int[][][][] missionTargets = {
            {},
            {{{0, 80, 120, 0, 0}}, {{17, 150, 90, 0, 0}}, {{25, 60, 150, 0, 0}}, {{0, 180, 130, 0, 0}}, {{26, 110, 160, 0, 0}}, {{17, 70, 80, 0, 0}}, {{25, 130, 110, 0, 0}}, {{0, 100, 140, 0, 0}}},
            {{{0, 70, 130, 0, 0}}, {{17, 140, 90, 0, 0}}, {{25, 120, 150, 0, 0}}, {{0, 60, 100, 0, 0}}, {{25, 150, 120, 0, 0}}, {{0, 100, 160, 0, 0}}, {{0, 50, 110, 0, 0}, {25, 100, 140, 0, 0}, {0, 150, 90, 0, 0}}, {{21, 110, 130, 0, 0}}},
            {},
            {{{0, 60, 120, 0, 0}, {17, 170, 80, 0, 0}}, {{25, 110, 150, 0, 0}}, {{26, 80, 110, 0, 0}, {0, 190, 160, 0, 0}}},
            {{{25, 150, 130, 0, 0}}, {{17, 60, 90, 0, 0}, {0, 120, 150, 0, 0}}, {{0, 200, 110, 0, 0}, {26, 90, 140, 0, 0}}},
            {{{0, 100, 140, 0, 0}}, {{17, 180, 70, 0, 0}, {25, 130, 160, 0, 0}}, {{0, 50, 100, 0, 0}, {0, 160, 120, 0, 0}}},
            {},
            {{{0, 70, 130, 0, 0}}, {{17, 150, 80, 0, 0}}, {{25, 190, 150, 0, 0}}, {{26, 100, 110, 0, 0}}, {{0, 60, 160, 0, 0}}, {{25, 120, 90, 0, 0}}, {{0, 160, 140, 0, 0}}, {{26, 80, 120, 0, 0}}, {{23, 130, 140, 0, 0}}},
            {},
            {{{0, 90, 120, 0, 0}, {25, 170, 150, 0, 0}}, {{17, 60, 80, 0, 0}}, {{26, 140, 110, 0, 0}, {0, 200, 140, 0, 0}}, {{25, 110, 160, 0, 0}}, {{22, 120, 130, 0, 0}}}};
    /**
     * Mission bystanders: wave 0 of stages 1, 6 and 8 holds them for the whole stage; stage 2
     * has its own per wave, and on waves 0 and 2 to 6 hostage k is freed when target k is down.
     */
    int[][][][] missionBystanders = {
            {},
            {{{18, 150, 160, 0, 0}}},
            {{{20, 82, 130, 0, 0}}, {}, {{20, 132, 150, 0, 0}}, {{20, 72, 100, 0, 0}}, {{20, 162, 120, 0, 0}}, {{20, 112, 160, 0, 0}}, {{20, 62, 110, 0, 0}, {20, 112, 140, 0, 0}, {20, 162, 90, 0, 0}}, {}},
            {},
            {},
            {},
            {{{19, 60, 140, 0, 0}}},
            {},
            {{{18, 40, 120, 0, 0}, {20, 140, 170, 0, 0}}}};
    /** Mission pickups {6, x, y, variant, hidden} per wave: variant 0 medikit, 4 clip, 8 time. */
    int[][][][] missionPickups = {
            {},
            {{}, {{6, 40, 100, 8, 0}}, {}, {{6, 130, 170, 4, 0}}, {}, {}, {{6, 60, 60, 0, 0}}, {}},
            {{}, {}, {}, {{6, 150, 170, 4, 0}}, {}, {}, {{6, 40, 60, 8, 0}}, {{6, 60, 170, 0, 0}}},
            {},
            {{}, {{6, 160, 170, 8, 0}}, {}},
            {{}, {{6, 40, 170, 4, 0}}, {}},
            {{}, {{6, 100, 60, 0, 0}}, {}},
            {},
            {{}, {}, {{6, 120, 170, 4, 0}}, {}, {}, {{6, 50, 60, 8, 0}}, {}, {{6, 150, 60, 0, 0}}, {}},
            {},
            {{}, {{6, 130, 170, 4, 0}}, {}, {{6, 50, 60, 0, 0}}, {}}};
    /** Props {0, x, y, variant, hidden} of mission stages 1 and 2 and of combat stage 0. */
    int[][][] missionProps = {{}, {{0, 10, 184, 0, 0}}, {{0, 170, 184, 1, 0}}};
    int[][][] combatProps = {{{0, 20, 184, 3, 0}}};
    /**
     * Combat targets, played 0 and 2, 3 and 5, 6 and 8 by chapter; the last wave of stages 2, 5
     * and 8 is a boss, fought without spending clips.
     */
    int[][][][] combatTargets = {
            {{{0, 80, 130, 0, 0}}, {{17, 160, 90, 0, 0}, {25, 60, 150, 0, 0}}, {{0, 190, 120, 0, 0}, {26, 110, 160, 0, 0}}},
            {},
            {{{25, 70, 140, 0, 0}}, {{0, 150, 110, 0, 0}}, {{17, 100, 80, 0, 0}, {0, 190, 150, 0, 0}}, {{26, 60, 120, 0, 0}}, {{0, 130, 160, 0, 0}}, {{25, 180, 100, 0, 0}, {17, 80, 70, 0, 0}}, {{21, 120, 140, 0, 0}}},
            {{{0, 120, 120, 0, 0}, {25, 190, 150, 0, 0}}, {{17, 70, 90, 0, 0}}, {{26, 150, 130, 0, 0}, {0, 50, 160, 0, 0}}},
            {},
            {{{0, 60, 120, 0, 0}}, {{25, 170, 150, 0, 0}}, {{17, 110, 80, 0, 0}}, {{0, 200, 130, 0, 0}, {26, 90, 160, 0, 0}}, {{25, 140, 110, 0, 0}}, {{0, 70, 150, 0, 0}, {17, 180, 90, 0, 0}}, {{22, 120, 140, 0, 0}}},
            {{{25, 100, 130, 0, 0}}, {{0, 170, 150, 0, 0}, {17, 60, 90, 0, 0}}, {{26, 130, 110, 0, 0}, {0, 200, 160, 0, 0}}},
            {},
            {{{0, 90, 140, 0, 0}, {17, 180, 80, 0, 0}}, {{25, 60, 120, 0, 0}}, {{26, 150, 150, 0, 0}, {0, 200, 110, 0, 0}}, {{25, 110, 160, 0, 0}}, {{23, 130, 130, 0, 0}}}};
    /** Combat bystanders, one per stage; hitting one costs a health point. */
    int[][][][] combatBystanders = {
            {{{19, 130, 100, 0, 0}}},
            {},
            {{{18, 40, 160, 0, 0}}},
            {{{20, 100, 160, 0, 0}}},
            {},
            {{{19, 40, 90, 0, 0}}},
            {{{18, 200, 100, 0, 0}}},
            {},
            {{{20, 60, 80, 0, 0}}}};
    /** The five Actors of loadFixedEffects. */
    int[][] enemyRects = {{1, 0, 0, 0, 0}, {2, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {4, 0, 0, 0, 0}, {5, 0, 0, 0, 0}};

    /**
     * Reads the training stages from a resource at the jar root: a byte stage count, then per
     * stage a byte wave count, per wave a byte target count and per target a byte field count
     * followed by that many shorts (type, x, y, state, frame, hitX1, fallArmed, hitX2, fallDelay,
     * attackX1, attackY1, attackX2).
     */
    public int[][][][] loadLevels(String name) {
        int[][][][] levels = null;
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            levels = new int[is.readUnsignedByte()][][][];
            for (int s = 0; s < levels.length; s++) {
                levels[s] = new int[is.readUnsignedByte()][][];
                for (int w = 0; w < levels[s].length; w++) {
                    levels[s][w] = new int[is.readUnsignedByte()][];
                    for (int i = 0; i < levels[s][w].length; i++) {
                        levels[s][w][i] = new int[is.readUnsignedByte()];
                        for (int j = 0; j < levels[s][w][i].length; j++) {
                            levels[s][w][i][j] = is.readShort();
                        }
                    }
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return levels;
    }
}
