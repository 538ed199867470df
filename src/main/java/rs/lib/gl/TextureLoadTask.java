/*
 * doStart either reuses a live texture from the static cache or decodes the file with
 * BitmapFactory. It then finishes the task, or ends it with an RsError when decoding gives null.
 * Only loads built with cached set read and fill the cache. The map is shared by every task on any
 * thread, so each access holds its lock.
 */
package rs.lib.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

import rs.lib.RsError;
import rs.lib.render.Renderer;

/**
 * Decodes a PNG file into a texture, on the thread that starts it (the GL thread in the app).
 */
public class TextureLoadTask extends TextureTask {
    // one texture per path, for the loads that ask for the cache
    private static final HashMap<String, Texture> cache = new HashMap<>();

    private final String path;
    private final boolean cached;

    /**
     * The renderer draws nothing, so the texture is not bound to it.
     */
    public TextureLoadTask(Renderer renderer, String path, boolean cached) {
        this.path = path;
        this.cached = cached;
        setName("TextureLoadTask, path=" + path);
    }

    @Override
    protected void doStart() {
        if (cached) {
            synchronized (cache) {
                Texture t = cache.get(path);
                // a disposed texture is loaded again
                if (t != null && !t.isDisposed()) {
                    texture = t;
                    finish();
                    return;
                }
            }
        }
        // Decoding happens outside the cache lock, so a slow file does not block other loads.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            errorFinish(new RsError("error", "texture not loaded, path=" + path));
            return;
        }
        texture = new Texture(bitmap);
        if (cached) {
            synchronized (cache) {
                cache.put(path, texture);
            }
        }
        finish();
    }
}
