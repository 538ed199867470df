/*
 * Keeps the frame array as given; getFrames returns that same array, so changing it changes the
 * clip.
 */
package rs.lib.gl;

/**
 * Shows one of its frames at a time.
 */
public class MovieClip extends DisplayObject {
    private final TextureRegion[] frames;

    public MovieClip(TextureRegion[] frames) {
        this.frames = frames;
    }

    public TextureRegion[] getFrames() {
        return frames;
    }
}
