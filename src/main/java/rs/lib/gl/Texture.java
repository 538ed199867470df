/*
 * Wraps a bitmap and reads its size once in the constructor, so width and height stay readable
 * after dispose. dispose recycles the bitmap and drops it, which makes isDisposed true, and a
 * second call does nothing more.
 */
package rs.lib.gl;

import android.graphics.Bitmap;

/**
 * A decoded image. Nothing is uploaded to GL: the renderer draws nothing.
 */
public class Texture {
    public final int width;
    public final int height;
    /**
     * Pixels of the texture per unscaled unit.
     */
    public float scale = 1;
    public int filtering;
    private Bitmap bitmap;

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public void dispose() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    public boolean isDisposed() {
        return bitmap == null;
    }
}
