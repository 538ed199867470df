/*
 * Builds paths under the app's files directory and photo landscape URLs from short ids.
 */
package yo.lib.model.server;

import java.io.File;

import rs.lib.AppRuntime;

/**
 * Where photo landscapes come from and where their downloads are kept.
 */
public class LandscapeServer {
    /**
     * @return the file or folder name in the app's files dir ("landscape" holds one folder per short id)
     */
    public static File resolveFile(String name) {
        return new File(AppRuntime.get().getContext().getFilesDir(), name);
    }

    /**
     * @return the photo landscape's URL, also its LandscapeInfo id; PhotoLandscape.parseShortId inverts it
     */
    public static String resolvePhotoLandscapeUrl(String shortId) {
        // The short id is appended as is, with no encoding.
        return "http://landscape.server.example/photo/" + shortId;
    }
}
