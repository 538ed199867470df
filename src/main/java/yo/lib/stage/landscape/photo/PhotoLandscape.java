/*
 * Parses server landscape urls. With no '/' in a url, lastIndexOf gives -1 and the whole url is
 * returned.
 */
package yo.lib.stage.landscape.photo;

/**
 * A photo landscape from the server.
 */
public class PhotoLandscape {
    /**
     * The short id (the folder name) of a photo landscape url: the text after the last '/'.
     */
    public static String parseShortId(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
