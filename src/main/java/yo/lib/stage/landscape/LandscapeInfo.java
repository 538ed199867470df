/*
 * Wraps a landscape id string and classifies it by prefix; the manifest and the user's local state
 * are attached later by whoever loads them. The static checks work on bare ids, so callers can
 * classify an id without an instance.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

/**
 * A landscape known to the app. The id tells its kind: a built-in (native) landscape
 * "com.yowindow.*", a server photo landscape "http...", or a local one "file://..." or "/...".
 */
public class LandscapeInfo {
    private static final String NATIVE_PREFIX = "com.yowindow.";
    private static final String FILE_SCHEME = "file://";
    private final String id;
    private LandscapeManifest manifest;
    private LocalLandscapeInfo localInfo;

    public LandscapeInfo(Uri uri) {
        // The id is the Uri's full string form, so every prefix test below sees the scheme exactly
        // as written.
        id = uri.toString();
    }

    public String getId() {
        return id;
    }

    /**
     * Null when not known.
     */
    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    /**
     * The user's state of this landscape (new, notified, unlocked), or null.
     */
    public LocalLandscapeInfo getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(LocalLandscapeInfo localInfo) {
        this.localInfo = localInfo;
    }

    public boolean isNative() {
        return id.startsWith(NATIVE_PREFIX);
    }

    public boolean isRemote() {
        return isServerLandscape(id);
    }

    public boolean isEditable() {
        return isLocalLandscape(id);
    }

    /**
     * The file path of a local landscape, otherwise null.
     */
    public String getLocalPath() {
        if (!isLocalLandscape(id)) return null;
        return id.startsWith(FILE_SCHEME) ? id.substring(FILE_SCHEME.length()) : id;
    }

    public static boolean isLocalLandscape(String id) {
        return id != null && (id.startsWith(FILE_SCHEME) || id.startsWith("/"));
    }

    public static boolean isServerLandscape(String id) {
        // Any id starting with http matches, https included. A null id is neither local nor
        // remote.
        return id != null && id.startsWith("http");
    }
}
