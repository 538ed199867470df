/*
 * Cuts a source texture region into a three-by-three grid of sub-regions, so that corners, edges
 * and centre can be drawn separately. The caller's grid rectangle gives the left column width and
 * top row height as x and y, and the middle cell size as width and height. It is copied and
 * divided by the texture's scale, and the right column and bottom row take whatever the source
 * region has left over. All nine regions are built once in the constructor, share the source
 * texture, and are only read afterwards through getters.
 */
package rs.lib.sprite;

import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureRegion;

public class NineSliceGrid {
    private TextureRegion sourceRegion;
    /**
     * Scaled copy of the caller's rectangle; getters return this copy, and changing it later does
     * not recompute the nine regions.
     */
    private Rectangle gridRect;
    private TextureRegion topLeft;
    private TextureRegion topCenter;
    private TextureRegion topRight;
    private TextureRegion middleLeft;
    private TextureRegion middleCenter;
    private TextureRegion middleRight;
    private TextureRegion bottomLeft;
    private TextureRegion bottomCenter;
    private TextureRegion bottomRight;

    public NineSliceGrid(TextureRegion sourceRegion, Rectangle gridRect) {
        this.sourceRegion = sourceRegion;
        // A new Rectangle is built here so that the divisions below never alter the rectangle the
        // caller passed in.
        this.gridRect = new Rectangle(gridRect.x, gridRect.y, gridRect.width, gridRect.height);
        // Example: with scale 2, a grid rect of (20, 10, 40, 30) becomes (10, 5, 20, 15) before
        // any cell is cut.
        float scale = sourceRegion.getTexture().scale;
        this.gridRect.x /= scale;
        this.gridRect.y /= scale;
        this.gridRect.width /= scale;
        this.gridRect.height /= scale;

        Rectangle sourceRect = sourceRegion.getRect();
        Texture tex = sourceRegion.getTexture();
        float sx = sourceRect.x;
        float sy = sourceRect.y;
        float sw = sourceRect.width;
        float sh = sourceRect.height;

        float leftWidth = this.gridRect.x;
        float topHeight = this.gridRect.y;
        float middleWidth = this.gridRect.width;
        float middleHeight = this.gridRect.height;
        // The right column and bottom row are remainders. Example: a source width of 64 with left
        // 10 and middle 20 leaves a right width of 34.
        float rightWidth = sw - (leftWidth + middleWidth);
        float bottomHeight = sh - (topHeight + middleHeight);

        // Every cell is offset from the source region's own origin (sx, sy), so the cells land
        // inside that region's area of the atlas and not at the texture's corner.
        topLeft = new TextureRegion(tex, new Rectangle(sx, sy, leftWidth, topHeight));
        // mx and rx are the x starts of the middle and right columns, and my and by are the y
        // starts of the middle and bottom rows. The top row sits at the smallest y.
        float mx = sx + leftWidth;
        topCenter = new TextureRegion(tex, new Rectangle(mx, sy, middleWidth, topHeight));
        float rx = mx + middleWidth;
        topRight = new TextureRegion(tex, new Rectangle(rx, sy, rightWidth, topHeight));
        float my = sy + topHeight;
        middleLeft = new TextureRegion(tex, new Rectangle(sx, my, leftWidth, middleHeight));
        middleCenter = new TextureRegion(tex, new Rectangle(mx, my, middleWidth, middleHeight));
        middleRight = new TextureRegion(tex, new Rectangle(rx, my, rightWidth, middleHeight));
        float by = my + middleHeight;
        bottomLeft = new TextureRegion(tex, new Rectangle(sx, by, leftWidth, bottomHeight));
        bottomCenter = new TextureRegion(tex, new Rectangle(mx, by, middleWidth, bottomHeight));
        bottomRight = new TextureRegion(tex, new Rectangle(rx, by, rightWidth, bottomHeight));
    }


    public TextureRegion getBottomCenter() {
        return bottomCenter;
    }

    public TextureRegion getBottomLeft() {
        return bottomLeft;
    }

    public TextureRegion getBottomRight() {
        return bottomRight;
    }

    public TextureRegion getMiddleCenter() {
        return middleCenter;
    }

    public TextureRegion getMiddleLeft() {
        return middleLeft;
    }

    public TextureRegion getMiddleRight() {
        return middleRight;
    }

    public Rectangle getGridRect() {
        return gridRect;
    }

    public TextureRegion getSourceRegion() {
        return sourceRegion;
    }

    public TextureRegion getTopCenter() {
        return topCenter;
    }

    public TextureRegion getTopLeft() {
        return topLeft;
    }

    public TextureRegion getTopRight() {
        return topRight;
    }
}
