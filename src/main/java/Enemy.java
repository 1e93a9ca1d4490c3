/*
 * Represents one on-screen actor whose integer type selects a row in parallel tables of image ids,
 * source rectangles and draw offsets. updateAndDraw first steps the per-type state machine in
 * updateAi, then queues a quarter-scale sprite through SpriteManager. paint draws the same frame
 * at full scale through a zoomed lens whose centre lands at GameConfig.lensRadius. Both draw paths
 * write drawX and drawY, and getPixel reads them back to sample a 4-bit value from the pixels
 * buffer that reload sizes and loadData fills from a named resource. States 2, 4 and 15 suppress
 * drawing in both paths, so sequences that end by setting state 2 take the actor off screen, while
 * GameCanvas.frameCount, GameConfig fields and the static handHits pair act as shared state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One instance per actor. The large tables below are indexed first by type, and most are static
 * and shared; patterns is an instance field, so each object holds its own copy of that array
 * literal.
 */
public final class Enemy {
    /**
     * Row selector for every per-type table (imageIds, resourceNames, frameRects, frameOffsets).
     * Each has 28 rows, so the arrays accept 0 to 27, and a value outside that range makes reload
     * throw ArrayIndexOutOfBoundsException.
     */
    int type;
    /**
     * Current state number. updateAi compares it to raw literals, and the values 2, 4 and 15 make
     * both draw methods skip the actor.
     */
    int state = 0;
    /**
     * Index into the type's frameRects and frameOffsets rows, and for type 24 also into cropRects,
     * bossRects and patterns. updateAi keeps it within each row's length, but setState, load and
     * setType do not check it.
     */
    int frame = 0;
    /**
     * World position. paint maps it through the lens, updateAndDraw uses it directly with
     * quarter-scale offsets, and the walking states move x by 2 per step.
     */
    int x;
    int y;
    /**
     * Screen position last computed by updateAndDraw (quarter scale) or paint (lens scale).
     * getPixel reads whichever was written last, treats drawX as the left edge and drawY as the
     * bottom edge, and compares against the lens centre in paint's coordinates.
     */
    int drawX;
    int drawY;
    /**
     * Size of the full-scale source image, overridden for types 0 and 24 in reload. It sizes
     * pixels and gives getPixel its row stride of width/2.
     */
    int width;
    int height;
    /**
     * Set only by type 16's handling in updateAi: 6 and 2 while in state 2, and 8 and -2 on each
     * call of its state 11 sequence. This class never resets them.
     */
    int shiftX = 0;
    int shiftY = 0;
    /**
     * Set to 20 for types 21 to 24 and to 1 otherwise by the array constructor and load; the int
     * constructor leaves the initial value of 1.
     */
    int speed = 1;
    /**
     * Mirror choice. Both draw paths pass 0 as the flip argument when this is true and 1 when
     * false, except for boards and type 24, which pass 0. For types 18 and up it also picks
     * frameOffsets column 0 or 1.
     */
    boolean facingLeft;
    /**
     * The array constructor fills this and the six fields below from data[5] to data[11], but only
     * for board types 2 to 12. Other types keep 0.
     */
    int hitX1 = 0;
    int fallArmed = 0;
    int hitX2 = 0;
    int fallDelay = 0;
    int attackX1 = 0;
    int attackY1 = 0;
    int attackX2;
    /**
     * Named states. updateAi and the draw methods compare raw numbers instead. Going by that code,
     * 0 idles, 2, 4 and 15 hide the actor, and 3 and 11 run one-shot sequences that end in state
     * 2. 12 walks, and 13 (types 21 to 24) and 14 (types 21 to 23) run fixed-length sequences that
     * return to 0.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_DYING = 5;
    public static final byte STATE_DEAD = 6;
    public static final byte STATE_SPAWN = 7;
    public static final byte STATE_ATTACK = 8;
    public static final byte STATE_CHARGE = 9;
    public static final byte STATE_GUARD = 10;
    public static final byte STATE_FIRE = 11;
    public static final byte STATE_RETREAT = 12;
    public static final byte STATE_STUN = 13;
    public static final byte STATE_TURN = 14;
    public static final byte STATE_FLEE = 15;
    /**
     * 4-bit samples for getPixel, two per byte with the even index in the high nibble. reload
     * allocates width*height/4 bytes, and loadData fills them for the types whose data is read.
     */
    byte[] pixels;
    /**
     * Image id per type for the quarter-scale queue in updateAndDraw. paint and reload use the id
     * one below each entry instead.
     */
    public static int[] imageIds = {37, -1, 41, 43, 45, 47, 49, 51, 53, 55, 57, 59, 61, -1, -1, -1, -1, 63, 90, 92, 94, 12, 14, 16, 18, 39, 37, -1};
    /**
     * Image ids for the board fall frames, one per moveFrames row, chosen by (type-2)/4.
     */
    public static int[] moveImageIds = {33, 34, 35};
    /**
     * Source rectangles {x, y, w, h} for board fall frames 1 to 3. Row 0 serves types 2-5, row 1
     * types 6-9 and row 2 types 10-12, matching the 60, 44 and 36 pixel widths of those types'
     * frameRects.
     */
    public static byte[][][] moveFrames = {{{0, 0, 60, 44}, {0, 44, 60, 20}, {0, 64, 60, 8}}, {{0, 0, 44, 32}, {0, 32, 44, 16}, {0, 48, 44, 4}}, {{0, 0, 36, 28}, {0, 28, 36, 12}, {0, 40, 36, 4}}};
    /**
     * Region queued for type 24, indexed by frame with 12 entries for its 12 frames, and for
     * boards, which only reach it with frame 0. Values are used unscaled, unlike frameRects, which
     * updateAndDraw divides by four.
     */
    public static short[][] cropRects = {{0, 0, 18, 19}, {19, 0, 18, 19}, {38, 0, 18, 19}, {0, 20, 18, 19}, {19, 20, 16, 19}, {40, 20, 16, 19}, {2, 39, 14, 20}, {19, 39, 16, 20}, {40, 39, 16, 20}, {2, 59, 14, 19}, {19, 59, 16, 19}, {40, 59, 16, 19}};
    /**
     * Cycles 1, 2, 3, 0 while an actor is in state 8 in game mode 0, and sets how much of the
     * sprite the queued region shows.
     */
    int animTick = 0;
    /**
     * One row per type 24 frame. paint hands the row to SpriteManager.drawSprites together with
     * frameRects[24], and drawSprites reads the row layout.
     */
    byte[][] patterns = {{0, 15, -23, 37, 0, 0, 37, -23, 15, 1, 8, 0, -52, 59, 0, 8, 59, -52, 0, 1, 2, 4, -46, 60, 0, 3, 60, -46, 4, 0, 1, 10, 0, 37, 0, 1, 37, 0, 10, 1, 4, 1, -19, 60, 0, 5, 60, -21, 1, 0}, {0, 15, -23, 37, 0, 0, 37, -23, 15, 1, 8, 0, -52, 59, 0, 8, 59, -52, 0, 1, 3, 60, -46, 4, 0, 1, 10, 0, 37, 0, 1, 37, 0, 10, 1, 5, 60, -21, 1, 0, 6, 2, -41, 60, 0}, {0, 15, -23, 37, 0, 0, 37, -23, 15, 1, 8, 0, -52, 59, 0, 8, 59, -52, 0, 1, 2, 4, -46, 60, 0, 1, 10, 0, 37, 0, 1, 37, 0, 10, 1, 4, 1, -19, 60, 0, 7, 60, -41, 2, 0}, {0, 15, -23, 37, 0, 0, 37, -23, 15, 1, 8, 0, -52, 59, 0, 8, 59, -52, 0, 1, 2, 4, -46, 60, 0, 3, 60, -46, 4, 0, 4, 1, -19, 60, 0, 5, 60, -21, 1, 0, 10, 8, 0, 38, 0, 10, 38, 0, 8, 0}, {0, 15, -23, 29, 0, 0, 37, -23, 7, 1, 8, 0, -52, 51, 0, 1, 10, 0, 29, 0, 1, 37, 0, 2, 1, 6, 2, -41, 52, 0, 9, 59, -51, 0, 1}, {0, 7, -23, 37, 0, 0, 29, -23, 15, 1, 8, 51, -52, 0, 1, 1, 2, 0, 37, 0, 1, 29, 0, 10, 1, 7, 52, -41, 2, 0, 9, 0, -51, 59, 0}, {0, 7, -23, 29, 0, 0, 29, -23, 7, 1, 1, 2, 0, 29, 0, 1, 29, 0, 2, 1, 9, 51, -51, 0, 1, 9, 0, -51, 51, 0}, {0, 15, -23, 29, 0, 0, 37, -23, 7, 1, 8, 0, -52, 51, 0, 2, 4, -46, 52, 0, 1, 10, 0, 29, 0, 1, 37, 0, 2, 1, 4, 1, -19, 52, 0, 9, 59, -51, 0, 1}, {0, 7, -23, 37, 0, 0, 29, -23, 15, 1, 8, 51, -52, 0, 1, 3, 52, -46, 4, 0, 1, 2, 0, 37, 0, 1, 29, 0, 10, 1, 5, 52, -21, 1, 0, 9, 0, -51, 59, 0}, {0, 7, -23, 29, 0, 0, 29, -23, 7, 1, 9, 51, -51, 0, 1, 9, 0, -51, 51, 0, 10, 0, 0, 30, 0, 10, 30, 0, 0, 0}, {0, 15, -23, 29, 0, 0, 37, -23, 7, 1, 8, 0, -52, 51, 0, 2, 4, -46, 52, 0, 4, 1, -19, 52, 0, 9, 59, -51, 0, 1, 10, 8, 0, 30, 0, 10, 38, 0, 0, 0}, {0, 7, -23, 37, 0, 0, 29, -23, 15, 1, 8, 51, -52, 0, 1, 3, 52, -46, 4, 0, 5, 52, -21, 1, 0, 9, 0, -51, 59, 0, 10, 0, 0, 38, 0, 10, 30, 0, 8, 0}};
    int pad;
    /**
     * Counts calls spent on the last frame of a one-shot sequence. Each such sequence resets it to
     * 0 in the same call that switches to state 2.
     */
    int stepCount = 0;
    int scratch = 0;
    /**
     * Frame list for the seqIndex-driven sequences. updateAi allocates a fresh array on each call
     * before stepping through it.
     */
    byte[] frameSeq;
    /**
     * Step counter shared by the frame-list sequences and by type 24's timed states 12 and 13. The
     * state changes inside updateAi that start a sequence reset it to 0, but setState does not.
     */
    int seqIndex;
    /**
     * Two counters shared by all instances. Type 24 reads each one as below 10 or at least 10 to
     * pick its idle, walk and attack frames and to decide whether it may attack. Nothing in this
     * class changes them.
     */
    static byte[] handHits = {0, 0};
    /**
     * Data file per type. reload reads it through loadData only for types below 4, types 7, 8 and
     * 11, and types above 13.
     */
    static String[] resourceNames = {"enemy1.dat", "enemy2.dat", "enemyg01.dat", "enemyg02.dat", "", "", "", "enemyg06.dat", "enemyg07.dat", "", "", "enemyg10.dat", "", "enemyg12.dat", "enemyg30.dat", "enemyg31.dat", "enemyg32.dat", "enemyg33.dat", "npc0.dat", "npc1.dat", "npc2.dat", "boss0.dat", "boss1.dat", "boss2.dat", "boss3.dat", "enemy34.dat", "enemy11.dat", "police.dat"};
    /**
     * Full-scale source rectangles {x, y, w, h} per type and frame. updateAndDraw divides each
     * value by four, and getPixel uses the width and height as hit bounds.
     */
    public static short[][][] frameRects = {{{0, 0, 20, 48}, {20, 0, 27, 42}, {47, 0, 27, 30}, {47, 30, 32, 39}, {74, 0, 38, 21}, {79, 21, 30, 41}, {112, 0, 19, 39}, {109, 39, 20, 45}, {131, 0, 21, 42}, {129, 42, 23, 34}, {128, 76, 31, 32}, {0, 48, 34, 52}, {34, 69, 17, 42}, {51, 69, 32, 30}, {83, 62, 22, 49}}, new short[0][], {{0, 0, 60, 80}}, {{0, 0, 60, 80}}, {{0, 0, 60, 80}}, {{0, 0, 60, 80}}, {{0, 0, 44, 60}}, {{0, 0, 44, 60}}, {{0, 0, 44, 60}}, {{0, 0, 44, 60}}, {{0, 0, 36, 48}}, {{0, 0, 36, 48}}, {{0, 0, 36, 48}}, {{0, 0, 77, 48}}, {{0, 0, 35, 52}, {0, 52, 26, 44}, {35, 0, 32, 33}, {26, 53, 33, 25}, {35, 33, 37, 19}}, {{0, 0, 35, 53}, {78, 0, 26, 45}, {35, 0, 43, 42}, {66, 45, 38, 51}, {0, 53, 42, 22}}, {{0, 0, 20, 50}, {20, 0, 33, 38}, {53, 0, 27, 33}, {45, 38, 35, 26}, {0, 50, 38, 12}}, {{0, 40, 24, 24}, {25, 40, 24, 24}, {0, 0, 28, 31}, {54, 0, 30, 31}, {28, 0, 25, 39}}, {{0, 0, 24, 49}, {31, 13, 33, 36}, {67, 0, 35, 15}, {67, 21, 36, 28}, {104, 0, 32, 47}, {0, 51, 28, 45}, {33, 50, 31, 46}, {64, 49, 33, 47}, {97, 51, 28, 45}, {125, 50, 30, 46}}, {{0, 0, 21, 48}, {26, 1, 30, 12}, {21, 18, 37, 30}, {58, 25, 34, 23}, {94, 4, 31, 44}, {0, 50, 26, 42}, {26, 49, 28, 43}, {54, 48, 30, 44}, {84, 50, 27, 42}, {111, 49, 29, 43}}, {{0, 6, 17, 41}, {19, 1, 17, 46}, {38, 0, 17, 47}, {57, 17, 17, 30}, {72, 2, 20, 15}, {76, 20, 17, 27}, {94, 5, 30, 42}, {0, 52, 19, 40}, {19, 51, 24, 41}, {43, 50, 30, 42}, {73, 52, 19, 40}, {92, 51, 23, 41}}, {{0, 2, 18, 43}, {18, 0, 18, 45}, {36, 0, 25, 45}, {61, 6, 24, 39}, {85, 4, 33, 41}, {118, 8, 36, 37}, {154, 14, 38, 31}, {192, 30, 37, 15}, {0, 47, 31, 40}, {31, 46, 34, 41}, {65, 45, 36, 42}, {101, 47, 31, 40}, {132, 46, 33, 41}, {165, 45, 35, 42}}, {{0, 1, 17, 43}, {17, 1, 17, 43}, {34, 0, 25, 44}, {60, 5, 22, 39}, {82, 4, 33, 40}, {116, 5, 35, 39}, {152, 11, 38, 33}, {190, 29, 37, 15}, {0, 47, 33, 43}, {33, 46, 36, 44}, {69, 45, 38, 45}, {107, 47, 33, 43}, {140, 46, 35, 44}, {175, 45, 37, 45}}, {{0, 2, 29, 45}, {30, 0, 29, 47}, {59, 5, 46, 42}, {105, 18, 48, 29}, {153, 32, 39, 15}, {0, 49, 31, 42}, {31, 48, 33, 43}, {64, 47, 36, 44}, {100, 49, 31, 42}, {131, 48, 32, 43}, {163, 47, 35, 44}}, {{0, 0, 22, 54}, {22, 0, 27, 23}, {25, 23, 10, 6}, {36, 23, 10, 6}, {22, 29, 13, 27}, {36, 29, 13, 25}, {50, 24, 12, 12}, {63, 24, 12, 12}, {50, 37, 15, 17}, {66, 37, 7, 14}, {49, 0, 28, 23}}, {{0, 0, 21, 51}, {21, 0, 13, 51}, {34, 0, 18, 51}, {52, 0, 24, 51}, {0, 51, 23, 41}, {23, 57, 21, 35}, {45, 53, 27, 23}, {48, 83, 26, 8}}, {{131, 0, 21, 42}, {129, 42, 23, 34}, {0, 113, 33, 43}, {33, 112, 36, 44}, {69, 111, 38, 45}, {107, 113, 33, 43}, {140, 112, 34, 44}, {152, 0, 37, 45}, {47, 30, 32, 39}, {74, 0, 38, 21}, {0, 48, 34, 52}}, {{0, 2, 23, 55}, {23, 0, 23, 57}, {47, 10, 23, 47}, {71, 23, 23, 34}, {95, 38, 24, 19}}};
    /**
     * Per-type, per-frame draw adjustments. For types below 18, columns 2 and 3 are added to x and
     * y. For types 18 and above, column 0 (facing left) or column 1 is subtracted from x, and
     * column 3 is subtracted from y.
     */
    static byte[][][] frameOffsets = {{{20, 48, 6, 0}, {27, 42, 2, 0}, {27, 30, 3, 0}, {32, 39, 0, -5}, {38, 21, -4, -8}, {30, 41, -4, 0}, {19, 39, 7, 0}, {20, 45, 11, 0}, {21, 42, 7, 0}, {23, 34, 6, 0}, {31, 32, 7, 0}, {34, 52, 2, 0}, {17, 42, 8, 0}, {32, 30, -5, 0}, {22, 49, 5, 0}}, new byte[0][], {{60, 80, 0, 0}}, {{60, 80, 0, 0}}, {{60, 80, 0, 0}}, {{60, 80, 0, 0}}, {{44, 60, 0, 0}}, {{44, 60, 0, 0}}, {{44, 60, 0, 0}}, {{44, 60, 0, 0}}, {{36, 48, 0, 0}}, {{36, 48, 0, 0}}, {{36, 48, 0, 0}}, {{77, 48, 0, 0}}, {{35, 52, 0, 0}, {26, 44, 0, 0}, {32, 33, 0, 0}, {33, 25, 0, 0}, {37, 19, 0, 0}}, {{35, 53, 0, 0}, {26, 45, 0, 0}, {43, 42, 0, 0}, {38, 51, 0, 0}, {42, 22, 0, 0}}, {{20, 50, 0, 0}, {33, 38, 0, 0}, {27, 33, 0, 0}, {35, 26, 0, 0}, {38, 12, 0, 0}}, {{24, 24, 0, 0}, {24, 24, 0, 0}, {28, 31, 0, 0}, {30, 31, 0, 0}, {25, 39, 0, 0}}, {{1, 1, 7, 1}, {3, 8, -6, 1}, {5, 9, -14, 1}, {4, 9, -26, 0}, {3, 7, 5, 1}, {3, 3, 3, 1}, {3, 6, 4, 1}, {3, 8, 5, 1}, {3, 3, 3, 1}, {3, 5, 4, 1}}, {{5, 5, 6, 1}, {13, 13, -12, 1}, {10, 13, -19, 1}, {8, 11, -30, 1}, {8, 12, 2, 1}, {8, 7, 0, 1}, {8, 9, 1, 1}, {8, 11, 2, 1}, {8, 8, 0, 1}, {8, 10, 1, 1}}, {{1, 0, 7, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {3, 7, -6, 1}, {5, 8, -14, 1}, {4, 8, -26, 0}, {3, 6, 5, 1}, {3, 2, 3, 1}, {3, 5, 4, 1}, {3, 7, 5, 1}, {3, 2, 3, 1}, {3, 4, 4, 1}}, {{0, 0, -1, 1}, {0, 0, 1, 1}, {3, 4, 1, 1}, {3, 3, -5, 1}, {4, 11, -3, 1}, {7, 11, -7, 1}, {8, 12, -13, 1}, {8, 11, -29, 1}, {7, 6, -4, 1}, {7, 9, -3, 1}, {7, 11, -2, 1}, {7, 6, -4, 1}, {7, 8, -3, 1}, {7, 10, -2, 1}}, {{1, 0, -1, 1}, {1, 0, -1, 1}, {4, 5, 0, 1}, {2, 4, -5, 1}, {6, 11, -4, 1}, {9, 10, -5, 1}, {10, 12, -11, 1}, {10, 11, -29, 1}, {10, 7, -1, 1}, {10, 10, 0, 1}, {10, 12, 1, 1}, {10, 7, -1, 1}, {10, 9, 0, 1}, {10, 11, 1, 1}}, {{0, 0, -1, 1}, {0, 0, 1, 1}, {11, 6, -4, 1}, {7, 12, -17, 1}, {1, 9, -31, 1}, {2, 0, -4, 1}, {2, 2, -3, 1}, {2, 5, -2, 1}, {2, 0, -4, 1}, {2, 1, -3, 1}, {2, 4, -2, 1}}, {{9, 0, -1, 1}, {9, 0, -1, 1}, {9, 0, -1, 1}, {9, 0, -1, 1}, {9, -8, -1, 1}, {1, 0, -1, 1}, {1, -8, -1, 1}, {9, -8, -1, 1}, {0, 1, -1, 1}, {1, -8, -1, 1}, {9, -8, -1, 1}, {0, 1, -1, 1}}, {{0, 0, -1, 1}, {0, -8, -1, 1}, {0, -3, -1, 1}, {2, 1, -1, 1}, {2, 0, -11, 1}, {-1, 1, -17, 1}, {2, 4, -29, 1}, {0, 5, -44, 1}}, {{0, 0, -1, 1}, {0, 2, -9, 1}, {12, 0, 0, 1}, {12, 3, 1, 1}, {14, 3, 2, 1}, {13, -1, 0, 1}, {14, -1, 1, 1}, {15, 1, 2, 1}, {7, 4, -5, 2}, {8, 9, -22, 1}, {0, 0, 0, 0}}, {{0, 0, -1, 1}, {0, 0, 1, 1}, {0, 0, -9, 1}, {0, 0, -22, 1}, {0, 1, -37, 1}}};
    /**
     * Type 24's per-frame {x, y, w, h} in its 228-wide data grid, used only by getPixel. Its index
     * math uses a fixed stride of 114, half that width.
     */
    public static short[][] bossRects = {{0, 0, 73, 77}, {76, 0, 73, 77}, {152, 0, 74, 77}, {0, 79, 74, 77}, {76, 79, 66, 77}, {160, 79, 66, 77}, {7, 158, 59, 77}, {76, 158, 66, 77}, {160, 158, 66, 77}, {8, 237, 58, 77}, {76, 237, 66, 77}, {160, 237, 66, 77}};

    /**
     * data holds type, x, y, state and frame in that order. For types 2 to 12 it must also hold
     * entries 5 to 11, so at least 12 values, or the copy below throws
     * ArrayIndexOutOfBoundsException.
     */
    public Enemy(int[] data) {
        this.type = data[0];
        this.x = data[1];
        this.y = data[2];
        this.state = data[3];
        this.frame = data[4];
        if (this.type > 1 && this.type < 13) {
            this.hitX1 = data[5];
            this.fallArmed = data[6];
            this.hitX2 = data[7];
            this.fallDelay = data[8];
            this.attackX1 = data[9];
            this.attackY1 = data[10];
            this.attackX2 = data[11];
        }
        // reload runs after type is set because it looks up imageIds and resourceNames by type. It
        // also allocates and fills pixels.
        reload();
        // Types 21 to 24 get speed 20; both branches set the same value.
        if (this.type == 21 || this.type == 22 || this.type == 23) {
            this.speed = 20;
        } else if (this.type == 24) {
            this.speed = 20;
        } else {
            this.speed = 1;
        }
    }

    /**
     * Creates an actor of the given type at the origin in state 0 and frame 0, and loads its image
     * size and pixels. speed keeps its initial value of 1.
     */
    public Enemy(int typeId) {
        this.type = typeId;
        this.x = 0;
        this.y = 0;
        this.state = 0;
        this.frame = 0;
        reload();
    }

    /**
     * Reuses this object for a new placement. It sets the same five fields and speed as the array
     * constructor, but copies no board extras and does not call reload. width, height and pixels
     * therefore stay those of the last reloaded type, so call setType first when the type changes.
     */
    public void load(int[] data) {
        this.type = data[0];
        this.x = data[1];
        this.y = data[2];
        this.state = data[3];
        this.frame = data[4];
        if (this.type == 21 || this.type == 22 || this.type == 23) {
            this.speed = 20;
        } else if (this.type == 24) {
            this.speed = 20;
        } else {
            this.speed = 1;
        }
    }

    /**
     * Only assigns the state. frame, stepCount and seqIndex stay as they are, which is why each
     * updateAi sequence first jumps to its own first frame when frame lies outside its set.
     */
    public void setState(byte newState) {
        this.state = newState;
    }

    /**
     * Advances the AI one step, then queues this actor's quarter-scale sprite. All drawing goes
     * through SpriteManager's queue with anchor 36.
     */
    public void updateAndDraw() {
        // updateAi runs first, so the frame queued here already reflects this tick's state change.
        // A sequence that ends in state 2 stops being queued in the same tick.
        updateAi();
        // A board's (types 2-12) frames above 0 are its fall, drawn by paint() from moveFrames
        // instead.
        if (this.frame > 0 && this.type > 1 && this.type < 13) {
            return;
        }
        // States 2, 15 and 4 queue nothing, matching the three states paint skips.
        if ((this.state == 2 || this.state == 15) || this.state == 4) {
            return;
        }
        // Queues the extra marker image in game modes 1 and 2 while GameConfig.scopeOff is set,
        // for every type except 18, 19, 20 and 24. Subtracting frameCount % 3 makes it bob up by
        // 0, 1 or 2 from tick to tick.
        if (this.state != 2 && this.state != 15 && GameConfig.scopeOff && this.type != 18 && this.type != 19 && this.type != 20 && this.type != 24 && (GameConfig.gameMode == 2 || GameConfig.gameMode == 1)) {
            // Example: type 0 frame 0 at x=100, y=100 has offsets {20, 48, 6, 0} and height 48.
            // That gives x 100 - 2 + 1 = 99 and y 100 - 12 + 0 - (frameCount % 3), so 88, 87 or
            // 86.
            SpriteManager.addImageById(SpriteManager.imageMark, (this.x - 2) + (this.frameOffsets[this.type][this.frame][2] / 4) + 0, ((this.y - (this.frameRects[this.type][this.frame][3] / 4)) + (this.frameOffsets[this.type][this.frame][3] / 4)) - (GameCanvas.frameCount % 3) + 0, 36, (byte) 0, 1);
        }
        // In game mode 0, state 8 reveals the sprite in four steps instead of the normal frame
        // draw. The return skips the usual path below.
        if (GameConfig.gameMode == 0 && this.state == 8) {
            this.animTick++;
            if (this.animTick > 3) {
                this.animTick = 0;
            }
            // The shown height is animTick*h/16, a quarter-scale height times animTick/4, and y
            // shifts by (animTick-5)*(h/4)/4 with Java truncating toward zero. Example: with h=48
            // and animTick=2, the height is 6 and the shift is (-3*12)/4 = -9.
            SpriteManager.addImageRegion(this.imageIds[this.type], this.x + (this.frameOffsets[this.type][this.frame][2] / 4) + 0, ((this.y + (this.frameOffsets[this.type][this.frame][3] / 4)) + (((this.animTick - 5) * (this.frameRects[this.type][this.frame][3] / 4)) / 4)) + 0, this.frameRects[this.type][this.frame][0] / 4, this.frameRects[this.type][this.frame][1] / 4, this.frameRects[this.type][this.frame][2] / 4, (this.animTick * this.frameRects[this.type][this.frame][3]) / 16, 36, this.facingLeft ? (byte) 0 : (byte) 1, 0);
            return;
        }
        // Types 18 and up choose frameOffsets column 0 or 1 by facing and subtract it; lower types
        // add column 2. All offsets are divided by four to match the quarter scale.
        if (this.type >= 18) {
            if (this.facingLeft) {
                this.drawX = (this.x - (this.frameOffsets[this.type][this.frame][0] / 4)) + 0;
                this.drawY = (this.y - (this.frameOffsets[this.type][this.frame][3] / 4)) + 0;
            } else {
                this.drawX = (this.x - (this.frameOffsets[this.type][this.frame][1] / 4)) + 0;
                this.drawY = (this.y - (this.frameOffsets[this.type][this.frame][3] / 4)) + 0;
            }
        } else {
            // Example: type 0 frame 3 has offsets {32, 39, 0, -5}. That gives drawX = x + 0 and
            // drawY = y + (-5/4) = y - 1, because integer division truncates toward zero.
            this.drawX = this.x + (this.frameOffsets[this.type][this.frame][2] / 4) + 0;
            this.drawY = this.y + (this.frameOffsets[this.type][this.frame][3] / 4) + 0;
        }
        // Type 24 and boards take their region from cropRects[frame] without scaling and never
        // flip. Every other type uses frameRects scaled down by four and flips by facing.
        if (this.type == 24 || (this.type > 1 && this.type < 13)) {
            SpriteManager.addImageRegion(this.imageIds[this.type], this.drawX, this.drawY, this.cropRects[this.frame][0], this.cropRects[this.frame][1], this.cropRects[this.frame][2], this.cropRects[this.frame][3], 36, (byte) 0, 0);
        } else {
            SpriteManager.addImageRegion(this.imageIds[this.type], this.drawX, this.drawY, this.frameRects[this.type][this.frame][0] / 4, this.frameRects[this.type][this.frame][1] / 4, this.frameRects[this.type][this.frame][2] / 4, this.frameRects[this.type][this.frame][3] / 4, 36, this.facingLeft ? (byte) 0 : (byte) 1, 0);
        }
    }

    /**
     * Draws the actor at full scale through the lens transform. A world point at lensX+lensRadius
     * lands at lensRadius, and distances from it are multiplied by GameConfig.zoom. The drawX and
     * drawY it stores are the values getPixel's centre test is built for.
     */
    public void paint(Graphics g) {
        // States 4, 2 and 15 draw nothing, matching updateAndDraw.
        if (this.state == 4) {
            return;
        }
        if (this.state == 2 || this.state == 15) {
            return;
        }
        if (this.frame > 0 && this.type > 1 && this.type < 13) {
            // Example: x=100, lensX=40, lensRadius=30 and zoom=2 give (100-40-30)*2+30 = 90. Fall
            // frames get no frameOffsets adjustment.
            this.drawX = (this.x - GameConfig.lensX - GameConfig.lensRadius) * GameConfig.zoom + GameConfig.lensRadius;
            this.drawY = (this.y - GameConfig.lensY - GameConfig.lensRadius) * GameConfig.zoom + GameConfig.lensRadius;
            // Boards only (types 2-12): (type-2)/4 picks the moveFrames row and frame-1 picks the
            // entry, so frame must be 1-3.
            SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.moveImageIds[(this.type - 2) / 4]), this.drawX, this.drawY, this.moveFrames[(this.type - 2) / 4][this.frame - 1][0], this.moveFrames[(this.type - 2) / 4][this.frame - 1][1], this.moveFrames[(this.type - 2) / 4][this.frame - 1][2], this.moveFrames[(this.type - 2) / 4][this.frame - 1][3], 36, 0);
            return;
        }
        // Unlike in updateAndDraw, offsets are applied at full size, and they are not multiplied
        // by zoom.
        if (this.type >= 18) {
            if (this.facingLeft) {
                this.drawX = (((this.x - GameConfig.lensX) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius - this.frameOffsets[this.type][this.frame][0];
                this.drawY = (((this.y - GameConfig.lensY) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius - this.frameOffsets[this.type][this.frame][3];
            } else {
                this.drawX = (((this.x - GameConfig.lensX) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius - this.frameOffsets[this.type][this.frame][1];
                this.drawY = (((this.y - GameConfig.lensY) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius - this.frameOffsets[this.type][this.frame][3];
            }
        } else {
            this.drawX = (((this.x - GameConfig.lensX) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius + this.frameOffsets[this.type][this.frame][2];
            this.drawY = (((this.y - GameConfig.lensY) - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius + this.frameOffsets[this.type][this.frame][3];
        }
        // Type 24 is assembled from pieces: drawSprites gets the boss image, the whole
        // frameRects[24] row and patterns[frame], with flipping off.
        if (this.type == 24) {
            SpriteManager.drawSprites(g, SpriteManager.imageBoss3, this.drawX, this.drawY, false, this.frameRects[this.type], this.patterns[this.frame]);
        } else if (this.type > 1 && this.type < 13) {
            // Only frame 0 of a board reaches here. It is drawn from the image one below
            // imageIds[type] and never flipped.
            SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.imageIds[this.type] - 1), this.drawX, this.drawY, this.frameRects[this.type][this.frame][0], this.frameRects[this.type][this.frame][1], this.frameRects[this.type][this.frame][2], this.frameRects[this.type][this.frame][3], 36, 0);
        } else {
            SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.imageIds[this.type] - 1), this.drawX, this.drawY, this.frameRects[this.type][this.frame][0], this.frameRects[this.type][this.frame][1], this.frameRects[this.type][this.frame][2], this.frameRects[this.type][this.frame][3], 36, this.facingLeft ? 0 : 1);
        }
    }

    /**
     * Steps the current type's state machine by one tick. Most sequences share one shape: if frame
     * is outside the sequence, jump to its first frame; otherwise advance one frame per call, and
     * on the last frame count stepCount past a limit, then reset it and set state 2. Walking
     * states move x by 2 per frame toward the facing side and return to 0 when done. Randomness
     * comes from SpriteManager.randomInt and timing from GameCanvas.frameCount.
     */
    public void updateAi() {
        // Types 1 and 13 have no case here and do nothing.
        switch (this.type) {
            case 0:
                switch (this.state) {
                    // Idle changes frame only on ticks where frameCount is a multiple of 5 and
                    // randomInt(10) returns 0. It toggles frame 1 to 0 or 2, or any other frame
                    // back to 1.
                    case 0:
                        if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                            if (this.frame == 1) {
                                this.frame = SpriteManager.randomInt(1) == 0 ? 0 : 2;
                                return;
                            } else {
                                this.frame = 1;
                                return;
                            }
                        }
                        return;
                    // Trace from any other frame: call 1 sets 3 and call 2 sets 4. Calls 3 to 6
                    // raise stepCount to 1 through 4, and the fourth raise exceeds 3, resets it
                    // and sets state 2, so frame 4 is held for four calls.
                    case 3:
                        if (this.frame != 3 && this.frame != 4) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 4;
                            return;
                        } else {
                            if (this.frame == 4) {
                                this.stepCount++;
                                if (this.stepCount > 3) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // Same idle toggle as state 0, centred on frame 9 with 8 or 10 as the
                    // alternatives.
                    case 6:
                        if (GameCanvas.frameCount % 5 == 0 && SpriteManager.randomInt(10) == 0) {
                            if (this.frame == 9) {
                                this.frame = SpriteManager.randomInt(1) == 0 ? 8 : 10;
                                return;
                            } else {
                                this.frame = 9;
                                return;
                            }
                        }
                        return;
                    // States 8 and 11 share one sequence: frame 7, then frame 4, held for four
                    // calls like the end of state 3.
                    case 8:
                    case 11:
                        if (this.frame != 7 && this.frame != 4) {
                            this.frame = 7;
                            return;
                        }
                        if (this.frame == 7) {
                            this.frame = 4;
                            return;
                        } else {
                            if (this.frame == 4) {
                                this.stepCount++;
                                if (this.stepCount > 3) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // Another idle toggle, centred on frame 6 with 5 or 13 as the alternatives.
                    case 9:
                        if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                            if (this.frame == 6) {
                                this.frame = SpriteManager.randomInt(1) == 0 ? 5 : 13;
                                return;
                            } else {
                                this.frame = 6;
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Boards drop from state 8 straight to 0, and state 11 plays the fall frames.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                switch (this.state) {
                    case 8:
                        this.state = (byte) 0;
                        return;
                    // Trace from frame 0: calls give frames 1, 2 and 3, then the fourth call
                    // raises frame to 4, which is over 3, so it resets to 0 and sets state 2.
                    // paint therefore sees only frames 1 to 3, the range moveFrames holds.
                    case 11:
                        this.frame++;
                        if (this.frame > 3) {
                            this.frame = 0;
                            this.state = (byte) 2;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            // Type 14 idle picks a frame from randomInt(1) on every 30th tick. State 11 steps
            // through 2, 3 and 4, setting state 2 in the same call that shows 4, so frame 4 is not
            // held.
            case 14:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 30 == 0) {
                            this.frame = SpriteManager.randomInt(1);
                            return;
                        }
                        return;
                    case 11:
                        if (this.frame < 2) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        } else {
                            if (this.frame == 3) {
                                this.frame = 4;
                                this.state = (byte) 2;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 15 runs the same logic as type 14.
            case 15:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 30 == 0) {
                            this.frame = SpriteManager.randomInt(1);
                            return;
                        }
                        return;
                    case 11:
                        if (this.frame < 2) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        } else {
                            if (this.frame == 3) {
                                this.frame = 4;
                                this.state = (byte) 2;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 16 sets shiftX and shiftY per state. In state 11 frame rises by one per call,
            // is capped at 4, and state 2 is set once it reaches 4.
            case 16:
                switch (this.state) {
                    case 2:
                        this.shiftX = 6;
                        this.shiftY = 2;
                        return;
                    case 11:
                        this.frame++;
                        if (this.frame >= 4) {
                            this.frame = 4;
                            this.state = (byte) 2;
                        }
                        this.shiftX = 8;
                        this.shiftY = -2;
                        return;
                    default:
                        return;
                }
            // Type 17 uses type 14's 2, 3, 4 sequence for both state 3 and state 11.
            case 17:
                switch (this.state) {
                    case 3:
                        if (this.frame < 2) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        } else {
                            if (this.frame == 3) {
                                this.frame = 4;
                                this.state = (byte) 2;
                                return;
                            }
                            return;
                        }
                    case 11:
                        if (this.frame < 2) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        } else {
                            if (this.frame == 3) {
                                this.frame = 4;
                                this.state = (byte) 2;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 18 idle holds frame 0. On ticks that are multiples of 5 where randomInt(10)
            // returns 0, it turns around and starts walking (state 12).
            case 18:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 5 == 0 && SpriteManager.randomInt(10) == 0) {
                            this.state = (byte) 12;
                            this.facingLeft = !this.facingLeft;
                            return;
                        } else {
                            this.frame = 0;
                            return;
                        }
                    // Frames run 1, 3, 2, then frame 2 holds while stepCount passes 4 (five calls)
                    // before state 2.
                    case 3:
                        if (this.frame != 1 && this.frame != 2 && this.frame != 3) {
                            this.frame = 1;
                            return;
                        }
                        if (this.frame == 1) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 2;
                            return;
                        } else {
                            if (this.frame == 2) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    // Each type 18, 19 or 20 actor decrements this shared counter
                                    // once when its state 3 sequence ends, since the state then
                                    // changes to 2.
                                    GameConfig.bystandersLeft--;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // The walk shows frames 4 to 9 over six calls, each moving x by 2, and the
                    // next call returns to idle without moving. Example: starting at x=50 facing
                    // right ends at x=62.
                    case 12:
                        if (this.frame != 4 && this.frame != 5 && this.frame != 6 && this.frame != 7 && this.frame != 8 && this.frame != 9) {
                            this.frame = 4;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 4) {
                            this.frame = 5;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 6;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 7) {
                            this.frame = 8;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 8) {
                            this.frame = 9;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        } else {
                            if (this.frame == 9) {
                                this.state = (byte) 0;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 19 matches type 18, except its state 3 order is 2, 3, 1 and it holds on frame
            // 1.
            case 19:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 5 == 0 && SpriteManager.randomInt(10) == 0) {
                            this.state = (byte) 12;
                            this.facingLeft = !this.facingLeft;
                            return;
                        } else {
                            this.frame = 0;
                            return;
                        }
                    case 3:
                        if (this.frame != 1 && this.frame != 2 && this.frame != 3) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 1;
                            return;
                        } else {
                            if (this.frame == 1) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    GameConfig.bystandersLeft--;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    case 12:
                        if (this.frame != 4 && this.frame != 5 && this.frame != 6 && this.frame != 7 && this.frame != 8 && this.frame != 9) {
                            this.frame = 4;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 4) {
                            this.frame = 5;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 6;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 7) {
                            this.frame = 8;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 8) {
                            this.frame = 9;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        } else {
                            if (this.frame == 9) {
                                this.state = (byte) 0;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 20 idle only holds frame 0 and never changes state. State 3 runs 3, 5, 4, holds
            // on 4 and decrements bystandersLeft, and state 6 loops a frame list.
            case 20:
                switch (this.state) {
                    case 0:
                        this.frame = 0;
                        return;
                    case 3:
                        if (this.frame != 3 && this.frame != 4 && this.frame != 5) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 5;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 4;
                            return;
                        } else {
                            if (this.frame == 4) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    GameConfig.bystandersLeft--;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // seqIndex is increased before the read, and the wrap leaves frame unchanged
                    // on that call. From seqIndex 0 the frames are 1, 1, 2, 2, 2, then 2 again,
                    // and the loop repeats from index 1.
                    case 6:
                        this.frameSeq = new byte[]{1, 1, 1, 2, 2, 2};
                        this.seqIndex++;
                        if (this.seqIndex >= this.frameSeq.length) {
                            this.seqIndex = 0;
                            return;
                        } else {
                            this.frame = this.frameSeq[this.seqIndex];
                            return;
                        }
                    default:
                        return;
                }
            // On every 50th tick, idle for types 21 and 22 chooses state 13 when randomInt(10) is
            // 0, 1 or 2, and otherwise turns and walks. Both choices reset seqIndex.
            case 21:
            case 22:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 50 == 0) {
                            switch (SpriteManager.randomInt(10)) {
                                case 0:
                                case 1:
                                case 2:
                                    this.state = (byte) 13;
                                    this.seqIndex = 0;
                                    return;
                                default:
                                    this.state = (byte) 12;
                                    this.seqIndex = 0;
                                    this.facingLeft = !this.facingLeft;
                                    return;
                            }
                        } else {
                            // On other ticks, a randomInt(20) of 0 switches to state 13. The break
                            // still lets the idle stepping below run in this call, so state 13
                            // begins with seqIndex already at 1.
                            switch (SpriteManager.randomInt(20)) {
                                case 0:
                                    this.state = (byte) 13;
                                    this.seqIndex = 0;
                                    break;
                            }
                            // Idle loops frames 2 and 3 with the same pre-increment stepping as
                            // type 20's state 6.
                            this.frameSeq = new byte[]{2, 2, 2, 3, 3, 3};
                            this.seqIndex++;
                            if (this.seqIndex >= this.frameSeq.length) {
                                this.seqIndex = 0;
                                return;
                            } else {
                                this.frame = this.frameSeq[this.seqIndex];
                                return;
                            }
                        }
                    // Frames 4, 5, 6 and 7 run in order, then frame 7 holds until stepCount passes
                    // 5 (six calls) before state 2. No shared counter changes for these types.
                    case 3:
                        if (this.frame != 4 && this.frame != 5 && this.frame != 6 && this.frame != 7) {
                            this.frame = 4;
                            return;
                        }
                        if (this.frame == 4) {
                            this.frame = 5;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 6;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            return;
                        } else {
                            if (this.frame == 7) {
                                this.stepCount++;
                                if (this.stepCount > 5) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // The walk uses frames 8 to 13 and moves 2 per frame, as for type 18.
                    case 12:
                        if (this.frame != 8 && this.frame != 9 && this.frame != 10 && this.frame != 11 && this.frame != 12 && this.frame != 13) {
                            this.frame = 8;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 8) {
                            this.frame = 9;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 9) {
                            this.frame = 10;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 10) {
                            this.frame = 11;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 11) {
                            this.frame = 12;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 12) {
                            this.frame = 13;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        } else {
                            if (this.frame == 13) {
                                this.state = (byte) 0;
                                return;
                            }
                            return;
                        }
                    // From seqIndex 0 this shows 0, 0, 0, 0, 1, 1. The seventh call wraps, sets
                    // GameConfig.lensFlash to 18 when randomInt(20) is below 2, and returns to
                    // idle.
                    case 13:
                        this.frameSeq = new byte[]{0, 0, 0, 0, 0, 1, 1};
                        this.seqIndex++;
                        if (this.seqIndex >= this.frameSeq.length) {
                            this.seqIndex = 0;
                            if (SpriteManager.randomInt(20) < 2) {
                                GameConfig.lensFlash = 18;
                            }
                            this.state = (byte) 0;
                            return;
                        }
                        this.frame = this.frameSeq[this.seqIndex];
                        return;
                    // Holds frame 4 for four calls (indices 1 to 4) and returns to idle on the
                    // fifth. Within this class only setState or load put an actor into state 14.
                    case 14:
                        this.frameSeq = new byte[]{4, 4, 4, 4, 4};
                        this.seqIndex++;
                        if (this.seqIndex >= this.frameSeq.length) {
                            this.seqIndex = 0;
                            this.state = (byte) 0;
                            return;
                        } else {
                            this.frame = this.frameSeq[this.seqIndex];
                            return;
                        }
                    default:
                        return;
                }
            // Type 23 follows types 21 and 22 with its own frames. Idle uses 0, state 3 runs 2, 3,
            // 4 and holds while stepCount passes 4, the walk uses 5 to 10, and state 14 holds
            // frame 2.
            case 23:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 50 == 0) {
                            switch (SpriteManager.randomInt(10)) {
                                case 0:
                                case 1:
                                case 2:
                                    this.state = (byte) 13;
                                    this.seqIndex = 0;
                                    return;
                                default:
                                    this.state = (byte) 12;
                                    this.facingLeft = !this.facingLeft;
                                    this.seqIndex = 0;
                                    return;
                            }
                        } else {
                            switch (SpriteManager.randomInt(20)) {
                                case 0:
                                    this.state = (byte) 13;
                                    this.seqIndex = 0;
                                    break;
                            }
                            this.frameSeq = new byte[]{0, 0, 0, 0, 0, 0};
                            this.seqIndex++;
                            if (this.seqIndex >= this.frameSeq.length) {
                                this.seqIndex = 0;
                                return;
                            } else {
                                this.frame = this.frameSeq[this.seqIndex];
                                return;
                            }
                        }
                    case 3:
                        if (this.frame != 2 && this.frame != 3 && this.frame != 4) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 4;
                            return;
                        } else {
                            if (this.frame == 4) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    case 12:
                        if (this.frame != 5 && this.frame != 6 && this.frame != 7 && this.frame != 8 && this.frame != 9 && this.frame != 10) {
                            this.frame = 5;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 6;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 7) {
                            this.frame = 8;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 8) {
                            this.frame = 9;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 9) {
                            this.frame = 10;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        } else {
                            if (this.frame == 10) {
                                this.state = (byte) 0;
                                return;
                            }
                            return;
                        }
                    case 13:
                        this.frameSeq = new byte[]{0, 0, 0, 0, 0, 1, 1};
                        this.seqIndex++;
                        if (this.seqIndex >= this.frameSeq.length) {
                            this.seqIndex = 0;
                            if (SpriteManager.randomInt(20) < 2) {
                                GameConfig.lensFlash = 18;
                            }
                            this.state = (byte) 0;
                            return;
                        }
                        this.frame = this.frameSeq[this.seqIndex];
                        return;
                    case 14:
                        this.frameSeq = new byte[]{2, 2, 2, 2, 2};
                        this.seqIndex++;
                        if (this.seqIndex >= this.frameSeq.length) {
                            this.seqIndex = 0;
                            this.state = (byte) 0;
                            return;
                        } else {
                            this.frame = this.frameSeq[this.seqIndex];
                            return;
                        }
                    default:
                        return;
                }
            // Type 24 picks every frame set from the two shared handHits counters. Both below 10:
            // idle 0, walk 3, attack 1 or 2. Only handHits[1] at 10 or more: 7, 10 and 4. Only
            // handHits[0] at 10 or more: 8, 11 and 5. Both at 10 or more: 6 and 9, and the attack
            // leaves frame alone.
            case 24:
                switch (this.state) {
                    case 0:
                        if (GameCanvas.frameCount % 50 == 0) {
                            switch (SpriteManager.randomInt(20)) {
                                case 7:
                                case 8:
                                case 9:
                                    // On every 50th tick, a randomInt(20) of 7, 8 or 9 starts the
                                    // attack (state 13), but only while both counters are below
                                    // 10. Every other outcome walks, turning around when
                                    // randomInt(2) returns 0.
                                    if (handHits[0] < 10 && handHits[1] < 10) {
                                        this.state = (byte) 13;
                                        this.seqIndex = 0;
                                        return;
                                    } else {
                                        this.state = (byte) 12;
                                        if (SpriteManager.randomInt(2) == 0) {
                                            this.facingLeft = !this.facingLeft;
                                        }
                                        this.seqIndex = 0;
                                        return;
                                    }
                                default:
                                    this.state = (byte) 12;
                                    if (SpriteManager.randomInt(2) == 0) {
                                        this.facingLeft = !this.facingLeft;
                                    }
                                    this.seqIndex = 0;
                                    return;
                            }
                        } else if (handHits[0] < 10 && handHits[1] < 10) {
                            this.frame = 0;
                            return;
                        } else if (handHits[0] < 10 && handHits[1] >= 10) {
                            this.frame = 7;
                            return;
                        } else if (handHits[0] >= 10 && handHits[1] < 10) {
                            this.frame = 8;
                            return;
                        } else {
                            this.frame = 6;
                            return;
                        }
                    // In state 3 this type switches straight to state 2.
                    case 3:
                        this.state = (byte) 2;
                        return;
                    // The walk lasts 20 calls: with seqIndex at 1 to 19 it moves, and on the 20th
                    // call it returns to idle.
                    case 12:
                        this.seqIndex++;
                        if (this.seqIndex >= 20) {
                            this.seqIndex = 0;
                            this.state = (byte) 0;
                            return;
                        }
                        if (handHits[0] < 10 && handHits[1] < 10) {
                            this.frame = 3;
                            // x moves 2 toward the facing side only inside 80 to 128: facing left
                            // it moves only if x > 80, and facing right only if x < 128. With both
                            // counters below 10 there is no turn, so at an edge it stands still
                            // until the walk ends.
                            this.x += this.facingLeft ? this.x > 80 ? -2 : 0 : this.x < 128 ? 2 : 0;
                            return;
                        } else if (handHits[0] < 10 && handHits[1] >= 10) {
                            this.frame = 10;
                            this.x += this.facingLeft ? this.x > 80 ? -2 : 0 : this.x < 128 ? 2 : 0;
                            // In the other three cases, reaching 80 or 128 flips facing. Example:
                            // x=126 facing right becomes 128, fails x < 128 and turns left, and
                            // the next call moves it back to 126.
                            if (this.x > 80 && this.x < 128) {
                                return;
                            }
                            this.facingLeft = !this.facingLeft;
                            return;
                        } else if (handHits[0] >= 10 && handHits[1] < 10) {
                            this.frame = 11;
                            this.x += this.facingLeft ? this.x > 80 ? -2 : 0 : this.x < 128 ? 2 : 0;
                            if (this.x > 80 && this.x < 128) {
                                return;
                            }
                            this.facingLeft = !this.facingLeft;
                            return;
                        } else {
                            this.frame = 9;
                            this.x += this.facingLeft ? this.x > 80 ? -2 : 0 : this.x < 128 ? 2 : 0;
                            if (this.x > 80 && this.x < 128) {
                                return;
                            }
                            this.facingLeft = !this.facingLeft;
                            return;
                        }
                    // The attack sets frames on four calls and ends on the fifth, where lensFlash
                    // is set to 18 when randomInt(20) is below 5.
                    case 13:
                        this.seqIndex++;
                        if (this.seqIndex >= 5) {
                            this.seqIndex = 0;
                            if (SpriteManager.randomInt(20) < 5) {
                                GameConfig.lensFlash = 18;
                            }
                            this.state = (byte) 0;
                            return;
                        } else if (handHits[0] < 10 && handHits[1] < 10) {
                            // When frame is not 1 it becomes 1. When it is 1 it becomes 2 only if
                            // randomInt(1) returns 2, and otherwise stays 1.
                            this.frame = this.frame == 1 ? SpriteManager.randomInt(1) == 2 ? 2 : 1 : 1;
                            return;
                        } else if (handHits[0] < 10 && handHits[1] >= 10) {
                            this.frame = 4;
                            return;
                        } else if (handHits[0] >= 10 && handHits[1] < 10) {
                            this.frame = 5;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            // Type 25 idle toggles frame 0 to 0 or 2 and any other frame back to 0. State 11 runs
            // 3, 4, 6, 7 and holds 7 until stepCount passes 5.
            case 25:
                switch (this.state) {
                    case 0:
                        if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                            if (this.frame == 0) {
                                this.frame = SpriteManager.randomInt(1) == 0 ? 0 : 2;
                                return;
                            } else {
                                this.frame = 0;
                                return;
                            }
                        }
                        return;
                    case 11:
                        if (this.frame != 3 && this.frame != 4 && this.frame != 6 && this.frame != 7) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 4;
                            return;
                        }
                        if (this.frame == 4) {
                            this.frame = 6;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            return;
                        } else {
                            if (this.frame == 7) {
                                this.stepCount++;
                                if (this.stepCount > 5) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 26 makes its decision only on every 20th tick, and on those ticks frameCount %
            // 5 == 0 is always true.
            case 26:
                switch (this.state) {
                    case 0:
                        // A randomInt(10) of 0, 1 or 2 turns the actor and starts a walk.
                        // Otherwise, and on all other ticks, frame becomes 0 when randomInt(10) is
                        // 0 on a tick that is a multiple of 5, and 1 in every other case.
                        if (GameCanvas.frameCount % 20 == 0) {
                            switch (SpriteManager.randomInt(10)) {
                                case 0:
                                case 1:
                                case 2:
                                    this.state = (byte) 12;
                                    this.facingLeft = !this.facingLeft;
                                    return;
                                default:
                                    if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                                        this.frame = 0;
                                        return;
                                    } else {
                                        this.frame = 1;
                                        return;
                                    }
                            }
                        } else if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                            this.frame = 0;
                            return;
                        } else {
                            this.frame = 1;
                            return;
                        }
                    // State 11 runs 10, 8, 9 and holds 9 until stepCount passes 4.
                    case 11:
                        if (this.frame != 10 && this.frame != 8 && this.frame != 9) {
                            this.frame = 10;
                            return;
                        }
                        if (this.frame == 10) {
                            this.frame = 8;
                            return;
                        }
                        if (this.frame == 8) {
                            this.frame = 9;
                            return;
                        } else {
                            if (this.frame == 9) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    // The walk uses frames 2 to 7 and moves 2 per frame.
                    case 12:
                        if (this.frame != 2 && this.frame != 3 && this.frame != 4 && this.frame != 5 && this.frame != 6 && this.frame != 7) {
                            this.frame = 2;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 4;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 4) {
                            this.frame = 5;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 5) {
                            this.frame = 6;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        }
                        if (this.frame == 6) {
                            this.frame = 7;
                            this.x += this.facingLeft ? -2 : 2;
                            return;
                        } else {
                            if (this.frame == 7) {
                                this.state = (byte) 0;
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            // Type 27 idle moves frame to 1, or from 1 to 0 or 1. State 11 runs 2, 3, 4 and holds
            // 4 until stepCount passes 4.
            case 27:
                switch (this.state) {
                    case 0:
                        if (SpriteManager.randomInt(10) == 0 && GameCanvas.frameCount % 5 == 0) {
                            if (this.frame == 1) {
                                this.frame = SpriteManager.randomInt(1) == 0 ? 0 : 1;
                                return;
                            } else {
                                this.frame = 1;
                                return;
                            }
                        }
                        return;
                    case 11:
                        if (this.frame != 2 && this.frame != 3 && this.frame != 4) {
                            this.frame = 2;
                            return;
                        }
                        if (this.frame == 2) {
                            this.frame = 3;
                            return;
                        }
                        if (this.frame == 3) {
                            this.frame = 4;
                            return;
                        } else {
                            if (this.frame == 4) {
                                this.stepCount++;
                                if (this.stepCount > 4) {
                                    this.stepCount = 0;
                                    this.state = (byte) 2;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Sizes and fills pixels for the current type from the full-scale image one below
     * imageIds[type]; types 0 and 24 use fixed sizes instead. Example: type 0 gets 160*112/4 =
     * 4480 bytes and type 24 gets 228*316/4 = 18012 bytes.
     */
    public void reload() {
        this.width = SpriteManager.getImage(this.imageIds[this.type] - 1).getWidth();
        this.height = SpriteManager.getImage(this.imageIds[this.type] - 1).getHeight();
        if (this.type == 24) {
            this.width = 228;
            this.height = 316;
        }
        if (this.type == 0) {
            this.width = 160;
            this.height = 112;
        }
        // A fresh buffer is allocated on every call, so setType discards any earlier samples.
        this.pixels = null;
        this.pixels = new byte[(this.width * this.height) / 4];
        // Only types below 4, types 7, 8 and 11, and types above 13 read a resource. For the
        // others, getPixel answers 7 instead of reading the buffer.
        if (this.type < 4 || this.type == 7 || this.type == 8 || this.type == 11 || this.type > 13) {
            loadData(this.resourceNames[this.type]);
        }
    }

    /**
     * Switches type and reloads size and pixels. State, frame and position are kept, so frame must
     * also be valid for the new type's rows.
     */
    public void setType(int typeId) {
        this.type = typeId;
        reload();
    }

    // Returns the 4-bit value packed in pixels for the point at the screen centre, or 0 when it lies outside the sprite.
    public int getPixel() {
        // A board's (types 2-12) frames above 0 are the fall drawn by paint() from moveFrames.
        if (this.frame > 0 && this.type > 1 && this.type < 13) {
            return 0;
        }
        // Type 24 hit test against bossRects[frame]. The lens centre (lensRadius, lensRadius) must
        // lie right of drawX and within the rectangle's width, above the bottom edge drawY, and
        // below drawY minus the rectangle's height.
        if (this.type == 24 && this.drawX < GameConfig.lensRadius && this.drawX + this.bossRects[this.frame][2] > GameConfig.lensRadius && this.drawY > GameConfig.lensRadius && this.drawY - this.bossRects[this.frame][3] < GameConfig.lensRadius) {
            // The grid is half resolution with a fixed 114-entry stride. Example: drawX=10,
            // drawY=100, lensRadius=40 and frame 0 {0, 0, 73, 77} give column (30+0)/2 = 15, row
            // (-60+77+0)/2 = 8, and index 15 + 8*114 = 927.
            int index = ((GameConfig.lensRadius - this.drawX) + this.bossRects[this.frame][0]) / 2 + ((GameConfig.lensRadius - this.drawY) + this.bossRects[this.frame][3] + this.bossRects[this.frame][1]) / 2 * 114;
            // Odd indexes read the low nibble of pixels[index/2] and even ones the high nibble,
            // and the & 0xf also clears the byte's sign extension. Index 927 reads the low nibble
            // of byte 463.
            return (index % 2 == 0 ? this.pixels[index / 2] >>> 4 : this.pixels[index / 2]) & 0xf;
        }
        // Same bounds test for every other type, using frameRects[type][frame]. The centre is in
        // paint's coordinates, so the result matches what is on screen only when paint wrote drawX
        // and drawY last.
        if (this.type != 24 && this.drawX < GameConfig.lensRadius && this.drawX + this.frameRects[this.type][this.frame][2] > GameConfig.lensRadius && this.drawY > GameConfig.lensRadius && this.drawY - this.frameRects[this.type][this.frame][3] < GameConfig.lensRadius) {
            // Types 4 to 6, 9, 10, 12 and 13 have no loaded data and report 7 whenever the centre
            // lies inside the frame.
            if (this.type >= 4 && this.type != 7 && this.type != 8 && this.type != 11 && (this.type <= 13 || this.type == 24)) {
                return 7;
            }
            // The row stride is width/2. Example: type 0 (width 160) has a stride of 80, so column
            // c and row r map to index c + 80*r.
            int index = ((GameConfig.lensRadius - this.drawX) + this.frameRects[this.type][this.frame][0]) / 2 + ((GameConfig.lensRadius - this.drawY) + this.frameRects[this.type][this.frame][3] + this.frameRects[this.type][this.frame][1]) / 2 * (this.width / 2);
            return (index % 2 == 0 ? this.pixels[index / 2] >>> 4 : this.pixels[index / 2]) & 0xf;
        }
        return 0;
    }

    /**
     * Fills exactly pixels.length bytes from the named class-path resource. readFully throws
     * EOFException, caught here as an IOException, when the resource is shorter, and the error is
     * only printed, leaving the buffer partly filled.
     */
    public void loadData(String name) {
        // Loads into the existing pixels buffer, so reload() must size it first.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            is.readFully(this.pixels);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
