/*
 * Produces a random UUID as 32 hexadecimal characters, with its dashes removed.
 */
package rs.lib.util;

import java.util.UUID;

public class IdUtil {
    /**
     * A fresh unique token, e.g. to defeat caches.
     */
    public static String uniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
