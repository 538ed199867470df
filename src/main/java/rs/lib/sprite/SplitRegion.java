/*
 * Cuts a texture region into three consecutive strips along one axis. The first two sizes are
 * given and the third takes the remainder. Both given sizes are divided by the texture's scale
 * first. The orientation string picks horizontal strips (laid side by side along x, each with the
 * full height) or vertical strips (stacked along y, each with the full width). Any other string
 * leaves all three regions null and remainingSize at 0. The three-argument constructor uses
 * horizontal.
 */
package rs.lib.sprite;

import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureRegion;
import rs.lib.util.RsUtil;

/**
 * splits texture into 3 sections: 1st, 2nd, 3rd
 */
public class SplitRegion {
    /**
     * These are the only values the four-argument constructor recognises; it compares them with
     * RsUtil.equal.
     */
    public static String orientationHorizontal = "horizontal";
    public static String orientationVertical = "vertical";
    private String orientation;
    /**
     * Holds the size after division by the texture scale, not the value passed to the constructor.
     */
    private float firstSize;
    private TextureRegion firstRegion;
    private TextureRegion secondRegion;
    private TextureRegion thirdRegion;
    private TextureRegion sourceRegion;

    /**
     * Extent of the third strip. Example: width 100, scale 1, first 20, second 30 gives 100 - (20
     * + 30) = 50.
     */
    private float remainingSize;

    public SplitRegion(TextureRegion sourceRegion, float fixedSize, float secondSize) {
        this(sourceRegion, fixedSize, secondSize, orientationHorizontal);
    }

    public SplitRegion(TextureRegion sourceRegion, float attachedSize, float secondSize, String orientation) {
        // Example: with scale 2, sizes 40 and 20 become 20 and 10.
        float attachedSizeScaled = attachedSize/sourceRegion.getTexture().scale;
        float secondSizeScaled = secondSize/sourceRegion.getTexture().scale;
        this.sourceRegion = sourceRegion;
        this.firstSize = attachedSizeScaled;
        this.orientation = orientation;
        Rectangle sourceRectangle = sourceRegion.getRect();
        float sourceX = sourceRectangle.x;
        float sourceY = sourceRectangle.y;
        float sourceWidth = sourceRectangle.width;
        float sourceHeight = sourceRectangle.height;
        Texture tex = sourceRegion.getTexture();
        if (RsUtil.equal(orientation, orientationHorizontal)) {
            this.firstRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, this.firstSize, sourceHeight));
            // The x cursor moves past each strip, so the second strip starts where the first ends
            // and the third where the second ends.
            sourceX += this.firstSize;
            this.secondRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, secondSizeScaled, sourceHeight));
            sourceX += secondSizeScaled;
            remainingSize = sourceWidth - (this.firstSize + secondSizeScaled);
            this.thirdRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, remainingSize, sourceHeight));
        } else if (RsUtil.equal(orientation, orientationVertical)) {
            this.firstRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, sourceWidth, this.firstSize));
            sourceY += this.firstSize;
            this.secondRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, sourceWidth, secondSizeScaled));
            sourceY += secondSizeScaled;
            remainingSize = sourceHeight - (this.firstSize + secondSizeScaled);
            this.thirdRegion = new TextureRegion(tex, new Rectangle(sourceX, sourceY, sourceWidth, remainingSize));
        }
    }

    public String getOrientation() {
        return orientation;
    }

    public TextureRegion getFirstRegion() {
        return firstRegion;
    }

    /**
     * Returns the scaled size, for example 20 when 40 was passed and the texture scale is 2.
     */
    public float getFirstSize() {
        return firstSize;
    }

    public TextureRegion getThirdRegion() {
        return thirdRegion;
    }

    public float getRemainingSize() {
        return remainingSize;
    }

    public TextureRegion getSourceRegion() {
        return sourceRegion;
    }

    public TextureRegion getSecondRegion() {
        return secondRegion;
    }
}
