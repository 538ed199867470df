/*
 * Throws NullPointerException with the given message when the object is null; otherwise does
 * nothing.
 */
package rs.lib.util;

public class Assert {
    public static void notNull(Object object, String message) {
        if (object == null) throw new NullPointerException(message);
    }
}
