/*
 * Reads a whole file into a ByteBuffer and turns it into a flatbuffer root table through the
 * supplied factory. It finishes synchronously inside start(), so listeners have run by the time
 * start() returns. Loads created with cached=true share one static map keyed by path: a hit skips
 * the disk and hands back the same table instance, and a miss stores the new table after building
 * it. A read failure ends the task with an RsError and leaves getResult() null.
 */
package rs.lib.sprite.data;

import com.google.flatbuffers.Table;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;

import rs.lib.RsError;
import rs.lib.task.Task;

/**
 * Reads a flatbuffer file and makes its root table with the factory, on the starting thread.
 */
public class FlatBufferLoadTask<T extends Table> extends Task {
    public interface TableFactory {
        Table create(ByteBuffer byteBuffer);
    }

    // one root table per path, for the loads that ask for the cache
    private static final HashMap<String, Table> cache = new HashMap<>();

    private final String path;
    private final boolean cached;
    private final TableFactory factory;
    private T result;

    public FlatBufferLoadTask(String path, boolean cached, TableFactory factory) {
        this.path = path;
        this.cached = cached;
        this.factory = factory;
        setName("FlatBufferLoadTask, path=" + path);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doStart() {
        // The map is locked only around the lookup and the put; the file read and the factory call
        // run without the lock.
        synchronized (cache) {
            if (cached && cache.containsKey(path)) {
                result = (T) cache.get(path);
                finish();
                return;
            }
        }
        ByteBuffer data;
        try {
            data = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            errorFinish(new RsError("error", "file not read, path=" + path + ", " + e));
            return;
        }
        // Unchecked cast: the factory must return a T, or the ClassCastException surfaces where
        // getResult() is used.
        result = (T) factory.create(data);
        if (cached) {
            synchronized (cache) {
                cache.put(path, result);
            }
        }
        finish();
    }

    public T getResult() {
        return result;
    }
}
