import javax.microedition.lcdui.Graphics;

// A single sprite on the map. Stores position, draw frame, and
// visibility/rendering state, and provides the hit checks and
// drawing for each sprite type.

public final class Sprite {

    // -- Sprite type and appearance --
    int type;           // Type index into the frame tables (0-6)
    int frame;          // Current animation frame index
    int active;         // Whether the sprite is active/alive
    int hidden;         // Whether to skip rendering
    int flag;           // Not used within this class

    // -- Position (grid coords + screen-space pixels) --
    int gridX;          // Position on the tile grid
    int gridY;
    int pixelX;         // Screen-space pixel X, set during paint()
    int pixelY;         // Screen-space pixel Y, set during paint()

    // -- Runtime state --
    int spare;          // Not used within this class
    int tick;           // Not used within this class
    byte[] bytes;       // Not used within this class

    // -- Sprite sheet image mapping --
    // Map the sprite type to a 1-based image id.
    // frameIds is used for normal drawing, defaultFrames when the sprite is active.
    // Both are indexed by type.

    int[] frameIds = new int[] { -1, -1, -1, -1, -1, -1, 58 };
    int[] defaultFrames = new int[] { -1, -1, -1, -1, -1, -1 };

    // Rectangles shared with other classes.
    static int[][] bounds = new int[][] {
        { 0, 0, 221, 179 },
        { 220, 4, 241, 175 },
        { 1, 181, 220, 178 },
        { 221, 190, 251, 170 },
    };

    // -- Sprite hit points --
    // offsets[type]: per-type offsets, not used within this class
    // hitOffsets[type - 1]: {x, y} of the hit point relative to the sprite's top-left corner

    static int[] offsets = { 0, 26, 20, 40, 22, 13 };
    static int[][] hitOffsets = {
        { 137, 31 },
        { 89, 33 },
        { 184, 28 },
        { 89, 33 },
        { 83, 107 },
    };

    // -- Animation frame rectangles --
    // [type][frame] = {x, y, width, height}
    // draw() divides all values by 4; paint() uses them as they are.

    public static short[][][] frameRects = new short[][][] {
        { { 0, 0, 125, 54 }, { 125, 11, 100, 35 }, { 0, 55, 73, 115 }, { 74, 54, 42, 60 }, { 130, 54, 41, 60 }, { 177, 54, 22, 42 }, { 77, 114, 120, 85 } },
        { { 0, 0, 152, 64 }, { 0, 0, 156, 60 } },
        { { 0, 0, 136, 52 }, { 0, 0, 140, 56 } },
        { { 0, 0, 216, 52 }, { 0, 0, 224, 60 } },
        { { 0, 0, 136, 52 }, { 0, 0, 140, 56 } },
        { { 0, 0, 264, 128 }, { 0, 0, 260, 96 } },
        { { 1, 1, 20, 20 }, { 23, 1, 20, 20 },
          { 45, 1, 20, 20 }, { 67, 1, 20, 20 }, { 1, 23, 20, 20 }, { 23, 23, 20, 20 },
          { 45, 23, 20, 20 }, { 67, 23, 20, 20 }, { 1, 45, 20, 20 }, { 23, 45, 20, 20 },
          { 45, 45, 20, 20 }, { 67, 45, 20, 20 } },
    };

    // Creates a sprite from a 5-element descriptor:
    // 0=type, 1=gridX, 2=gridY, 3=frame, 4=hidden.
    public Sprite(int[] desc) {
        // Only frame and hidden are set again from the descriptor, so a new sprite always starts
        // with active and flag at 0.
        this.frame = 0;
        this.active = 0;
        this.hidden = 0;
        this.flag = 0;
        this.type = desc[0];
        this.gridX = desc[1];
        this.gridY = desc[2];
        this.frame = desc[3];
        this.hidden = desc[4];
    }

