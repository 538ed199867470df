/*
 * Small helpers: null-safe equality, float parsing that yields NaN instead of throwing, and stack
 * traces turned into text for error messages.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RsUtil {
    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; a null and a non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * NaN for null or unparsable text.
     */
    public static float parseFloat(String s) {
        if (s == null) return Float.NaN;
        try {
            // Also accepts the texts "NaN" and "Infinity", which give those values.
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    public static String stackTraceToString(Throwable e) {
        return stackTraceToString(e, false);
    }

    /**
     * With causes, the whole chain is printed; otherwise only the throwable's own frames.
     */
    public static String stackTraceToString(Throwable e, boolean causes) {
        if (e == null) return "null";
        // Prints the throwable's toString and its own frames, with no Caused by sections.
        if (!causes) {
            StringBuilder sb = new StringBuilder(e.toString());
            for (StackTraceElement element : e.getStackTrace()) sb.append("\n\tat ").append(element);
            return sb.toString();
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
