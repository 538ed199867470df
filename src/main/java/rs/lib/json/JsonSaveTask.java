/*
 * Turns the tree into text on the starting thread, then writes it on the worker. The text goes
 * first to path + ".tmp"; then the current file becomes path + ".oldFile" and the temporary file
 * takes its name.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import rs.lib.task.WorkerTask;

/**
 * Writes a JSON tree to a file off the main thread; the previous file is kept as path + ".oldFile".
 */
public class JsonSaveTask extends WorkerTask<Object> {
    private final String path;
    private final JSONObject data;
    private String text;

    public JsonSaveTask(String path, JSONObject data) {
        this.path = path;
        this.data = data;
        setName("JsonSaveTask, path=" + path);
    }

    @Override
    protected void doStart() {
        text = JsonUtil.stringify(data);
        // Serializing here, before the hand-off, means the worker never reads a JSONObject that
        // the caller may still be changing.
        super.doStart();
    }

    @Override
    protected void doRun() throws IOException {
        File file = new File(path);
        File temp = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        File old = new File(path + ".oldFile");
        if (file.exists()) {
            // Any earlier .oldFile is deleted first so the rename has a free target.
            old.delete();
            if (!file.renameTo(old)) throw new IOException("rename failed, " + file);
        }
        if (!temp.renameTo(file)) throw new IOException("rename failed, " + temp);
    }
}