    // Reinitialise from a 5-element descriptor:
    // 0=type, 1=gridX, 2=gridY, 3=active, 4=frame.
    public void setState(int[] desc) {
        // The descriptor order differs from the constructor's (3=active, 4=frame here), and hidden
        // is left unchanged.
        this.type = desc[0];
        this.gridX = desc[1];
        this.gridY = desc[2];
        this.active = desc[3];
        this.frame = desc[4];
    }

    // Set the active flag.
    public void setActive(byte val) {
        // The byte is widened to int. draw() and paint() treat only the value 1 as active.
        this.active = val;
    }

    // Draw this sprite at its current position.
    public void draw() {
        if (this.type > 0 && this.active == 1 && this.type != 6) {
            // Every frame value is divided by 4 with integer truncation. Type 1 frame 1
            // {0,0,156,60} becomes 39x15, and 125/4 gives 31.
            SpriteManager.addImageRegion(this.defaultFrames[this.type],
                this.gridX + 0, this.gridY + 0, // x, y
                frameRects[this.type][1][0] / 4, frameRects[this.type][1][1] / 4, // srcX, srcY
                frameRects[this.type][1][2] / 4, frameRects[this.type][1][3] / 4, // srcW, srcH
                36, (byte) 0, 0);
        } else {
            // hidden only suppresses the normal frame. An active sprite with type > 0 is still
            // drawn above.
            if (this.hidden == 1) {
                return;
            }
            if (this.type == 6 && GameConfig.scopeOff) {
                // tick % 3 lifts the icon 0 to 2 pixels, so it bobs over a three-tick cycle.
                SpriteManager.addImageById(46,
                    this.gridX + 0 - 2, (this.gridY - 2) - GameCanvas.frameCount % 3 + 0,
                    36, (byte) 0, 1);
            }
            // frameIds is indexed by type. Types 0-5 hold -1 and only type 6 has an image id,
            // which is 1-based; paint() subtracts 1 before getImage.
            SpriteManager.addImageRegion(this.frameIds[this.type],
                this.gridX + 0, this.gridY + 0, // x, y
                frameRects[this.type][this.frame][0] / 4, frameRects[this.type][this.frame][1] / 4, // srcX, srcY
                frameRects[this.type][this.frame][2] / 4, frameRects[this.type][this.frame][3] / 4, // srcW, srcH
                36, (byte) 0, 0);
        }
    }

    // Returns 1 if the origin point lies within 6 pixels of this sprite's hit point.
    // Types 0 and 6 have no hit point and always return 0.
    public int isNear() {
        if (this.type == 0 || this.type == 6) {
            return 0;
        }
        // hitOffsets holds only types 1-5, hence type - 1. It relies on pixelX/pixelY from the
        // last paint(), so the result is stale until paint() has run.
        int flagX = (this.pixelX + hitOffsets[this.type - 1][0]) - GameConfig.lensRadius;
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so pixelY is the bottom edge. Subtracting
        // the frame height gives the top, and the hit offset is measured from there.
        int flagY = (this.pixelY - frameRects[this.type][this.frame][3] + hitOffsets[this.type - 1][1]) - GameConfig.lensRadius;
        // Compares squared distance against 6*6 to avoid a square root. For example, dx=3, dy=5
        // gives 34 and returns 1, while dx=4, dy=5 gives 41 and returns 0.
        return (flagX * flagX + flagY * flagY > 36 ? 0 : 1);
    }

    // Point-in-rect collision check.
    // Tests whether the origin point falls within this sprite's
    // screen-space bounding box (frame 1 size).
    public int checkCollision() {
        if (this.hidden == 1) {
            return 0;
        }
        // The box always uses frame 1's size whatever the current frame is, and the active flag is
        // ignored. The top edge is pixelY minus the height, because pixelY is the bottom edge.
        if (!SpriteManager.pointInRect(GameConfig.lensRadius, GameConfig.lensRadius,
            this.pixelX, this.pixelY - frameRects[this.type][1][3],
            frameRects[this.type][1][2], frameRects[this.type][1][3])) {
            return 0;
        }
        return 1;
    }

