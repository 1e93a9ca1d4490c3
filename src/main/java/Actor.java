/*
 * Represents one placed object of a map: an int record sets its kind, map position and variant,
 * and the kind picks a row of the frames table and a sprite id. The draw method queues a
 * quarter-scale image through SpriteManager for a small map view. The paint method converts map
 * coordinates to screen coordinates through the GameConfig lens settings and draws the full-size
 * frame, a blinking marker and flashing light patches. The checkCollision and isTouched methods
 * read the screenX and screenY that paint last stored, so paint must run first for them to use
 * current positions.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    int kind;
    int active = 0;
    int variant = 0;
    int hidden = 0;
    int mapX;
    int mapY;
    int screenX;
    int screenY;
    byte[] buffer;
    int spare;
    int spare2;
    /**
     * Indexed by kind; entry 6 serves the kind that is kept out of the active branches.
     */
    int[] spriteIds = { 113, -1, -1, -1, -1, -1, 77 };
    /**
     * Has only six entries, indices 0 to 5, so the kind != 6 guards before each use keep index 6
     * from being read.
     */
    int[] activeSpriteIds = { 113, -1, -1, -1, -1, -1 };
    int spare3 = 0;

    static int[][] regions = {{0, 0, 221, 179}, {220, 4, 241, 175}, {1, 181, 220, 178}, {221, 190, 251, 170}};
    static int[] offsets = {0, 26, 20, 40, 22, 13};

    static int[][] anchors = {{137, 31}, {89, 33}, {184, 28}, {89, 33}, {83, 107}};

    /**
     * Source rectangles {x, y, width, height} in a sprite sheet, indexed by kind and then by
     * variant. Kind 6 holds twelve 20 by 20 cells laid on a 22-pixel grid.
     */
    public static short[][][] frames = {{{0, 0, 125, 54}, {125, 11, 100, 35}, {0, 55, 73, 115}, {74, 54, 42, 60}, {130, 54, 41, 60}, {177, 54, 22, 42}, {77, 114, 120, 85}},

        {{0, 0, 152, 64}, {0, 0, 156, 60}},

        {{0, 0, 136, 52}, {0, 0, 140, 56}},

        {{0, 0, 216, 52}, {0, 0, 224, 60}},

        {{0, 0, 136, 52}, {0, 0, 140, 56}},

        {{0, 0, 264, 128}, {0, 0, 260, 96}},

        {{1, 1, 20, 20}, {23, 1, 20, 20}, {45, 1, 20, 20}, {67, 1, 20, 20}, {1, 23, 20, 20}, {23, 23, 20, 20}, {45, 23, 20, 20}, {67, 23, 20, 20}, {1, 45, 20, 20}, {23, 45, 20, 20}, {45, 45, 20, 20}, {67, 45, 20, 20}}};

    /**
     * Record layout here is {kind, mapX, mapY, variant, hidden}; active keeps its default of 0.
     */
    public Actor(int[] record) {
        this.kind = record[0];
        this.mapX = record[1];
        this.mapY = record[2];
        this.variant = record[3];
        this.hidden = record[4];
    }

    /**
     * Uses a different layout from the constructor, {kind, mapX, mapY, active, variant}, and
     * leaves hidden unchanged.
     */
    public void load(int[] record) {
        this.kind = record[0];
        this.mapX = record[1];
        this.mapY = record[2];
        this.active = record[3];
        this.variant = record[4];
    }

    public void setActive(byte value) {
        this.active = value;
    }

    /**
     * Every coordinate is divided by 4 to draw at quarter scale; with integer division a 125-pixel
     * width becomes 31. The anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so mapY is the bottom
     * edge.
     */
    public void draw() {
        // The active image always uses frame row 1, whatever the variant. Kind 0 never takes this
        // branch, even with active set.
        if (this.kind > 0 && this.active == 1 && this.kind != 6) {
            SpriteManager.addImageRegion(this.activeSpriteIds[this.kind], 0 + this.mapX, 0 + this.mapY, (this.frames[this.kind][1][0] / 4), (this.frames[this.kind][1][1] / 4), (this.frames[this.kind][1][2] / 4), (this.frames[this.kind][1][3] / 4), 36, (byte) 0, 0);
        } else if (this.hidden != 1) {
            if (this.kind == 6 && GameConfig.scopeOff) {
                // The extra image sits 2 pixels up and left and rises by 0, 1 or 2 more pixels as
                // frameCount cycles modulo 3.
                SpriteManager.addImageById(65, 0 + this.mapX - 2, 0 + this.mapY - 2 - GameCanvas.frameCount % 3, 36, (byte) 0, 1);
            }
            SpriteManager.addImageRegion(this.spriteIds[this.kind], 0 + this.mapX, 0 + this.mapY, (this.frames[this.kind][this.variant][0] / 4), (this.frames[this.kind][this.variant][1] / 4), (this.frames[this.kind][this.variant][2] / 4), (this.frames[this.kind][this.variant][3] / 4), 36, (byte) 0, 0);
        }
    }

    /**
     * Squared distance from the anchor point, measured from the bottom-left origin, to (lensRadius,
     * lensRadius); 36 means within 6 pixels. For example, offsets of 3 and 5 give 34, which returns 1.
     */
    public int checkCollision() {
        // Anchors has one row per kind from 1 to 5, read at kind - 1, so kinds 0 and 6 return 0
        // here and never index it.
        if (this.kind != 0 && this.kind != 6) {
            int dx = (this.screenX + this.anchors[this.kind - 1][0]) - GameConfig.lensRadius;
            // Subtracting the frame height turns the bottom edge into the top edge, and the
            // anchor's y is counted from there. The green marker in paint uses the same point.
            int dy = ((this.screenY - this.frames[this.kind][this.variant][3]) + this.anchors[this.kind - 1][1]) - GameConfig.lensRadius;
            int distSq = (dx * dx) + (dy * dy);
            if (distSq <= 36) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Tests whether the point (lensRadius, lensRadius) lies inside the on-screen box of frame row
     * 1, whose top-left corner is (screenX, screenY minus height). A hidden actor always gives 0.
     */
    public int isTouched() {
        if (this.hidden == 1) {
            return 0;
        }
        if (SpriteManager.pointInRect(GameConfig.lensRadius, GameConfig.lensRadius, this.screenX, this.screenY - this.frames[this.kind][1][3], this.frames[this.kind][1][2], this.frames[this.kind][1][3])) {
            return 1;
        }
        return 0;
    }

    public void paint(Graphics g) {
        // Map-to-screen conversion, worked through: with lensRadius 10, zoom 16, mapX 12 and
        // lensX 0, screenX = 10 + (12 - 0 - 10) * 16 = 42.
        this.screenX = GameConfig.lensRadius + ((this.mapX - GameConfig.lensX - GameConfig.lensRadius) * GameConfig.zoom);
        this.screenY = GameConfig.lensRadius + ((this.mapY - GameConfig.lensY - GameConfig.lensRadius) * GameConfig.zoom);
        if (this.kind > 0 && this.active == 1 && this.kind != 6) {
            // The image id is reduced by 1 before getImage, the same as in the other drawing calls
            // of this method.
            SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.activeSpriteIds[this.kind] - 1), this.screenX, this.screenY, this.frames[this.kind][1][0], this.frames[this.kind][1][1], this.frames[this.kind][1][2], this.frames[this.kind][1][3], 36, 0);
        } else if (this.hidden != 1) {
            SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX, this.screenY, this.frames[this.kind][this.variant][0], this.frames[this.kind][this.variant][1], this.frames[this.kind][this.variant][2], this.frames[this.kind][this.variant][3], 36, 0);
            if (this.kind > 0 && this.kind != 6) {
                // 65280 is 0x00FF00, pure green.
                g.setColor(65280);
                if (GameCanvas.frameCount % 4 == 0) {
                    // Draws a 10-pixel disc centred on the anchor point, shown only on every
                    // fourth frame.
                    g.fillArc((this.screenX + this.anchors[this.kind - 1][0]) - 5, ((this.screenY - this.frames[this.kind][this.variant][3]) + this.anchors[this.kind - 1][1]) - 5, 10, 10, 0, 360);
                }
            }

            // On even frames each kind swaps two patches of its own sheet. For kind 1, the 16 by
            // 16 patch at source x 12 is drawn at screenX + 114, and the patch at source x 114 is
            // drawn at screenX + 12. The lights at the two spots trade places and then revert on
            // the next frame. Kinds 0 and 6 get no patches.
            switch (this.kind) {
                case 1:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 114, this.screenY - 6, 12, 42, 16, 16, 36, 0);
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 12, this.screenY - 6, 114, 42, 16, 16, 36, 0);
                    }
                    break;
                case 2:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 100, this.screenY - 4, 18, 33, 15, 15, 36, 0);
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 18, this.screenY - 4, 100, 33, 15, 15, 36, 0);
                    }
                    break;
                case 3:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 165, this.screenY - 3, 19, 33, 16, 16, 36, 0);
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 19, this.screenY - 3, 165, 33, 16, 16, 36, 0);
                    }
                    break;
                case 4:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 99, this.screenY - 3, 17, 30, 17, 19, 36, 0);
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 17, this.screenY - 3, 99, 30, 17, 19, 36, 0);
                    }
                    break;
                case 5:
                    if (GameCanvas.frameCount % 2 == 0) {
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 167, this.screenY - 6, 27, 105, 19, 18, 36, 0);
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 27, this.screenY - 6, 167, 105, 19, 18, 36, 0);
                        // Kind 5 also repeats the patch at source x 167 at a third spot, screenX +
                        // 204.
                        SpriteManager.drawImageRegionTo(g, SpriteManager.getImage(this.spriteIds[this.kind] - 1), this.screenX + 204, this.screenY - 6, 167, 105, 19, 18, 36, 0);
                    }
                    break;
            }
        }
    }
}
