/*
 * Subclasses set texture before finishing; getTexture stays null until then.
 */
package rs.lib.gl;

import rs.lib.task.Task;

/**
 * A task that ends with a texture.
 */
public abstract class TextureTask extends Task {
    protected Texture texture;

    public Texture getTexture() {
        return texture;
    }
}
