/*
 * Fetches a zip over HTTP on WorkerTask's background thread, writes its entries flat into one
 * directory, then checks that both expected files exist. doRun opens the connection and applies
 * the timeouts when withTimeout was set before start. It rejects any status but 200, streams the
 * body through unzip and always disconnects. A missing file or any IOException becomes the task's
 * error through WorkerTask.
 */
package rs.lib.sprite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.task.WorkerTask;

/**
 * Downloads the zip of a sprite tree on a background thread and unpacks it into the directory, so
 * that <fileName>_<version>.png and .bin are there; finishes on the starting thread.
 */
public class SpriteTreeZipDownloadTask extends WorkerTask<Object> {
    /**
     * Twenty seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Limits the connect and the read time; without it the connection waits as long as it takes.
     */
    public boolean withTimeout;
    private final String fileName;
    private final int version;
    private final String zipUrl;
    private final File directory;

    public SpriteTreeZipDownloadTask(String fileName, int version, String zipUrl, File directory) {
        this.fileName = fileName;
        this.version = version;
        this.zipUrl = zipUrl;
        this.directory = directory;
        // WorkerTask names its background thread after this name.
        setName("SpriteTreeZipDownloadTask, zipUrl=" + zipUrl);
    }

    @Override
    protected void doRun() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(zipUrl).openConnection();
        if (withTimeout) {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ", url=" + zipUrl);
            unzip(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // E.g. fileName "tree" and version 3 require tree_3.png and tree_3.bin; other files from
        // the zip stay on disk but are not checked.
        String base = fileName + "_" + version;
        for (String ext : new String[]{".png", ".bin"}) {
            if (!new File(directory, base + ext).isFile()) throw new IOException(base + ext + " missing in " + zipUrl);
        }
    }

    // entries are written flat into the directory, by their file names
    private void unzip(InputStream in) throws IOException {
        directory.mkdirs();
        byte[] buffer = new byte[8192];
        // Closing the zip stream also closes the connection's input stream it wraps.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the last path component is kept, so "a/b/tree_3.png" lands as
                // directory/tree_3.png; two entries with the same name overwrite each other, and
                // the later one wins.
                try (OutputStream out = new FileOutputStream(new File(directory, new File(entry.getName()).getName()))) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            }
        }
    }
}
