/*
 * Loads and caches MIDP images by index, either from PNG resources or rebuilt from split segment
 * files, cuts sub-images into two group slots, and queues draw commands in parallel arrays for
 * later painting. Each add method fills one slot at writeIndex, then calls pushOrder to log that
 * slot in orderLog; drawEntry later paints a slot by its kind, shifted by the canvas offsets.
 * Image indices are shared across the file: those below IMAGES_PER_GROUP resolve to imageCache,
 * filled lazily by getImage, and larger ones resolve to imageGroups, filled by loadImageGroup. The
 * remaining methods are helpers for region drawing with transforms, box and point tests, table
 * sine, integer square root, scaling and small in-place sorts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameGraphics {
	/**
	 * Shared generator read by randomInt.
	 */
	public static Random rng= new Random();
	/**
	 * Divisor that splits a combined index into a group slot and a position in getGroupImage, and
	 * the threshold at which drawImageRegion switches from imageCache to imageGroups; index 37
	 * maps to group 1, position 2.
	 */
	public static final int IMAGES_PER_GROUP = 35;
	/**
	 * Resource base names indexed by getImage, which loads /images/<name>.png; position 8 is the
	 * entry that setBufferImage fills directly, and the array length sizes imageCache.
	 */
	public static final String[] IMAGE_NAMES = { "bg00", "bg02", "bg03", "bg05", "bg06",
			"bg08", "bg09", "bg18", "buffer", "enemy1", "enemy1_s", "enemy34",
			"enemy34_s", "enemyg33", "enemyg33_s", "gt", "interface", "item",
			"item_s", "kill", "mark", "menuchar", "menuchar_bg", "menurim",
			"monternet", "num", "num0", "num1", "openbg", "pointmove", "sp",
			"wx" };
	/**
	 * OBJ_TYPE_5 equals DRAW_IMAGE and is the kind that addImage stores.
	 */
	public static final byte OBJ_TYPE_0 = 0;
	public static final byte OBJ_TYPE_1 = 1;
	public static final byte OBJ_TYPE_2 = 2;
	public static final byte OBJ_TYPE_3 = 3;
	public static final byte OBJ_TYPE_4 = 4;
	public static final byte OBJ_TYPE_5 = 5;
	public static final byte OBJ_TYPE_6 = 6;
	public static final byte OBJ_TYPE_7 = 7;
	public static final byte OBJ_TYPE_8 = 8;
	public static final byte OBJ_TYPE_9 = 9;
	public static final byte OBJ_TYPE_10 = 10;
	public static final byte OBJ_TYPE_11 = 11;
	public static final byte OBJ_TYPE_12 = 12;
	public static final byte OBJ_TYPE_13 = 13;
	public static final byte OBJ_TYPE_14 = 14;
	public static final byte OBJ_TYPE_15 = 15;
	public static final byte OBJ_TYPE_16 = 16;
	public static final byte OBJ_TYPE_17 = 17;
	public static final byte OBJ_TYPE_18 = 18;
	public static final byte OBJ_TYPE_19 = 19;
	public static final byte OBJ_TYPE_20 = 20;
	public static final byte OBJ_TYPE_21 = 21;
	public static final byte OBJ_TYPE_22 = 22;
	public static final byte OBJ_TYPE_23 = 23;
	public static final byte OBJ_TYPE_24 = 24;
	public static final byte OBJ_TYPE_25 = 25;
	public static final byte OBJ_TYPE_26 = 26;
	public static final byte OBJ_TYPE_27 = 27;
	public static final byte OBJ_TYPE_28 = 28;
	public static final byte OBJ_TYPE_29 = 29;
	public static final byte OBJ_TYPE_30 = 30;
	public static final byte OBJ_TYPE_31 = 31;

	public static final int ITEM_SIZE = 20;

	public static final int ENEMY_SIZE = 24;

	public static final int TILE_SIZE = 40;

	public static final int SHOP_GROUP = 36;
	public static final int MENU_GROUP = 17;
	public static final int BOSS_GROUP = 33;

	public static final int LAYER_COUNT = 3;

	public static final byte FLAG_1 = 1;
	public static final byte FLAG_2 = 2;
	public static final byte FLAG_4 = 4;
	public static final byte FLAG_8 = 8;

	// -- 创建图片放置容器
	private static Image[] imageCache = new Image[((GameGraphics) null).IMAGE_NAMES.length];
	/**
	 * Two slots of cut sub-images; loadImageGroup replaces a slot as a whole, and getGroupImage,
	 * getPooledImage and drawImageRegion read from it.
	 */
	private static Image[][] imageGroups = new Image[2][];// 图片组

	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte MODE_6 = 6;

	/**
	 * Places an image the caller created into the cache entry named buffer, so getImage returns it
	 * without loading; once released, a later getImage(8) would try to load it from the resource
	 * instead.
	 */
	public static void setBufferImage(Image img) {
		imageCache[8] = img;
	}

	/**
	 * On the first request the PNG is loaded and stored; later requests return the stored Image.
	 * If loading fails the entry stays null, so each later call retries and returns null.
	 */
	public static Image getImage(int imageIndex) {
		Image img = imageCache[imageIndex];
		if (img == null) {
			imageCache[imageIndex] = loadImage(IMAGE_NAMES[imageIndex]);
			img = imageCache[imageIndex];
		}
		return img;
	}

	// -- 获取组合图
	public static Image getGroupImage(int index) {
		// With 35 per group, index 40 gives group 1, position 5; only groups 0 and 1 exist, so
		// index must be below 70.
		int groupIndex = index / IMAGES_PER_GROUP;
		int imgIndex = index % IMAGES_PER_GROUP;
		return imageGroups[groupIndex][imgIndex];
	}

	/**
	 * Fixed eight-byte prefix copied to the start of each image that loadImgSegment rebuilds.
	 */
	private static final byte[] PNG_SIGNATURE = { (byte) 137, 80, 78, 71, 13,
			10, 26, 10 };

	/**
	 * Same value as the divisor written directly in getPooledImage.
	 */
	public static final int POOLED_GROUP_SIZE = 200;

	// -- 由索引文件中的块头与分块数据拼出 PNG 图片
	public static Image loadImgSegment(int index) {
		// The chunk bodies of segment n are in file n+1, and file 0 holds one 40-byte header
		// record per segment, so index 2 reads 3.dat and header bytes 80 to 119.
		byte[] buffer = readImgAllData("/images/"
				+ Integer.toString(index + 1) + ".dat");
		DataInputStream stream = new DataInputStream("".getClass()
				.getResourceAsStream("/images/0.dat"));
		// A record holds five 8-byte entries, one per chunk: a 4-byte length followed by a 4-byte
		// type.
		byte[] header = new byte[40];
		try {
			stream.skip(index * 40);
			for (int i = 0; i < 40; i++) {
				header[i] = stream.readByte();
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The output size is the 8-byte prefix, plus five 8-byte entries (48 bytes together), plus
		// all of the body data; each body carries 4 extra trailing bytes, which is why blockLength
		// adds 4.
		byte[] pngBuffer = new byte[(48 + buffer.length)];

		// 文件包头
		for (int i = 0; i < 8; i++)
			pngBuffer[i] = PNG_SIGNATURE[i];

		// newCount is the write position in pngBuffer, and posCount is the read position in
		// buffer.
		int newCount = 8;
		int posCount = 0;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 8; j++) {
				pngBuffer[j + newCount] = header[j + i * 8];
			}
			newCount += 8;

			// readLittleEndian treats data[pos] as the most significant byte, so a stored length
			// of 13 makes 17 bytes get copied from the data file.
			int blockLength = readLittleEndian(header, i * 8,
					4) + 4;
			int checkCode = readLittleEndian(header, i * 8 + 4, 4);

			// 1229278788 为 IEND 块类型
			if (blockLength != 4 || checkCode == 1229278788) {
				// An entry with length zero copies nothing, unless its type is the end chunk,
				// whose 4 trailing bytes still come from the data file.
				for (int j = 0; j < blockLength; j++) {
					pngBuffer[j + newCount] = buffer[j + posCount];
				}

				posCount = posCount + blockLength;
				newCount = newCount + blockLength;
			}
		}

		// createImage throws IllegalArgumentException if the rebuilt bytes are not a decodable
		// image.
		return Image.createImage(pngBuffer, 0, pngBuffer.length);
	}

	/**
	 * Combines count bytes starting at pos, with data[pos] as the most significant byte; masking
	 * with 0xFF stops negative bytes from sign-extending. The bytes 00 00 01 02 with count 4 give
	 * 258, and count 4 with a first byte of 0x80 or more gives a negative int.
	 */
	public static int readLittleEndian(byte[] data, int pos,
			int count) {
		int result = 0;

		for (int i = count - 1; i >= 0; i--) {
			result = result | (0xFF & data[pos + i]) << 8 * (count - 1 - i);
		}
		return result;
	}

	public static byte[] readImgAllData(String filename) {
		DataInputStream stream = null;
		byte[] buffer = null;

		try {
			stream = new DataInputStream("".getClass()
					.getResourceAsStream(filename));
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] temp = new byte[2048];
			int b = 0;
			// Reads in 2048-byte chunks until read returns -1 or 0, collecting the whole resource
			// into one array; on IOException the trace is printed and null is returned.
			while ((b = stream.read(temp)) > 0) {
				out.write(temp, 0, b);
			}
			buffer = out.toByteArray();
			out.flush();
			out.close();
			stream.close();

			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded, and
	 * prints the name so the failing file can be found.
	 */
	public static Image loadImage(String imgName) {
		try {
			return Image.createImage("/images/" + imgName + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + imgName);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Drops only the cache reference; the next getImage for this index reloads the image from its
	 * resource.
	 */
	public static void releaseImage(int imageIndex) {
		imageCache[imageIndex] = null;
	}

	// 整个屏幕都替换为一种颜色
	public static void fillScreen(Graphics g, int color) {
		// Only the 128 by 128 square at the origin is filled, and only within whatever clip is
		// currently set.
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}

	// -- 加载图片组合
	public static void loadImageGroup(int imageIndex, byte[][] sizeParams,
			int groupIndex) {
		// Each sizeParams row gives x, y, width and height in the source image as bytes, so no
		// value can exceed 127. createImage with transform 0 makes each piece its own immutable
		// image.
		imageGroups[groupIndex] = new Image[sizeParams.length];
		for (int i = 0; i < sizeParams.length; i++) {
			imageGroups[groupIndex][i] = Image.createImage(getImage(imageIndex),
					sizeParams[i][0], sizeParams[i][1], sizeParams[i][2],
					sizeParams[i][3], 0);
		}
		// The pieces are kept and the source sheet is dropped from the cache, so a later
		// getImage(imageIndex) loads the sheet again.
		releaseImage(imageIndex);
	}

	// -- 重置全部图片
	public static void resetImages() {
		// Swaps in fresh empty tables, which drops every cached image and every group, and then
		// asks the VM to collect the old ones.
		imageCache = null;
		imageGroups = null;
		imageCache = new Image[IMAGE_NAMES.length];
		imageGroups = new Image[2][];
		System.gc();
	}

	// -- 释放除指定下标的全部图片
	public static void releaseImagesExcept(int[] idxs) {
		// Clears each cache entry whose index is not listed in idxs; duplicates in idxs do no
		// harm, and listed indices outside the cache never match anything.
		for (int i = 0; i < imageCache.length; i++) {
			boolean flag = true;
			for (int j = 0; j < idxs.length; j++) {
				if (idxs[j] == i) {
					flag = false;
					break;
				}
			}

			if (flag) {
				releaseImage(i);
			}
		}
	}

	// -- 释放全部图片
	public static void releaseAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			releaseImage(i);
		}
	}

	// -- 释放除指定下标的全部图片组合
	public static void releaseGroupsExcept(int[] idxs) {
		// Same rule as releaseImagesExcept, applied to the two group slots; a group kept here
		// stays readable by getGroupImage.
		for (int i = 0; i < imageGroups.length; i++) {
			boolean needRelease = true;
			for (int j = 0; j < idxs.length; j++) {
				if (idxs[j] == i) {
					needRelease = false;
					break;
				}
			}

			if (needRelease) {
				imageGroups[i] = null;
			}
		}
	}

	// -- 绘制队列中的元素类型
	public static final byte DRAW_ROUND_RECT = 0;
	/**
	 * Kind codes stored in kinds and matched by the case labels in drawEntry, from 0 for a rounded
	 * rectangle up to 5 for an image.
	 */
	public static final byte DRAW_RECT = 1;
	public static final byte DRAW_ARC = 2;
	public static final byte DRAW_LINE = 3;
	public static final byte DRAW_TEXT = 4;
	public static final byte DRAW_IMAGE = 5;

	/**
	 * Capacity of every queue array; writeIndex wraps back to 0 when it reaches this value.
	 */
	public static final int MAX_ITEMS = 800;

	// -- 数据写入索引
	static int writeIndex = 0;

	/**
	 * Slot numbers in the order they were queued. orderCount is advanced by pushOrder but, unlike
	 * writeIndex, is not wrapped there, so it must be set back to 0 before 800 pushes or the next
	 * push throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] orderLog = new int[MAX_ITEMS]; // 存储数据编号
	public static short orderCount = 0; // 当前数据容量
	/**
	 * Parallel arrays indexed by slot. Each add method writes only the fields its kind reads, so
	 * the other fields keep values from the slot's earlier use; values outside the short range
	 * wrap when narrowed.
	 */
	static short[] srcX = new short[MAX_ITEMS]; // 图片从X坐标
	static short[] srcY = new short[MAX_ITEMS]; // 图片从Y坐标
	static short[] srcW = new short[MAX_ITEMS]; // 图片绘制宽度
	static short[] srcH = new short[MAX_ITEMS]; // 图片绘制高度
	static short[] posX = new short[MAX_ITEMS]; // 目标X
	static short[] posY = new short[MAX_ITEMS]; // 目标Y
	static short[] sizeW = new short[MAX_ITEMS]; // 目标宽度
	static short[] sizeH = new short[MAX_ITEMS]; // 目标高度
	/**
	 * For kind 0 this holds the corner arc width; for kind 2 it holds the start angle.
	 */
	static short[] arcStart = new short[MAX_ITEMS]; // 弧度
	/**
	 * For kind 0 this holds the corner arc height; for kind 2 it holds the sweep angle.
	 */
	static short[] arcAngle = new short[MAX_ITEMS]; // 角度
	static short[] extra = new short[MAX_ITEMS]; // 预留参数
	static short[] imageId = new short[MAX_ITEMS]; // 图片编号
	/**
	 * Holds the anchor for every kind; drawEntry compares it with TOP|LEFT (20) to decide whether
	 * y is a shape's top or bottom edge.
	 */
	static int[] colorOrAnchor = new int[MAX_ITEMS]; // 锚点
	/**
	 * Transform code from 0 to 6, passed to drawImageRegion, which maps it to a Sprite transform.
	 */
	static byte[] anchorKind = new byte[MAX_ITEMS]; // 翻转模式
	static boolean[] filled = new boolean[MAX_ITEMS]; // 是否填充
	static int[] colors = new int[MAX_ITEMS]; // 填充指定色
	/**
	 * drawEntry clears a text entry once it has been drawn.
	 */
	static String[] texts = new String[MAX_ITEMS]; // 文字内容
	static byte[] kinds = new byte[MAX_ITEMS]; // 类型 -- 参考[ DRAW_* ]

	// -- 加入文字
	public static void addText(byte kind, String text, int x, int y,
			int anchor, int color, int extraValue) {
		// No size is stored, because drawEntry draws text with only its position, anchor and
		// color; kind should be 4 so that drawEntry takes the text branch.
		texts[writeIndex] = text;
		kinds[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		colorOrAnchor[writeIndex] = anchor;
		colors[writeIndex] = color;
		extra[writeIndex] = (short) extraValue;
		pushOrder();
	}

	// -- 加入带圆角或弧度参数的图形
	public static void addArcShape(byte kind, int x, int y, int width,
			int height, int arcW, int arcH, boolean fill, int anchor,
			int color, int extraValue) {
		// arcW and arcH land in arcStart and arcAngle, which drawEntry passes as corner arc sizes
		// for kind 0, or as start and sweep angles for kind 2.
		if (isVisible(x, y, width, height, anchor)) {
			kinds[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			arcStart[writeIndex] = (short) arcW;
			arcAngle[writeIndex] = (short) arcH;
			filled[writeIndex] = fill;
			colorOrAnchor[writeIndex] = anchor;
			colors[writeIndex] = color;
			extra[writeIndex] = (short) extraValue;
			pushOrder();
		}
	}

	// -- 加入图形
	public static void addShape(byte kind, int x, int y, int width,
			int height, int anchor, int color, int extraValue) {
		// For kind 3, width and height are the end point's x and y rather than a size; drawEntry
		// shifts them by the canvas offsets just like the start point.
		if (isVisible(x, y, width, height, anchor)) {
			kinds[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			colorOrAnchor[writeIndex] = anchor;
			colors[writeIndex] = color;
			extra[writeIndex] = (short) extraValue;
			pushOrder();
		}
	}

	// -- 加入可指定是否填充的图形
	public static void addShapeWithFill(byte kind, int x, int y, int width,
			int height, boolean fill, int anchor, int color, int extraValue) {
		// Also records fill, which drawEntry reads to choose the fill call or the outline call for
		// kinds 0 to 2.
		if (isVisible(x, y, width, height, anchor)) {
			kinds[writeIndex] = kind;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			sizeW[writeIndex] = (short) width;
			sizeH[writeIndex] = (short) height;
			colorOrAnchor[writeIndex] = anchor;
			colors[writeIndex] = color;
			filled[writeIndex] = fill;
			extra[writeIndex] = (short) extraValue;
			pushOrder();
		}
	}

	// -- 加入带阴影的双层文字
	public static void addShadowText(byte kind, String text, int x, int y,
			int anchor, int shadowColor, int color, int extraValue) {
		// Queues three entries: shadow one pixel to the right, shadow one pixel right and one
		// down, then the main text at x, y. If the queue is replayed in orderLog order, the main
		// color lands on top of the shadow.
		texts[writeIndex] = text;
		kinds[writeIndex] = kind;
		posX[writeIndex] = (short) (x + 1);
		posY[writeIndex] = (short) y;
		colorOrAnchor[writeIndex] = anchor;
		colors[writeIndex] = shadowColor;
		extra[writeIndex] = (short) extraValue;
		pushOrder();

		texts[writeIndex] = text;
		kinds[writeIndex] = kind;
		posX[writeIndex] = (short) (x + 1);
		posY[writeIndex] = (short) (y + 1);
		colorOrAnchor[writeIndex] = anchor;
		colors[writeIndex] = shadowColor;
		extra[writeIndex] = (short) extraValue;
		pushOrder();

		texts[writeIndex] = text;
		kinds[writeIndex] = kind;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		colorOrAnchor[writeIndex] = anchor;
		colors[writeIndex] = color;
		extra[writeIndex] = (short) extraValue;
		pushOrder();
	}

	// -- 加入整张图片
	public static void addImage(int imgIndex, int x, int y, int anchor,
			byte transform, int extraValue) {
		// A negative imgIndex is read as -1 - imgIndex, so -3 measures and draws image 2.
		if (isVisible(x, y, getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getWidth(),
				getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex).getHeight(), anchor)) {
			imageId[writeIndex] = (short) (imgIndex < 0 ? -1 - imgIndex : imgIndex);
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			// The source rectangle covers the whole image from its top-left corner, so drawEntry
			// draws the full picture.
			srcX[writeIndex] = 0;
			srcY[writeIndex] = 0;
			srcW[writeIndex] = (short) getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex)
					.getWidth();
			srcH[writeIndex] = (short) getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex)
					.getHeight();
			colorOrAnchor[writeIndex] = anchor;
			anchorKind[writeIndex] = transform;
			extra[writeIndex] = (short) extraValue;
			kinds[writeIndex] = OBJ_TYPE_5;
			pushOrder();
		}
	}

	// -- 加入图片区域
	public static void addImageRegion(int imgIndex, int x, int y, int clipX,
			int clipY, int clipW, int clipH, int anchor, byte transform,
			int extraValue) {
		// An imgIndex of 35 or more resolves to a group image when the entry is drawn.
		if (isVisible(x, y, clipW, clipH, anchor)) {
			imageId[writeIndex] = (short) imgIndex; // 图片索引
			posX[writeIndex] = (short) x; // 绘制点X
			posY[writeIndex] = (short) y; // 绘制点Y
			srcX[writeIndex] = (short) clipX; // 截取点X
			srcY[writeIndex] = (short) clipY; // 截取点Y
			srcW[writeIndex] = (short) clipW; // 截取宽度
			srcH[writeIndex] = (short) clipH; // 截取高度
			colorOrAnchor[writeIndex] = anchor; // 锚点
			anchorKind[writeIndex] = transform; // 翻转模式
			extra[writeIndex] = (short) extraValue; // 预留
			kinds[writeIndex] = 5;
			pushOrder();
		}
	}

	/**
	 * region holds x, y, width and height of the source area. As bytes, each value is limited to
	 * the range -128 to 127; the Shorts and Ints variants take the same layout in wider types.
	 */
	public static void addImageRegionBytes(int imgIndex, int x, int y, byte region[], int anchor, byte transform, int extraValue) {
		if (isVisible(x, y, region[2], region[3], anchor)) {
			imageId[writeIndex] = (short) imgIndex;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = (short) region[0];
			srcY[writeIndex] = (short) region[1];
			srcW[writeIndex] = (short) region[2];
			srcH[writeIndex] = (short) region[3];
			colorOrAnchor[writeIndex] = anchor;
			anchorKind[writeIndex] = transform;
			extra[writeIndex] = (short) extraValue;
			kinds[writeIndex] = 5;
			pushOrder();
		}
	}

	// -- 绘制图片
	public static void addImageRegionShorts(int imgIndex, int x, int y, short region[], int anchor,
			byte transform, int extraValue) {
		if (isVisible(x, y, region[2], region[3], anchor)) {
			imageId[writeIndex] = (short) imgIndex;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = region[0];
			srcY[writeIndex] = region[1];
			srcW[writeIndex] = region[2];
			srcH[writeIndex] = region[3];
			colorOrAnchor[writeIndex] = anchor;
			anchorKind[writeIndex] = transform;
			extra[writeIndex] = (short) extraValue;
			kinds[writeIndex] = 5;
			pushOrder();
		}
	}

	/**
	 * The int values are narrowed to short, so values beyond the short range wrap.
	 */
	public static void addImageRegionInts(int imgIndex, int x, int y, int region[], int anchor, byte transform,
			int extraValue) {
		if (isVisible(x, y, region[2], region[3], anchor)) {
			imageId[writeIndex] = (short) imgIndex;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = (short) region[0];
			srcY[writeIndex] = (short) region[1];
			srcW[writeIndex] = (short) region[2];
			srcH[writeIndex] = (short) region[3];
			colorOrAnchor[writeIndex] = anchor;
			anchorKind[writeIndex] = transform;
			extra[writeIndex] = (short) extraValue;
			kinds[writeIndex] = 5;
			pushOrder();
		}
	}

	// -- 绘制图片区域（编号不小于 IMAGES_PER_GROUP 时取组合图）
	public static void drawImageRegion(Graphics g, int index, int destX,
			int destY, int srcX, int srcY, int width, int height, int anchor,
			int type) {
		// Indices of 35 or more come from a group slot (35 gives group 1, position 0); lower ones
		// come from the lazily loaded cache.
		Image img = (index >= IMAGES_PER_GROUP)
				? getGroupImage(index)
				: getImage(index);
		if (isVisible(destX, destY, width, height, anchor)) {
			// 原始图片样式
			int chunk = 0; // Sprite.TRANS_NONE
			// Maps the game's transform code to a Sprite constant. Codes 3 and 5 both give a
			// 180-degree rotation, and any code outside 0 to 6 leaves the image untransformed.
			switch (type) {
			case 1:
				chunk = 2; // Sprite.TRANS_MIRROR
				break;
			case 2:
				chunk = 1; // Sprite.TRANS_MIRROR_ROT180
				break;
			case 3:
				chunk = 3; // Sprite.TRANS_ROT180
				break;
			case 4:
				chunk = 5; // Sprite.TRANS_ROT90
				break;
			case 5:
				chunk = 3; // Sprite.TRANS_ROT180
				break;
			case 6:
				chunk = 6; // Sprite.TRANS_ROT270
				break;
			case 0:
				chunk = 0; // Sprite.TRANS_NONE
				break;
			}

			// Negative source origins or sizes would make drawRegion throw
			// IllegalArgumentException, so such regions are skipped instead.
			if (width <= 0 || height <= 0 || srcX < 0 || srcY < 0) {
				return;
			}
			// Clamps the region to the image's right and bottom edges: a region 10 wide at x 30 in
			// an image 36 wide is cut to 6.
			if (srcX + width > img.getWidth()) {
				width = img.getWidth() - srcX;
			}
			if (srcY + height > img.getHeight()) {
				height = img.getHeight() - srcY;
			}

			g.drawRegion(img, srcX, srcY, width, height, chunk, destX, destY,
					anchor);
		}
	}

	// -- 绘制指定图片的区域
	public static void drawImagePart(Graphics g, Image img, int destX,
			int destY, int srcX, int srcY, int width, int height, int anchor,
			int type) {
		// Same transform mapping and clamping as drawImageRegion, applied to an Image the caller
		// already holds.
		if (isVisible(destX, destY, width, height, anchor)) {
			int chunk = 0; // Sprite.TRANS_NONE
			switch (type) {
			case 1:
				chunk = 2; // Sprite.TRANS_MIRROR
				break;
			case 2:
				chunk = 1; // Sprite.TRANS_MIRROR_ROT180
				break;
			case 3:
				chunk = 3; // Sprite.TRANS_ROT180
				break;
			case 4:
				chunk = 5; // Sprite.TRANS_ROT90
				break;
			case 5:
				chunk = 3; // Sprite.TRANS_ROT180
				break;
			case 6:
				chunk = 6; // Sprite.TRANS_ROT270
				break;
			default:
				break;
			}

			if (width <= 0 || height <= 0 || srcX < 0 || srcY < 0) {
				return;
			}
			if (srcX + width > img.getWidth()) {
				width = img.getWidth() - srcX;
			}
			if (srcY + height > img.getHeight()) {
				height = img.getHeight() - srcY;
			}

			g.drawRegion(img, srcX, srcY, width, height, chunk, destX, destY,
					anchor);
		}
	}

	// == short转正数
	public static int toUnsigned(short value) {
		// Adds 256 to negative values, so a byte of -56 widened to short becomes 200; values below
		// -256 stay negative.
		if (value < 0)
			value = (short) (value + 256);
		
		return value;
	}

	// -- 绘制帧组（每帧 5 字节：切片编号、X、Y、翻转时的X、翻转模式）
	public static void drawSprites(final Graphics g, final byte group,
			final int x, final int y, final boolean reflex, final short[][] ins,
			final byte[] params) {
		// Each 5-byte entry draws one slice from ins, whose rows are x, y, width and height in the
		// sheet loaded by getImage(group). When reflex is set, the alternate x offset is used and
		// the low bit of the mode is flipped, so mode 0 becomes 1 (mirror). Anchor 36 is
		// BOTTOM|LEFT, so the offsets place the slice's bottom-left corner.
		for (int i = 0; i < params.length; i += 5) {
			final int spIndex = toUnsigned(params[i]);
			drawImagePart(g, getImage(group), x + params[i + (reflex ? 3 : 1)],
					y + params[i + 2], toUnsigned(ins[spIndex][0]),
					toUnsigned(ins[spIndex][1]), toUnsigned(ins[spIndex][2]),
					toUnsigned(ins[spIndex][3]), 36,
					reflex ? (byte) (params[i + 4] ^ 1) : params[i + 4]);
		}
	}

	/**
	 * Splits i by 200 rather than by IMAGES_PER_GROUP, so i 205 gives slot 1, position 5.
	 */
	public static Image getPooledImage(int i, int reserved) {
		int categoryIndex = i / 200;
		int groupIndex = i % 200;
		return imageGroups[categoryIndex][groupIndex];
	}

	// -- 是否可见（当前总是可见）
	public static final boolean isVisible(int focusX, int focusY, int width,
			int height, int anchor) {
		return true;
	}

	// -- 边界碰撞检测
	public static boolean collides(int aX, int aY, int aW, int aH, int bX,
			int bY, int bW, int bH) {
		// Each box is given by its bottom edge, so y is first moved up by the height to reach the
		// top. The comparisons are inclusive, so touching edges count as a hit. Boxes (0,10,10,10)
		// and (10,20,5,5) span y 0 to 10 and 15 to 20, so they do not collide.
		aY -= aH;
		bY -= bH;
		return (aX <= (bX + bW)) && (bX <= (aX + aW)) && (aY <= (bY + bH))
				&& (bY <= (aY + aH));
	}

	// -- 点是否在指定范围内
	public static boolean containsPoint(int x, int y, int rX, int rY, int rW,
			int rH) {
		// Strict comparisons leave out the border: a point exactly on rX or on rX + rW is outside.
		return (x > rX) && (x < (rX + rW)) && (y > rY) && (y < (rY + rH));
	}

	// -- 绘制纯色文字
	public static void drawText(Graphics g, String text, int x, int y,
			int anchor, int border) {
		// border is used as the text color, and the text is drawn in the canvas's small font.
		g.setFont(GameCanvas.fontSmall);
		g.setColor(border);
		g.drawString(text, x, y, anchor);
	}

	// == 加入绘制顺序
	private static void pushOrder() {
		// Logs the slot just filled and then advances writeIndex; at 800 it wraps to 0, so later
		// entries overwrite the oldest slots.
		orderLog[orderCount++] = writeIndex;
		if (++writeIndex == MAX_ITEMS) {
			writeIndex = 0;
		}
	}

	// == 绘制图形元素
	public static void drawEntry(Graphics graphics, int index) {
		// Queued coordinates are world positions; subtracting the canvas offsets turns them into
		// screen positions.
		int x = posX[index] - GameCanvas.offsetX;
		int y = posY[index] - GameCanvas.offsetY;
		switch (kinds[index]) {
		case 0: // 圆角矩形
		{
			// Kinds 0 and 2 clip to 128 by 128 and kind 1 clips to 240 by 320, while kinds 3 to 5
			// keep whatever clip is currently set.
			graphics.setClip(0, 0, 128, 128);
			// With anchor TOP|LEFT (20), y is the top edge; any other anchor treats y as the
			// bottom, so y 50 with height 10 draws from 40.
			y = (colorOrAnchor[index] == (16 | 4) ? y
					: (y - sizeH[index]));
			graphics.setColor(colors[index]);
			if (filled[index])
				graphics.fillRoundRect(x, y, sizeW[index], sizeH[index],
						arcStart[index], arcAngle[index]);
			else
				graphics.drawRoundRect(x, y, sizeW[index], sizeH[index],
						arcStart[index], arcAngle[index]);
		}
			break;
		case 1: // 矩形
		{
			graphics.setClip(0, 0, 240, 320);
			y = (colorOrAnchor[index] == (16 | 4) ? y
					: (y - sizeH[index]));
			graphics.setColor(colors[index]);
			if (filled[index])
				graphics.fillRect(x, y, sizeW[index], sizeH[index]);
			else
				graphics.drawRect(x, y, sizeW[index], sizeH[index]);
		}
			break;
		case 2: // 弧形
		{
			graphics.setClip(0, 0, 128, 128);
			y = (colorOrAnchor[index] == (16 | 4) ? y
					: (y - sizeH[index]));
			graphics.setColor(colors[index]);
			if (filled[index])
				graphics.fillArc(x, y, sizeW[index], sizeH[index],
						arcStart[index], arcAngle[index]);
			else
				graphics.drawArc(x, y, sizeW[index], sizeH[index],
						arcStart[index], arcAngle[index]);
		}
			break;
		case 3: { // 绘制线条
			graphics.setColor(colors[index]);
			// The end point is stored in sizeW and sizeH and gets the same offset shift as the
			// start point.
			graphics.drawLine(posX[index] - GameCanvas.offsetX,
					posY[index] - GameCanvas.offsetY, sizeW[index]
							- GameCanvas.offsetX, sizeH[index]
							- GameCanvas.offsetY);
		}
			break;
		case 4: { // 绘制文字
			drawText(graphics, texts[index], x, y, colorOrAnchor[index],
					colors[index]);
			// Drops the string once it is drawn, so the text has to be queued again for each frame
			// that shows it.
			texts[index] = null;
		}
			break;
		case 5: // 绘制图片
		{
			drawImageRegion(graphics, imageId[index], x, y, srcX[index],
					srcY[index], srcW[index], srcH[index], colorOrAnchor[index],
					anchorKind[index]);
		}
			break;
		}
	}

	// -- 图片缩放
	public static Image scaleImage(Image src_i, int new_w, int new_h) {
		int w, h;
		int x, y;

		w = src_i.getWidth();
		h = src_i.getHeight();

		// Nearest-neighbour scaling in two passes using 16.16 fixed point. The first pass builds
		// each output column by clipping to one column and drawing the source shifted so the
		// chosen source column lands there. The second pass does the same for rows. The new
		// mutable images start white, so transparent source pixels come out white.
		Image temp = Image.createImage(new_w, h);
		Graphics g3 = temp.getGraphics();
		// Halving an image 100 wide gives delta_x 131072 and a start of 65536, so output column x
		// takes source column 2x + 1.
		int delta_x = (w << 16) / new_w;
		int delta_y = (h << 16) / new_h;
		int fp_x, fp_y;

		fp_x = delta_x / 2;
		for (x = 0; x < new_w; x++) {
			g3.setClip(x, 0, 1, h);
			g3.drawImage(src_i, x - (fp_x >> 16), 0,
					Graphics.TOP | Graphics.LEFT);
			fp_x += delta_x;
		}

		Image temp1 = Image.createImage(new_w, new_h);
		Graphics g2 = temp1.getGraphics();
		fp_y = delta_y / 2;
		for (y = 0; y < new_h; y++) {
			g2.setClip(0, y, new_w, 1);
			g2.drawImage(temp, 0, y - (fp_y >> 16),
					Graphics.TOP | Graphics.LEFT);
			fp_y += delta_y;
		}
		return temp1;
	}

	// == 排序
	public static void sortRows(int i, boolean flag, int rows[][]) {
		// Recursive insertion sort on each row's first value. The forward pass (flag true) walks i
		// upward; when a pair is out of order, it swaps them and sinks the smaller row back down
		// with flag false. Called as sortRows(0, true, rows), it leaves the rows in ascending
		// order. swapInts exchanges the rows' contents, so rows need equal lengths, and recursion
		// depth grows with the array size.
		if (flag) {
			if (i + 1 < rows.length) {
				if (rows[i][0] > rows[i + 1][0]) {
					swapInts(rows[i], rows[i + 1]);
					sortRows(i, false, rows);
				}
				sortRows(i + 1, true, rows);
			}
		} else if (i - 1 >= 0 && rows[i][0] < rows[i - 1][0]) {
			swapInts(rows[i], rows[i - 1]);
			sortRows(i - 1, false, rows);
		}
	}

	/**
	 * Same scheme on plain values: [3,1,2] becomes [1,3,2] at i 0, then [1,2,3] at i 1, and the
	 * sink step stops because 2 is not less than 1.
	 */
	public static void sortInts(int i, boolean flag, int ints[]) {
		if (flag) {
			if (i + 1 < ints.length) {
				if (ints[i] > ints[i + 1]) {
					int temp = ints[i];
					ints[i] = ints[i + 1];
					ints[i + 1] = temp;
					sortInts(i, false, ints);
				}
				sortInts(i + 1, true, ints);
			}
		} else if (i - 1 >= 0 && ints[i] < ints[i - 1]) {
			int k = ints[i];
			ints[i] = ints[i - 1];
			ints[i - 1] = k;
			sortInts(i - 1, false, ints);
		}
	}

	// -- 复制数据
	public static void copyBytes(byte[] array1, byte[] array2) {
		// Copies array1.length elements from array2, so array2 must be at least that long.
		for (int i = 0; i < array1.length; i++) {
			array1[i] = array2[i];
		}
	}

	// -- 交换数组值
	public static void swapInts(int[] a, int[] b) {
		// Exchanges the contents element by element over a's length; b needs at least as many
		// entries.
		for (int i = 0; i < a.length; i++) {
			int temp = b[i];
			b[i] = a[i];
			a[i] = temp;
		}
	}

	/**
	 * One entry for each whole degree from 0 to 90, read by sinDegrees after it folds the angle.
	 */
	private static final int[] SIN_TABLE = { 0, 1143, 2287, 3429,
			4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742,
			15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550,
			25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
			34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125,
			42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460,
			50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963,
			55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395,
			59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997,
			63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898,
			65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536 };

	// -- 查表求正弦，结果放大 65536 倍
	public static int sinDegrees(int degrees) {
		// Adding 3600 keeps the remainder non-negative for inputs down to -3600: 370 gives 10, and
		// -90 gives 270, which returns -65536.
		degrees = (10 * 360 + degrees) % 360;

		// Folds each quadrant onto the table: 150 reads entry 30, and 200 returns minus entry 20.
		if (degrees <= 90)
			return SIN_TABLE[degrees];
		else if (degrees <= 180)
			return SIN_TABLE[180 - degrees];
		else if (degrees <= 270)
			return -SIN_TABLE[degrees - 180];
		else
			return -SIN_TABLE[360 - degrees];
	}

	// -- 从个位起向左逐位绘制数字
	public static void drawNumber(int imageId, int num, int x, int y, byte[][] list, int xg, int anchor, int count, int reflex) {
		// Draws the ones digit at x using glyph rectangle list[digit], then recurses on num / 10.
		// The next digit moves left by that digit's glyph width (or by anchor when it is nonzero)
		// plus the gap xg. count forces leading zeros: num 7 with count 3 draws 0, 0, 7.
		if (num < 0)
			num = 0;
		addImageRegionBytes(imageId, x, y, list[num % 10], 36, (byte) 0, reflex);
		if (--count > 0 || (num / 10) > 0) {
			drawNumber(imageId, (num / 10), x - (anchor == 0 ? list[((num / 10) % 10)][2] : anchor) - xg,
					y, list, xg, anchor, count, reflex);
		}
	}

	// 开平方根（结果为整数部分，放大 1 倍后再除以 100 精度）
	public static final int sqrtScaled(int x) {
		// Newton iteration on x * 10000 starting from x * 10000 itself, then divided by 100, giving
		// the integer square root: 50 gives 707 / 100 = 7 and 20000 gives 141. x * 10000
		// overflows int above 214748.
		if (x > 0) {
			int i = 10000, square = 0, lastLoop;
			x *= i;
			i = x;
			// Starting the estimate at x itself puts it above the root, so each step lowers it
			// until it reaches the floor root, and the loop exits on the first step that does not
			// decrease.
			do {
				lastLoop = i;
				i = (i + x / i) >> 1;
			} while (i < lastLoop);

			square = lastLoop / 100;
			return square;
		} else
			return 0;
	}

	public static int randomInt(int i) {
		// The modulus by i + 1 makes i itself reachable, so randomInt(5) can return any value from
		// 0 to 5.
		return (Math.abs(rng.nextInt())) % (i + 1);
	}
}
