/*
 * Deletes, on a worker, the local folder of each given server landscape. Each folder is found by
 * the short id taken from its url.
 */
package yo.lib.stage.landscape;

import java.io.File;
import java.util.List;

import rs.lib.task.WorkerTask;

import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.util.FileUtil;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Deletes the downloaded folders of the given photo landscapes, off the main thread.
 */
public class RemoveLandscapeFilesTask extends WorkerTask<Object> {
    private final List<String> landscapeUrls;
    private final File landscapeDir;

    public RemoveLandscapeFilesTask(List<String> landscapeUrls) {
        this.landscapeUrls = landscapeUrls;
        // Resolved once in the constructor, on the creating thread, before the task runs.
        landscapeDir = LandscapeServer.resolveFile("landscape");
        setName("RemoveLandscapeFilesTask");
    }

    @Override
    protected void doRun() {
        for (String url : landscapeUrls) {
            File dir = new File(landscapeDir, PhotoLandscape.parseShortId(url));
            // Urls with no folder on disk are skipped, so running the task again for the same urls
            // does nothing more.
            if (dir.exists()) FileUtil.deleteRecursive(dir);
        }
    }
}
