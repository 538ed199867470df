package rs.lib.util;

public class UrlUtil {
    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file://");
    }
}
