/*
 * Maps user landscapes to disk. There is one base directory in external or internal app storage,
 * and each landscape folder holds one fixed file name per kind. A preview file sits in the cache
 * directory, named after the landscape id.
 */
package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Where the user's landscapes are kept: a folder per landscape holding its photo (kind 2) and,
 * once the sky is erased, its sky mask (kind 4).
 */
public class LandscapeStorage {
    public static final int USER_LANDSCAPES = 1;
    public static final int PHOTO = 2;
    public static final int SKY_MASK = 4;
    private final Context context;

    public LandscapeStorage(Context context) {
        this.context = context;
    }

    /**
     * The user landscapes directory (USER_LANDSCAPES, the only directory kind): in the external
     * files dir, or in the files dir when there is no external storage.
     */
    public String getDirPath(int kind) {
        // The same path is returned whatever kind is passed. getExternalFilesDir returns null when
        // shared storage is unavailable, hence the fallback to the internal files directory.
        File dir = context.getExternalFilesDir("landscapes");
        if (dir == null) dir = new File(context.getFilesDir(), "landscapes");
        return dir.getPath();
    }

    public static String getFileName(int kind) {
        // Any kind other than SKY_MASK, USER_LANDSCAPES included, gets photo.jpg.
        return kind == SKY_MASK ? "mask.png" : "photo.jpg";
    }

    public boolean hasFile(int kind, String localPath) {
        // localPath is a landscape folder, such as LandscapeInfo.getLocalPath() gives. Only
        // existence is checked, not content.
        return new File(localPath, getFileName(kind)).exists();
    }

    /**
     * The cached preview image of a landscape.
     */
    public File getPreviewFile(LandscapeInfo info) {
        // Equal ids always map to the same name. The hash is printed unsigned, so a hashCode of -1
        // gives preview_ffffffff.jpg.
        return new File(context.getCacheDir(), "preview_" + Integer.toHexString(info.getId().hashCode()) + ".jpg");
    }
}
