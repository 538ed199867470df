/*
 * File helpers: making an empty file under the app's private photos folder, and deleting a file or
 * a whole directory tree.
 */
package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import rs.lib.RsDebug;

public class FileUtil {
    /**
     * A new empty file in the files dir's "photos" folder, which the app's FileProvider exposes;
     * null when it cannot be made.
     */
    public static File createFile(Context context, String baseName, String ext) {
        File dir = new File(context.getFilesDir(), "photos");
        File file = new File(dir, baseName + ext);
        try {
            // The mkdirs result is ignored. If the folder can't be made, createNewFile throws and
            // null is returned.
            dir.mkdirs();
            file.createNewFile();
            return file;
        } catch (IOException e) {
            RsDebug.logException(e);
            return null;
        }
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first because File.delete fails on a non-empty directory. listFiles is
            // null for a plain file, which is then just deleted.
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }
}
