/*
 * Builds a LandscapeInfo for each sub-folder of landscapeDir on a loader background thread, sorted
 * by path. landscapeDir must be set before loading starts.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * Lists the user landscapes in landscapeDir: each folder is a landscape, its id the folder's
 * file:// URL and its name the folder name.
 */
public class LocalLandscapeInfoLoader extends AsyncTaskLoader<List<LandscapeInfo>> {
    public File landscapeDir;

    public LocalLandscapeInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start reloads from disk.
        forceLoad();
    }

    @Override
    public List<LandscapeInfo> loadInBackground() {
        List<LandscapeInfo> list = new ArrayList<>();
        // listFiles returns null when landscapeDir is not a readable directory, which gives an
        // empty list.
        File[] dirs = landscapeDir.listFiles(File::isDirectory);
        if (dirs == null) return list;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            LandscapeInfo info = new LandscapeInfo(Uri.fromFile(dir));
            info.setManifest(new LandscapeManifest(dir.getName()));
            list.add(info);
        }
        return list;
    }
}
