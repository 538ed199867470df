/*
 * A display object that shows one texture region, fixed at construction.
 */
package rs.lib.gl;

public class Image extends DisplayObject {
    private final TextureRegion region;

    public Image(TextureRegion region) {
        this.region = region;
    }

    public TextureRegion getRegion() {
        return region;
    }
}