    // Render this sprite to the given Graphics context.
    // Converts grid coords to screen pixels, then draws the appropriate
    // frame from the spritesheet. Types 1-5 additionally get a blinking
    // green dot at the hit point and extra overlay pieces.
    public void paint(Graphics g) {
        // Grid-to-pixel: subtract camera offset, scale to tile size
        this.pixelX = ((this.gridX - GameConfig.lensX - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius;
        // Scales around origin. For example, gridX=10, lensX=4, lensRadius=2, zoom=8 gives
        // (10-4-2)*8+2 = 34.
        this.pixelY = ((this.gridY - GameConfig.lensY - GameConfig.lensRadius) * GameConfig.zoom) + GameConfig.lensRadius;

        // Type 6 is left out of this branch because defaultFrames has no index 6; an active type 6
        // falls through to the normal frame below. An active sprite is drawn here even when hidden
        // is 1.
        if (this.type > 0 && this.active == 1 && this.type != 6) {
            // Active sprite (not type 6): draw frame 1 from the active image
            SpriteManager.drawImageRegionTo(g,
                SpriteManager.getImage(this.defaultFrames[this.type] - 1),
                this.pixelX, this.pixelY,
                frameRects[this.type][1][0], frameRects[this.type][1][1],
                frameRects[this.type][1][2], frameRects[this.type][1][3],
                36, (byte) 0);
        } else if (this.hidden != 1) {
            SpriteManager.drawImageRegionTo(g,
                SpriteManager.getImage(this.frameIds[this.type] - 1),
                this.pixelX, this.pixelY,
                frameRects[this.type][this.frame][0], frameRects[this.type][this.frame][1],
                frameRects[this.type][this.frame][2], frameRects[this.type][this.frame][3],
                36, (byte) 0);

            // Green blinking dot at the hit point (types 1-5)
            if (this.type > 0 && this.type != 6) {
                g.setColor(0xff00); // green
                if (GameCanvas.frameCount % 4 == 0) {
                    // The dot is 10x10 and offset by 5 so it is centred on the same hit point that
                    // isNear() tests. It shows on one tick in four.
                    g.fillArc(
                        (this.pixelX + hitOffsets[this.type - 1][0]) - 5,
                        ((this.pixelY - frameRects[this.type][this.frame][3]) + hitOffsets[this.type - 1][1]) - 5,
                        10, 10, 0, 360);
                }
            }

            // Per-type overlay pieces copied between positions of the same image,
            // shown on even ticks.
            switch (this.type) {
                // Each pair draws two same-sized patches, each at the other's source x, so they
                // appear swapped on even ticks. These draws must follow the main frame so they
                // land on top of it.
                case 1:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 114, this.pixelY - 6,
                            12, 42, 16, 16,
                            36, (byte) 0);
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 12, this.pixelY - 6,
                            114, 42, 16, 16,
                            36, (byte) 0);
                    }
                    break;
                case 2:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 100, this.pixelY - 4,
                            18, 33, 15, 15,
                            36, (byte) 0);
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 18, this.pixelY - 4,
                            100, 33, 15, 15,
                            36, (byte) 0);
                    }
                    break;
                case 3:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 165, this.pixelY - 3,
                            19, 33, 16, 16,
                            36, (byte) 0);
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 19, this.pixelY - 3,
                            165, 33, 16, 16,
                            36, (byte) 0);
                    }
                    break;
                case 4:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 99, this.pixelY - 3,
                            17, 30, 17, 19,
                            36, (byte) 0);
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 17, this.pixelY - 3,
                            99, 30, 17, 19,
                            36, (byte) 0);
                    }
                    break;
                case 5:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 167, this.pixelY - 6,
                            27, 105, 19, 18,
                            36, (byte) 0);
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 27, this.pixelY - 6,
                            167, 105, 19, 18,
                            36, (byte) 0);
                        // Type 5 also copies the patch from x=167 to a third position at pixelX +
                        // 204.
                        SpriteManager.drawImageRegionTo(g,
                            SpriteManager.getImage(this.frameIds[this.type] - 1),
                            this.pixelX + 204, this.pixelY - 6,
                            167, 105, 19, 18,
                            36, (byte) 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
