/*
 * Pairs a texture with a rectangle of it. Both are fixed at construction, though the Rectangle
 * itself stays mutable.
 */
package rs.lib.gl;

/**
 * A rectangle of a texture, in texture pixels.
 */
public class TextureRegion {
    private final Texture texture;
    private final Rectangle rect;

    public TextureRegion(Texture texture, Rectangle rect) {
        this.texture = texture;
        this.rect = rect;
    }

    public Texture getTexture() {
        return texture;
    }

    public Rectangle getRect() {
        return rect;
    }
}
