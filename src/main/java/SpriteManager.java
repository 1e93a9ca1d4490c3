/*
 * Manages the game's images and a deferred draw queue, plus small math and sorting helpers.
 * getImage loads /images/<name>.png into imageCache on first use; loadDatImage rebuilds a PNG from
 * a shared header index and a per-image .dat file; buildPages cuts a cached sheet into sub-images
 * kept in pagedImages. The add methods write one entry into the parallel arrays at slot entryIndex
 * and record that slot in entryOrder through pushEntry. drawEntry later renders one slot, shifted
 * by GameCanvas.offsetX and offsetY, through drawText or drawImageRegion. Every field is static
 * and shared by all callers.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
    /**
     * Shared generator behind randomInt.
     */
    public static Random random = new Random();
    // 缓存的 Image 总数
    public static final int imagePageSize = 120;
    /**
     * Each name becomes /images/<name>.png in loadImageByName. Its position in this array is the
     * cache index used by getImage, releaseImage and the image constants below.
     */
    public static final String[] imageNames = new String[] {
        "bg00", "bg02", "bg03", "bg05", "bg06",
        "bg08", "bg09", "bg10", "bg18", "bg19",
        "bg20", "boss0", "boss0_s", "boss1", "boss1_s",
        "boss2", "boss2_s", "boss3", "boss3_s", "bossui0",
        "bossui1", "bossui2", "bt", "buffer", "bullet",
        "buy_equip1", "buy_equip2", "buy_equip_back", "buy_equip_money", "choosecj00",
        "choosecj01", "choosecj02", "choosemode4", "ef1", "ef2",
        "ef3", "enemy1", "enemy1_s", "enemy34", "enemy34_s",
        "enemyg01", "enemyg01_s", "enemyg02", "enemyg02_s", "enemyg03",
        "enemyg03_s", "enemyg04", "enemyg04_s", "enemyg05", "enemyg05_s",
        "enemyg06", "enemyg06_s", "enemyg07", "enemyg07_s", "enemyg08",
        "enemyg08_s", "enemyg09", "enemyg09_s", "enemyg10", "enemyg10_s",
        "enemyg11", "enemyg11_s", "enemyg33", "enemyg33_s", "grade",
        "gt", "gun1", "gun2", "gun3", "gun4",
        "gun5", "gun6", "gun7", "gunname", "guntext",
        "interface", "item", "item_s", "kill", "lh",
        "lode", "mark", "menubg", "menuchar", "menuchar_bg",
        "menurim", "money", "monternet", "noterim", "npc0",
        "npc0_s", "npc1", "npc1_s", "npc2", "npc2_s",
        "num", "num0", "num1", "nummoney", "numprice",
        "openbg", "opendan", "opensui", "openword1", "openword2",
        "pause", "ph2", "point", "point1", "point2",
        "pointmove", "pos", "prop1", "prop1_s", "score",
        "sp", "time", "weaponstore", "ws", "wx",
        "choosemode1", "choosemode2", "choosemode3"
    };
    /**
     * Each constant is the position of its name in imageNames; for example, imageBuffer 23 is
     * "buffer". Inserting or reordering names shifts every later index, so both lists must change
     * together.
     */
    public static final byte imageBg00 = 0;
    public static final byte imageBg02 = 1;
    public static final byte imageBg03 = 2;
    public static final byte imageBg05 = 3;
    public static final byte imageBg06 = 4;
    public static final byte imageBg08 = 5;
    public static final byte imageBg09 = 6;
    public static final byte imageBg10 = 7;
    public static final byte imageBg18 = 8;
    public static final byte imageBg19 = 9;
    public static final byte imageBg20 = 10;
    public static final byte imageBoss0 = 11;
    public static final byte imageBoss0S = 12;
    public static final byte imageBoss1 = 13;
    public static final byte imageBoss1S = 14;
    public static final byte imageBoss2 = 15;
    public static final byte imageBoss2S = 16;
    public static final byte imageBoss3 = 17;
    public static final byte imageBoss3S = 18;
    public static final byte imageBossUi0 = 19;
    public static final byte imageBossUi1 = 20;
    public static final byte imageBossUi2 = 21;
    public static final byte imageBt = 22;
    public static final byte imageBuffer = 23;
    public static final byte imageBullet = 24;
    public static final byte imageBuyEquip1 = 25;
    public static final byte imageBuyEquip2 = 26;
    public static final byte imageBuyEquipBack = 27;
    public static final byte imageBuyEquipMoney = 28;
    public static final byte imageChooseCj00 = 29;
    public static final byte imageChooseCj01 = 30;
    public static final byte imageChooseCj02 = 31;
    public static final byte imageChooseMode4 = 32;
    public static final byte imageEf1 = 33;
    public static final byte imageEf2 = 34;
    public static final byte imageEf3 = 35;
    public static final byte imageEnemy1 = 36;
    public static final byte imageEnemy1S = 37;
    public static final byte imageEnemy34 = 38;
    public static final byte imageEnemy34S = 39;
    public static final byte imageEnemyG01 = 40;
    public static final byte imageEnemyG01S = 41;
    public static final byte imageEnemyG02 = 42;
    public static final byte imageEnemyG02S = 43;
    public static final byte imageEnemyG03 = 44;
    public static final byte imageEnemyG03S = 45;
    public static final byte imageEnemyG04 = 46;
    public static final byte imageEnemyG04S = 47;
    public static final byte imageEnemyG05 = 48;
    public static final byte imageEnemyG05S = 49;
    public static final byte imageEnemyG06 = 50;
    public static final byte imageEnemyG06S = 51;
    public static final byte imageEnemyG07 = 52;
    public static final byte imageEnemyG07S = 53;
    public static final byte imageEnemyG08 = 54;
    public static final byte imageEnemyG08S = 55;
    public static final byte imageEnemyG09 = 56;
    public static final byte imageEnemyG09S = 57;
    public static final byte imageEnemyG10 = 58;
    public static final byte imageEnemyG10S = 59;
    public static final byte imageEnemyG11 = 60;
    public static final byte imageEnemyG11S = 61;
    public static final byte imageEnemyG33 = 62;
    public static final byte imageEnemyG33S = 63;
    public static final byte imageGrade = 64;
    public static final byte imageGt = 65;
    public static final byte imageGun1 = 66;
    public static final byte imageGun2 = 67;
    public static final byte imageGun3 = 68;
    public static final byte imageGun4 = 69;
    public static final byte imageGun5 = 70;
    public static final byte imageGun6 = 71;
    public static final byte imageGun7 = 72;
    public static final byte imageGunName = 73;
    public static final byte imageGunText = 74;
    public static final byte imageInterface = 75;
    public static final byte imageItem = 76;
    public static final byte imageItemS = 77;
    public static final byte imageKill = 78;
    public static final byte imageLh = 79;
    public static final byte imageLode = 80;
    public static final byte imageMark = 81;
    public static final byte imageMenuBg = 82;
    public static final byte imageMenuChar = 83;
    public static final byte imageMenuCharBg = 84;
    public static final byte imageMenuRim = 85;
    public static final byte imageMoney = 86;
    public static final byte imageMonterNet = 87;
    public static final byte imageNoteRim = 88;
    public static final byte imageNpc0 = 89;
    public static final byte imageNpc0S = 90;
    public static final byte imageNpc1 = 91;
    public static final byte imageNpc1S = 92;
    public static final byte imageNpc2 = 93;
    public static final byte imageNpc2S = 94;
    public static final byte imageNum = 95;
    public static final byte imageNum0 = 96;
    public static final byte imageNum1 = 97;
    public static final byte imageNumMoney = 98;
    public static final byte imageNumPrice = 99;
    public static final byte imageOpenBg = 100;
    public static final byte imageOpenDan = 101;
    public static final byte imageOpenSui = 102;
    public static final byte imageOpenWord1 = 103;
    public static final byte imageOpenWord2 = 104;
    public static final byte imagePause = 105;
    public static final byte imagePh2 = 106;
    public static final byte imagePoint = 107;
    public static final byte imagePoint1 = 108;
    public static final byte imagePoint2 = 109;
    public static final byte imagePointMove = 110;
    public static final byte imagePos = 111;
    public static final byte imageProp1 = 112;
    public static final byte imageProp1S = 113;
    public static final byte imageScore = 114;
    public static final byte imageSp = 115;
    public static final byte imageTime = 116;
    public static final byte imageStor = 117;
    public static final byte imageWs = 118;
    public static final byte imageWx = 119;

    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 | 4). drawEntry treats this anchor as top-left for
     * rectangles, round rects and arcs, and treats any other anchor as bottom-left.
     */
    public static final int anchorTopLeft = 20;
    public static final int slotSize = 24;
    /**
     * Size of one record in /images/0.dat: five PNG chunk headers of 8 bytes each, a 4-byte length
     * followed by a 4-byte type.
     */
    public static final int headerSize = 40;
    /**
     * Equals Graphics.BOTTOM | Graphics.LEFT (32 | 4), the value drawSprites and drawNumber pass
     * as their anchor.
     */
    public static final int anchorBottomLeft = 36;
    public static final int sliceHeight = 17;
    public static final int gaugeMax = 33;
    public static final int pageGroupCount = 3;
    public static final byte flag1 = 1;
    public static final byte flag2 = 2;
    /**
     * OR-ed with anchorTopLeft in drawEntry; since 20 already has bit 4 set, anchorTopLeft | flag4
     * is still 20.
     */
    public static final byte flag4 = 4;
    public static final byte flag8 = 8;
    /**
     * Holds one slot per name in imageNames. A null slot means the image is not loaded or was
     * released, and getImage fills it on demand.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Holds two groups of slices built by buildPages. getPagedImage splits a flat index into a
     * group and a position using imagePageSize.
     */
    private static Image[][] pagedImages = new Image[2][];

    public static final byte stateIdle = 0;
    public static final byte stateRun = 1;
    public static final byte stateJump = 2;
    public static final byte stateFall = 3;
    public static final byte stateHurt = 4;
    public static final byte stateDie = 5;
    public static final byte stateAttack = 6;
    /**
     * Written at the start of every image that loadDatImage builds.
     */
    private static final byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};

    public static final int spritePageSize = 200;
    public static final byte modeZero = 0;
    public static final byte modeOne = 1;
    public static final byte modeTwo = 2;
    public static final byte modeThree = 3;
    public static final byte modeFour = 4;
    public static final byte modeFive = 5;

    /**
     * Capacity of the draw queue; every per-entry array below has this many slots.
     */
    public static final int maxEntries = 800;
    // 渲染队列
    static int entryIndex = 0;      // 环形缓冲索引
    /**
     * Holds the slots in the order they were pushed. entryCount is the number of valid leading
     * elements, so it must stay below maxEntries before each push.
     */
    public static int[] entryOrder = new int[maxEntries];
    public static short entryCount = 0;      // 当前有效实体数
    /**
     * The arrays from here down are parallel: one draw entry lives at the same index in each. An
     * add method writes only the fields its kind uses, so the other fields keep whatever the
     * slot's previous entry left there.
     */
    static short[] srcX = new short[maxEntries];
    static short[] srcY = new short[maxEntries];
    static short[] srcWidth = new short[maxEntries];
    static short[] srcHeight = new short[maxEntries];
    static short[] posX = new short[maxEntries];
    static short[] posY = new short[maxEntries];
    static short[] sizeW = new short[maxEntries];
    static short[] sizeH = new short[maxEntries];
    static short[] arcW = new short[maxEntries];
    static short[] arcH = new short[maxEntries];
    static short[] entryLayer = new short[maxEntries];
    static short[] imageId = new short[maxEntries];
    static int[] anchor = new int[maxEntries];
    static byte[] transform = new byte[maxEntries];
    static boolean[] filled = new boolean[maxEntries];
    static int[] color = new int[maxEntries];
    static String[] text = new String[maxEntries];
    static byte[] entryType = new byte[maxEntries];  // 实体类型: 0=drawRoundRect 1=drawRect 2=drawArc 3=drawLine 4=text 5=image
    // 预计算正弦表 [0°..90°]

    private static final int[] sineTable = new int[] {
        0, 1143, 2287, 3429, 4571, 5711,
        6850, 7986, 9120, 10252, 11380, 12504,
        13625, 14742, 15854, 16961, 18064, 19160,
        20251, 21336, 22414, 23486, 24550, 25606,
        26655, 27696, 28729, 29752, 30767, 31772,
        32767, 33753, 34728, 35693, 36647, 37589,
        38521, 39440, 40347, 41243, 42125, 42995,
        43852, 44695, 45525, 46340, 47142, 47929,
        48702, 49460, 50203, 50931, 51643, 52339,
        53019, 53683, 54331, 54963, 55577, 56175,
        56755, 57319, 57864, 58393, 58903, 59395,
        59870, 60326, 60763, 61183, 61583, 61965,
        62328, 62672, 62997, 63302, 63589, 63856,
        64103, 64331, 64540, 64729, 64898, 65047,
        65176, 65286, 65376, 65446, 65496, 65526,
        65536
    };

    /**
     * Puts a caller-made image into the imageBuffer slot, so getImage(imageBuffer) returns it
     * instead of loading buffer.png. releaseImage, releaseAllImages and resetCaches drop it like
     * any other cached image.
     */
    public static void setBufferImage(Image bg) {
        imageCache[imageBuffer] = bg;
    }
    /**
     * Returns the cached image, loading it by name on first use. If the load fails, the slot stays
     * null and null is returned, so the next call tries the file again.
     */
    public static Image getImage(int imageIndex) {
        Image instance = imageCache[imageIndex];
        if (instance == null) {
            imageCache[imageIndex] = loadImageByName(imageNames[imageIndex]);
            instance = imageCache[imageIndex];
        }
        return instance;
    }
    /**
     * Maps a flat index to pagedImages[index / 120][index % 120]; for example, 125 gives group 1,
     * position 5. buildPages must have built that group first.
     */
    public static Image getPagedImage(int index) {
        int group = index / imagePageSize;
        int pos = index % imagePageSize;
        return pagedImages[group][pos];
    }
    /**
     * Rebuilds a PNG in memory. It writes the 8-byte signature, then for each of the five chunks
     * its 8-byte header from the index file, followed by that chunk's bytes taken in sequence from
     * /images/<imgNum + 1>.dat. For imgNum 0 the data comes from 1.dat and the headers from the
     * first 40 bytes of 0.dat.
     */
    public static Image loadDatImage(int imgNum) {
        // Data files are numbered from 1 because 0.dat is the header index.
        byte[] SmallPng = readResourceBytes(new StringBuffer().append("/images/").append(Integer.toString(imgNum + 1)).append(".dat").toString());
        DataInputStream indexIn = new DataInputStream("".getClass().getResourceAsStream("/images/0.dat"));
        byte[] index = new byte[headerSize];
        try {
            // Jumps to this image's record; for example, imgNum 2 skips 80 bytes.
            indexIn.skip(imgNum * headerSize);
            for (int i = 0; i < headerSize; i++) {
                index[i] = indexIn.readByte();
            }
            indexIn.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        // 用 PNG 签名、索引中的 5 个块头和 .dat 中的块数据拼出完整 PNG
        byte[] bigPng = new byte[SmallPng.length + headerSize + 8];
        // bigPng is sized as 8 signature bytes plus 40 header bytes plus the full .dat length,
        // matching what the loop below writes.
        int i;
        for (i = 0; i < pngSignature.length; i++) {
            bigPng[i] = pngSignature[i];
        }
        // k is the write position in bigPng, starting just past the signature. dataPos is the read
        // position in the .dat bytes.
        int k = 8;
        int dataPos = 0;
        for (i = 0; i < 5; i++) {
            // Copies chunk i's 8-byte header, length then type, straight from the index record.
            for (int m = 0; m < 8; m++) {
                bigPng[m + k] = index[m + i * 8];
            }
            k += 8;
            // temp[0] is the chunk's big-endian length plus 4 for its CRC, and temp[1] is its
            // type. An IHDR length of 13 gives 17 bytes to copy.
            int[] temp = new int[] { readUnsigned(index, i * 8, 4) + 4, readUnsigned(index, i * 8 + 4, 4) };
            // 1229278788 为 "IEND" 块类型
            if (temp[0] != 4 || temp[1] == 1229278788) {
                // A chunk with data, or IEND, takes length + 4 bytes from the .dat stream. IEND
                // has length 0, so only its 4 CRC bytes are copied. Any other zero-length chunk
                // takes nothing from the .dat file.
                for (int j = 0; j < temp[0]; j++) {
                    bigPng[j + k] = SmallPng[j + dataPos];
                }
                dataPos += temp[0];
                k += temp[0];
            }
        }
        // Image.createImage decodes the assembled bytes and throws IllegalArgumentException if
        // they do not form a valid image.
        return Image.createImage(bigPng, 0, bigPng.length);
    }
    /**
     * Reads len bytes at pos as a big-endian value; the bytes 0, 0, 0, 13 give 13. With len 4, a
     * first byte of 0x80 or more yields a negative int.
     */
    public static int readUnsigned(byte[] buf, int pos, int len) {
        int r = 0;
        for (int i = len - 1; i >= 0; i--) {
            r |= (buf[pos + i] & 0xFF) << (8 * (len - 1 - i));
        }
        return r;
    }
    /**
     * Reads a whole resource into a byte array in 2048-byte chunks. It returns null when an
     * IOException occurs.
     */
    public static byte[] readResourceBytes(String name) {
        byte[] rc = null;
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(name));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int ch;
            // read returns -1 at end of stream, which ends the loop.
            while ((ch = in.read(b)) > 0) {
                bos.write(b, 0, ch);
            }
            rc = bos.toByteArray();
            bos.flush();
            bos.close();
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return rc;
    }
    /**
     * Returns null when the PNG cannot be created, after printing the name, so callers such as
     * getImage see null rather than an exception.
     */
    public static Image loadImageByName(String imgName) {
        try {
            return Image.createImage(new StringBuffer().append("/images/").append(imgName).append(".png").toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("imgName:").append(imgName).toString());
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Only clears the cache slot; the next getImage for this index loads the file again.
     */
    public static void releaseImage(int imageIndex) {
        imageCache[imageIndex] = null;
    }
    /**
     * Fills the whole GameCanvas screen area with one color.
     */
    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }
    /**
     * Cuts image imgNum into one sub-image per slice row, read as x, y, width, height, with no
     * transform. The slices are stored as group index of pagedImages, and then the source sheet is
     * dropped from imageCache. Slice values are bytes, so each coordinate lies in -128..127.
     */
    public static void buildPages(int imgNum, byte[][] slice, int index) {
        pagedImages[index] = new Image[slice.length];
        int i = 0;
        while (i < slice.length) {
            pagedImages[index][i] = Image.createImage(getImage(imgNum), slice[i][0], slice[i][1], slice[i][2], slice[i][3], 0);
            i++;
        }
        releaseImage(imgNum);
    }

    /**
     * Replaces both caches with empty arrays, dropping every loaded image and page group, then
     * asks the VM to collect garbage.
     */
    public static void resetCaches() {
        imageCache = null;
        pagedImages = null;
        imageCache = new Image[imageNames.length];
        pagedImages = new Image[2][];
        System.gc();
    }
    /**
     * Releases every cache slot whose index is not listed in keep. An empty keep releases all
     * slots, the same as releaseAllImages.
     */
    public static void releaseImagesExcept(int[] keep) {
        for (int imageIndex = 0; imageIndex < imageCache.length; imageIndex++) {
            boolean hasReleasee = true;

            for (int i = 0; i < keep.length; i++) {
                if (keep[i] == imageIndex) {
                    hasReleasee = false;
                    break;
                }
            }
            if (hasReleasee) {
                releaseImage(imageIndex);
            }

        }
    }
    public static void releaseAllImages() {
        for (int i = 0; i < imageCache.length; i++) {
            releaseImage(i);
        }
    }
    /**
     * Applies the same rule as releaseImagesExcept to the page groups of pagedImages.
     */
    public static void releasePagesExcept(int[] keep) {
        for (int pageIndex = 0; pageIndex < pagedImages.length; pageIndex++) {
            boolean hasReleasee = true;
            for (int i = 0; i < keep.length; i++) {
                if (keep[i] == pageIndex) {
                    hasReleasee = false;
                    break;
                }
            }
            if (hasReleasee) {
                pagedImages[pageIndex] = null;
            }

        }
    }
    /**
     * Queues one text entry. The color parameter shadows the static array, which is why the store
     * names SpriteManager.color. drawEntry type 4 draws the entry and then clears its text slot.
     */
    public static void addTextEntry(byte entryTypeIndex, String str, int x, int y, int mode, int color, int layer) {
        text[entryIndex] = str;     // 文本
        entryType[entryIndex] = entryTypeIndex;   // 实体类型
        posX[entryIndex] = (short) x;
        posY[entryIndex] = (short) y;
        anchor[entryIndex] = mode;
        SpriteManager.color[entryIndex] = color;

        entryLayer[entryIndex] = (short) layer;
        pushEntry();
    }
    /**
     * Queues a round rect (type 0) or arc (type 2) entry. drawEntry reads the arc fields as arc
     * width and height for round rects, and as start angle and arc angle for arcs.
     */
    public static void addFilledShape(byte typeId, int posX, int posY, int sizeW, int sizeH, int arcW, int arcH, boolean filled, int anchor, int color, int layer) {
        if (!isVisible(posX, posY, sizeW, sizeH, anchor)) {
            return;
        }

        // The parameters share the field names, so every store is qualified with SpriteManager.
        SpriteManager.entryType[entryIndex] = typeId;
        SpriteManager.posX[entryIndex] = (short) posX;
        SpriteManager.posY[entryIndex] = (short) posY;
        SpriteManager.sizeW[entryIndex] = (short) sizeW;
        SpriteManager.sizeH[entryIndex] = (short) sizeH;
        SpriteManager.arcW[entryIndex] = (short) arcW;
        SpriteManager.arcH[entryIndex] = (short) arcH;
        SpriteManager.filled[entryIndex] = filled;
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.color[entryIndex] = color;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        pushEntry();
    }
    /**
     * Writes no filled or arc fields. This suits type 3 lines, for which drawEntry reads only
     * position, size and color, with sizeW and sizeH holding the line's end point.
     */
    public static void addShape(byte typeId, int posX, int posY, int sizeW, int sizeH, int anchor, int color, int layer) {
        if (!isVisible(posX, posY, sizeW, sizeH, anchor)) {
            return;
        }

        SpriteManager.entryType[entryIndex] = typeId;
        SpriteManager.posX[entryIndex] = (short) posX;
        SpriteManager.posY[entryIndex] = (short) posY;
        SpriteManager.sizeW[entryIndex] = (short) sizeW;
        SpriteManager.sizeH[entryIndex] = (short) sizeH;
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.color[entryIndex] = color;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        pushEntry();
    }
    /**
     * Queues a rectangle entry (drawEntry type 1), which needs the filled flag but no arc values.
     */
    public static void addBoxShape(byte typeId, int posX, int posY, int sizeW, int sizeH, boolean filled, int anchor, int color, int layer) {
        if (!isVisible(posX, posY, sizeW, sizeH, anchor)) {
            return;
        }

        SpriteManager.entryType[entryIndex] = typeId;
        SpriteManager.posX[entryIndex] = (short) posX;
        SpriteManager.posY[entryIndex] = (short) posY;
        SpriteManager.sizeW[entryIndex] = (short) sizeW;
        SpriteManager.sizeH[entryIndex] = (short) sizeH;
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.color[entryIndex] = color;
        SpriteManager.filled[entryIndex] = filled;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        pushEntry();
    }
    /**
     * Queues a whole image by cache index. A negative id maps to -1 - id, so -1 is image 0 and -25
     * is image 24. getImage loads the image here if needed, to read its size.
     */
    public static void addImageById(int imageNumber, int xPos, int yPos, int mode, byte mod, int layer) {
        // 负值 ID 对应图片 -1 - imageNumber
        if (!isVisible(xPos, yPos, getImage((imageNumber >= 0) ? imageNumber : (-1 - imageNumber)).getWidth(), getImage((imageNumber >= 0) ? imageNumber : (-1 - imageNumber)).getHeight(), mode)) {
            return;
        }

        SpriteManager.imageId[entryIndex] = (short) ((imageNumber >= 0) ? imageNumber : (-1 - imageNumber));
        SpriteManager.posX[entryIndex] = (short) xPos;
        SpriteManager.posY[entryIndex] = (short) yPos;
        // The source region is the whole image, starting at 0, 0.
        SpriteManager.srcX[entryIndex] = 0;
        SpriteManager.srcY[entryIndex] = 0;
        SpriteManager.srcWidth[entryIndex] = (short) getImage((imageNumber >= 0) ? imageNumber : (-1 - imageNumber)).getWidth();
        SpriteManager.srcHeight[entryIndex] = (short) getImage((imageNumber >= 0) ? imageNumber : (-1 - imageNumber)).getHeight();
        SpriteManager.anchor[entryIndex] = mode;
        SpriteManager.transform[entryIndex] = mod;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        SpriteManager.entryType[entryIndex] = 5;
        pushEntry();
    }
    /**
     * Queues the region (regionX, regionY, regionW, regionH) of image index, drawn at posX, posY.
     * The id is stored as given, so ids at or above imageNames.length reach the paged slices in
     * drawImageRegion.
     */
    public static void addImageRegion(int index, int posX, int posY, int regionX, int regionY, int regionW, int regionH, int anchor, byte mod, int layer) {
        if (!isVisible(posX, posY, regionW, regionH, anchor)) {
            return;
        }

        imageId[entryIndex] = (short) index;
        SpriteManager.posX[entryIndex] = (short) posX;
        SpriteManager.posY[entryIndex] = (short) posY;
        SpriteManager.srcX[entryIndex] = (short) regionX;
        SpriteManager.srcY[entryIndex] = (short) regionY;
        SpriteManager.srcWidth[entryIndex] = (short) regionW;
        SpriteManager.srcHeight[entryIndex] = (short) regionH;
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.transform[entryIndex] = mod;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        SpriteManager.entryType[entryIndex] = 5;
        pushEntry();
    }
    /**
     * Works like addImageRegion with the region given as rect[0..3]. Byte values cap each field at
     * 127, and rect needs at least four elements.
     */
    public static void addImageBytes(int imageNumber, int xPos, int yPos, byte[] rect, int anchor, byte mod, int layer) {
        if (!isVisible(xPos, yPos, rect[2], rect[3], anchor)) {
            return;
        }

        SpriteManager.imageId[entryIndex] = (short) imageNumber;
        SpriteManager.posX[entryIndex] = (short) xPos;
        SpriteManager.posY[entryIndex] = (short) yPos;
        SpriteManager.srcX[entryIndex] = rect[0];
        SpriteManager.srcY[entryIndex] = rect[1];
        SpriteManager.srcWidth[entryIndex] = rect[2];
        SpriteManager.srcHeight[entryIndex] = rect[3];
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.transform[entryIndex] = mod;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        SpriteManager.entryType[entryIndex] = 5;
        pushEntry();
    }
    /**
     * Works like addImageBytes with a short region array.
     */
    public static void addImageShorts(int imageNumber, int xPos, int yPos, short[] rect, int anchor, byte mod, int layer) {
        if (!isVisible(xPos, yPos, rect[2], rect[3], anchor)) {
            return;
        }

        SpriteManager.imageId[entryIndex] = (short) imageNumber;
        SpriteManager.posX[entryIndex] = (short) xPos;
        SpriteManager.posY[entryIndex] = (short) yPos;
        SpriteManager.srcX[entryIndex] = rect[0];
        SpriteManager.srcY[entryIndex] = rect[1];
        SpriteManager.srcWidth[entryIndex] = rect[2];
        SpriteManager.srcHeight[entryIndex] = rect[3];
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.transform[entryIndex] = mod;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        SpriteManager.entryType[entryIndex] = 5;
        pushEntry();
    }
    /**
     * Works like addImageBytes with an int region array; each value is narrowed to short.
     */
    public static void addImageInts(int imageNumber, int xPos, int yPos, int[] rect, int anchor, byte mod, int layer) {
        if (!isVisible(xPos, yPos, rect[2], rect[3], anchor)) {
            return;
        }

        SpriteManager.imageId[entryIndex] = (short) imageNumber;
        SpriteManager.posX[entryIndex] = (short) xPos;
        SpriteManager.posY[entryIndex] = (short) yPos;
        SpriteManager.srcX[entryIndex] = (short) rect[0];
        SpriteManager.srcY[entryIndex] = (short) rect[1];
        SpriteManager.srcWidth[entryIndex] = (short) rect[2];
        SpriteManager.srcHeight[entryIndex] = (short) rect[3];
        SpriteManager.anchor[entryIndex] = anchor;
        SpriteManager.transform[entryIndex] = mod;

        SpriteManager.entryLayer[entryIndex] = (short) layer;
        SpriteManager.entryType[entryIndex] = 5;
        pushEntry();
    }
    /**
     * Uses three consecutive queue slots: two border copies in borderColor at (x+1, y) and (x+1,
     * y+1), then the text itself in color at (x, y). The text is pushed last, so it follows both
     * copies in entryOrder.
     */
    public static void addTextPair(byte typeId, String str, int x, int y, int mode, int borderColor, int color, int layer) {
        text[entryIndex] = str;     // 文本
        entryType[entryIndex] = typeId;   // 实体类型
        posX[entryIndex] = (short) (x + 1); // +1 描边
        posY[entryIndex] = (short) y;
        anchor[entryIndex] = mode;
        SpriteManager.color[entryIndex] = borderColor;

        entryLayer[entryIndex] = (short) layer;
        pushEntry();
        // 下描边
        text[entryIndex] = str;     // 文本
        entryType[entryIndex] = typeId;   // 实体类型
        posX[entryIndex] = (short) (x + 1); // +1 描边
        posY[entryIndex] = (short) (y + 1);
        anchor[entryIndex] = mode;
        SpriteManager.color[entryIndex] = borderColor;

        entryLayer[entryIndex] = (short) layer;
        pushEntry();
        // 实心字
        text[entryIndex] = str;     // 文本
        entryType[entryIndex] = typeId;   // 实体类型
        posX[entryIndex] = (short) x;
        posY[entryIndex] = (short) y;
        anchor[entryIndex] = mode;
        SpriteManager.color[entryIndex] = color;

        entryLayer[entryIndex] = (short) layer;
        pushEntry();
    }
    /**
     * Draws a region of a cached or paged image. mod maps to a MIDP Sprite transform: 1 is mirror,
     * 2 is mirror plus 180 degrees, 3 and 5 rotate 180, 4 rotates 90, 6 rotates 270, and any other
     * value means none.
     */
    public static void drawImageRegion(Graphics g, int imageNumber, int xPos, int yPos, int xSrc, int ySrc, int mWidth, int mHeight, int mAnchor, int mod) {
        // Image ids past the named images address the paged slices; lower ids address imageCache,
        // which is loaded on first use.
        Image temp = (imageNumber >= imageNames.length) ? getPagedImage(imageNumber) : getImage(imageNumber);

        if (!isVisible(xPos, yPos, mWidth, mHeight, mAnchor)) {
            return;
        }

        int Transform = 0;
        switch (mod) {
            case 1:
                Transform = 2;
                break;
            case 2:
                Transform = 1;
                break;
            case 3:
                Transform = 3;
                break;
            case 4:
                Transform = 5;
                break;
            case 5:
                Transform = 3;
                break;
            case 6:
                Transform = 6;
                break;
        }

        // 非法 region 参数
        if ((mWidth <= 0) || (mHeight <= 0) ||
            (xSrc < 0) || (ySrc < 0)) {
            // An empty region or a negative source offset draws nothing.
            return;
        }

        // 裁切超出图片范围的 region
        if (xSrc + mWidth > temp.getWidth()) {
            // Clamps the region to the image edge; an image 50 wide with xSrc 40 and mWidth 20
            // draws 10 columns.
            mWidth = temp.getWidth() - xSrc;
        }
        if (ySrc + mHeight > temp.getHeight()) {
            mHeight = temp.getHeight() - ySrc;
        }

        // Clamping happens first because drawRegion throws IllegalArgumentException when the
        // region extends past the image.
        g.drawRegion(temp, xSrc, ySrc, mWidth, mHeight, Transform, xPos, yPos, mAnchor);
    }
    /**
     * Applies the same checks, transform mapping and clamping as drawImageRegion, but to an image
     * the caller already holds.
     */
    public static void drawImageRegionTo(Graphics g, Image temp, int xPos, int yPos, int xSrc, int ySrc, int mWidth, int mHeight, int mAnchor, int mod) {

        if (!isVisible(xPos, yPos, mWidth, mHeight, mAnchor)) {
            return;
        }

        int Transform = 0;
        switch (mod) {
            case 1:
                Transform = 2;
                break;
            case 2:
                Transform = 1;
                break;
            case 3:
                Transform = 3;
                break;
            case 4:
                Transform = 5;
                break;
            case 5:
                Transform = 3;
                break;
            case 6:
                Transform = 6;
                break;
        }

        // 非法 region 参数
        if ((mWidth <= 0) || (mHeight <= 0) ||
            (xSrc < 0) || (ySrc < 0)) {
            return;
        }

        // 裁切超出图片范围的 region
        if (xSrc + mWidth > temp.getWidth()) {
            mWidth = temp.getWidth() - xSrc;
        }
        if (ySrc + mHeight > temp.getHeight()) {
            mHeight = temp.getHeight() - ySrc;
        }

        g.drawRegion(temp, xSrc, ySrc, mWidth, mHeight, Transform, xPos, yPos, mAnchor);
    }

    /**
     * Draws a sprite made of 5-byte parts: rect index, x offset, y offset, mirrored x offset, mod.
     * Each part's region comes from pageRects[rect index], read unsigned, and is drawn bottom-left
     * (anchor 36) from sheet sheetIndex of imageCache.
     */
    public static void drawSprites(Graphics graphics, byte sheetIndex, int baseX, int baseY, boolean flip, short[][] pageRects, byte[] spriteData) {
        // i steps one part at a time, so the length of spriteData should be a multiple of 5.
        for (int i = 0; i < spriteData.length; i = i + 5) {
            // When flip is set, the x offset comes from byte 3 instead of byte 1, and mod ^ 1
            // swaps 0 with 1 and 2 with 3. A plain part therefore becomes mirrored, and a mirrored
            // part becomes plain.
            drawImageRegionTo(graphics, getImage(sheetIndex), baseX + spriteData[i + (flip ? 3 : 1)], baseY + spriteData[i + 2], unsignedByte(pageRects[unsignedByte(spriteData[i])][0]), unsignedByte(pageRects[unsignedByte(spriteData[i])][1]), unsignedByte(pageRects[unsignedByte(spriteData[i])][2]), unsignedByte(pageRects[unsignedByte(spriteData[i])][3]), 36, flip ? (spriteData[i + 4] ^ 1) : spriteData[i + 4]);
        }
    }
    /**
     * Reads a value stored as a signed byte as 0..255: -56 becomes 200, while 100 stays 100.
     */
    public static int unsignedByte(short in) {
        return (in >= 0) ? in : (in + 256);
    }
    public static Image getSpriteFrame(int pageIndex, int frameIndex) {
        int GroupIndex = pageIndex / spritePageSize;   // 页面组索引
        frameIndex = pageIndex % spritePageSize;

        return pagedImages[GroupIndex][frameIndex];
    }

    public static final boolean isVisible(int x, int y, int sizeW, int sizeH, int anchor) {
        return true;
    }
    /**
     * The y values are bottom edges, so each height is subtracted to get the top. Edges are
     * inclusive, so rectangles that only touch count as overlapping; a at x 0 width 5 and b at x 5
     * share column 5.
     */
    public static boolean rectsOverlap(int aX, int aY, int aWidth, int aHeight, int bX, int bY, int bWidth, int bHeight) {
        aY -= aHeight;
        bY -= bHeight;
        return (aX <= bX + bWidth && bX <= aX + aWidth && aY <= bY + bHeight && bY <= aY + aHeight);
    }
    /**
     * Edges are excluded, so a point on the border, such as x == rX, counts as outside.
     */
    public static boolean pointInRect(int x, int y, int rX, int rY, int rWidth, int rHeight) {
        return ((x > rX && x < rX + rWidth) && (y > rY && y < rY + rHeight));
    }

    /**
     * Always uses GameCanvas.fontSmall and leaves that font and color set on graphics.
     */
    public static void drawText(Graphics graphics, String sRc, int x, int y, int anchor, int color) {
        graphics.setFont(GameCanvas.fontSmall);
        graphics.setColor(color);
        graphics.drawString(sRc, x, y, anchor);
    }
    /**
     * Records the slot just written and advances the ring index, wrapping from 799 to 0. After 800
     * pushes, new entries reuse the oldest slots.
     */
    private static void pushEntry() {
        entryOrder[entryCount++] = entryIndex;
        if (++entryIndex == maxEntries) entryIndex = 0;
    }
    /**
     * Draws queue slot index, with its stored position shifted by GameCanvas.offsetX and offsetY.
     */
    public static void drawEntry(Graphics graphics, int index) {
        int nX = posX[index] - GameCanvas.offsetX;
        int nY = posY[index] - GameCanvas.offsetY;
        switch (entryType[index]) {
            case 0: { // drawRoundRect
                graphics.setClip(0, 0, 208, 208);
                // A top-left anchor uses nY as the top. Any other anchor treats nY as the bottom,
                // so nY 100 with height 20 draws from y 80.
                int nYRound = (anchor[index] == (anchorTopLeft | flag4)) ? nY : nY - sizeH[index];
                graphics.setColor(color[index]);
                if (filled[index]) {
                    graphics.fillRoundRect(nX, nYRound, sizeW[index], sizeH[index], arcW[index], arcH[index]);
                } else {
                    graphics.drawRoundRect(nX, nYRound, sizeW[index], sizeH[index], arcW[index], arcH[index]);
                }
                break;
            }
            case 1: { // drawRect
                // Rectangles clip to the canvas size while round rects and arcs clip to 208x208; every
                // clip set here stays in effect for later draws.
                graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                int nYRectangle = (anchor[index] == (anchorTopLeft | flag4)) ? nY : nY - sizeH[index];
                graphics.setColor(color[index]);
                if (filled[index]) {
                    graphics.fillRect(nX, nYRectangle, sizeW[index], sizeH[index]);
                } else {
                    graphics.drawRect(nX, nYRectangle, sizeW[index], sizeH[index]);
                }
                break;
            }
            case 2: { // drawArc
                graphics.setClip(0, 0, 208, 208);
                // This case compares with anchorTopLeft alone, which has the same value, 20, as
                // the test in cases 0 and 1.
                int nYArc = (anchor[index] == anchorTopLeft) ? nY : nY - sizeH[index];
                graphics.setColor(color[index]);
                if (filled[index]) {
                    graphics.fillArc(nX, nYArc, sizeW[index], sizeH[index], arcW[index], arcH[index]);
                } else {
                    graphics.drawArc(nX, nYArc, sizeW[index], sizeH[index], arcW[index], arcH[index]);
                }
                break;
            }
            case 3: { // drawLine
                graphics.setColor(color[index]);
                // sizeW and sizeH hold the end point here, shifted by the same offsets as the
                // start point.
                graphics.drawLine(posX[index] - GameCanvas.offsetX, posY[index] - GameCanvas.offsetY, sizeW[index] - GameCanvas.offsetX, sizeH[index] - GameCanvas.offsetY);
                break;
            }
            case 4: { // drawText
                drawText(graphics, text[index], nX, nY, anchor[index], color[index]);
                // Drops the string after drawing, so a slot's text is drawn once unless it is
                // queued again.
                text[index] = null;
                break;
            }
            case 5: { // drawImage / drawImageRegion
                // Goes through drawImageRegion, so paged ids and region clamping apply to queued
                // images too.
                drawImageRegion(graphics, imageId[index], nX, nY, srcX[index], srcY[index], srcWidth[index], srcHeight[index], anchor[index], transform[index]);
                break;
            }
        }
    }

    /**
     * Scales by nearest neighbour in two passes: columns into a width x source-height image, then
     * rows into width x height. The step values are 16.16 fixed point and sample at each
     * destination pixel's centre.
     */
    public static Image scaleImage(Image src, int width, int height) {
        int sew = src.getWidth();
        int seh = src.getHeight();
        Image img_dis = Image.createImage(width, seh);
        Graphics g2 = img_dis.getGraphics();
        // For source width 100 and target width 50, dx is 2 << 16 and tx starts at 1 << 16.
        // Destination columns 0, 1 and 2 therefore show source columns 1, 3 and 5.
        int dx = (sew << 16) / width;
        int tx = dx / 2;
        for (int x = 0; x < width; x++) {
            // 逐列裁剪绘制，实现水平缩放
            g2.setClip(x, 0, 1, seh);
            // Drawing the whole image shifted left by the source column, clipped to one column,
            // copies just that source column to x.
            g2.drawImage(src, x - (tx >> 16), 0, 0x04 | 0x10);
            tx += dx;

        }
        // The column-scaled image becomes the source for the row pass.
        Image img_old = img_dis;
        img_dis = Image.createImage(width, height);
        g2 = img_dis.getGraphics();
        int dy = (seh << 16) / height;
        int ty = dy / 2;
        for (int y = 0; y < height; y++) {
            g2.setClip(0, y, width, 1);
            g2.drawImage(img_old, 0, y - (ty >> 16), 0x04 | 0x10);
            ty += dy;
        }
        return img_dis;
    }

    /**
     * Sorts rows ascending by their first element when called as sortRows(0, true, m). Each step
     * compares a row with the next one, swaps them when the first is larger, and bubbles the moved
     * row back down before moving on. Equal keys are never swapped, so their order is kept.
     * Recursion depth grows with the number of rows.
     */
    public static void sortRows(int index, boolean isAddFlag, int[][] iMatrix) {
        int idx;
        if (isAddFlag) {
            idx = index + 1;
            if (idx < iMatrix.length) {
                if (iMatrix[index][0] > iMatrix[idx][0]) {
                    // swapInts exchanges contents, so the row arrays stay at their positions;
                    // every row should have the same length.
                    swapInts(iMatrix[index], iMatrix[idx]);
                    sortRows(index, false, iMatrix);
                }
                sortRows(idx, true, iMatrix);
            }
        } else {
            idx = index - 1;
            if (idx >= 0) {
                if (iMatrix[index][0] < iMatrix[idx][0]) {
                    swapInts(iMatrix[index], iMatrix[idx]);
                    sortRows(idx, false, iMatrix);
                }
            }
        }
    }
    /**
     * Uses the same scheme as sortRows on plain ints: [3, 1, 2] swaps 3 and 1, then 3 and 2,
     * giving [1, 2, 3].
     */
    public static void sortInts(int index, boolean isAddFlag, int[] iArray) {
        int temp;
        int idx;
        if (isAddFlag) {
            idx = index + 1;
            if (idx < iArray.length) {
                if (iArray[index] > iArray[idx]) {
                    temp = iArray[index];
                    iArray[index] = iArray[idx];
                    iArray[idx] = temp;
                    sortInts(index, false, iArray);
                }
                sortInts(idx, true, iArray);
            }
        } else {
            idx = index - 1;
            if (idx >= 0) {
                if (iArray[index] < iArray[idx]) {
                    temp = iArray[index];
                    iArray[index] = iArray[idx];
                    iArray[idx] = temp;
                    sortInts(idx, false, iArray);
                }
            }
        }
    }
    /**
     * Copies source into obj, so source must be at least as long as obj.
     */
    public static void copyBytes(byte[] obj, byte[] source) {
        for (int i = 0; i < obj.length; i++) {
            obj[i] = source[i];
        }
    }
    /**
     * Swaps element by element up to the length of int_Array1, so int_Array2 must be at least as
     * long.
     */
    public static void swapInts(int[] int_Array1, int[] int_Array2) {
        for (int i = 0; i < int_Array1.length; i++) {
            int temp = int_Array2[i];
            int_Array2[i] = int_Array1[i];
            int_Array1[i] = temp;
        }
    }
    /**
     * Returns sine scaled so that 65536 is 1.0, using the 0..90 table mirrored into the other
     * quadrants. 150 reads entry 30 (32767, about one half), and 330 gives -32767.
     */
    public static int sinDeg(int degrees) {
        // Adding 3600 keeps the remainder non-negative for angles down to -3600; -30 becomes 330.
        degrees = (degrees + 3600) % 360;
        if (degrees <= 90) {
            return sineTable[degrees];
        }
        if (degrees <= 180) {
            return sineTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[360 - degrees];
    }
    /**
     * Draws digits right to left, starting at x = rightX and moving left by each digit's width (or
     * numberWidth) plus spacing. repeat sets the minimum number of digits, so 7 with repeat 3
     * draws 007. Negative values are drawn as 0.
     */
    public static void drawNumber(int iImage, int value, int rightX, int y, byte[][] digitRects, int spacing, int numberWidth, int repeat, int layer) {
        value = (value < 0) ? 0 : value;


        // Each call draws the lowest digit at rightX with a bottom-left anchor, then recurses on
        // value / 10.
        addImageBytes(iImage, rightX, y, digitRects[value % 10], 36, (byte) 0, layer);
        // repeat is decremented before the test, so with repeat 1 or 0 the digits stop once none
        // remain; value 0 with repeat 1 draws a single 0.
        if (--repeat > 0 || value / 10 > 0) {
            // When numberWidth is 0, the next x moves left by the width of the next digit's rect
            // (value / 10 % 10), plus spacing; for 47 that is the width of digit 4's rect.
            drawNumber(iImage, value / 10, rightX - ((numberWidth == 0) ? digitRects[value / 10 % 10][2] : numberWidth) - spacing, y, digitRects, spacing, numberWidth, repeat, layer);

        }
    }
    /**
     * Newton's method on num * 10000, starting from num * 10000 itself, then divided by 100,
     * giving the integer square root, so sqrtScaled(2) is 1 and sqrtScaled(20000) is 141. num
     * above about 214748 overflows the multiply.
     */
    public static final int sqrtScaled(int num) {
        if (num > 0) {
            int n1 = num * 10000;
            int n2 = n1;
            int n3;
            do {
                n3 = n2;
                n2 = (n1 / n2 + n2) >> 1;
            } while (n2 < n3);
            return n3 / 100;
        }
        return 0;
    }
    /**
     * Returns a value in 0..max inclusive; randomInt(5) yields one of 0 through 5.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }
}
