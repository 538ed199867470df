package rs.lib.util;

import java.util.UUID;

public class j {
    /**
     * A fresh unique token, e.g. to defeat caches.
     */
    public static String a() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
