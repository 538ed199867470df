/*
 * Converts between "h:mm" offset text and hours as a float, with NaN standing for anything
 * unreadable in both directions.
 */
package rs.lib.time;

/**
 * Time-zone offsets as text: "2:00" = 2, "-5:00" = -5, "05:30" = 5.5.
 */
public class TimeZoneUtil {
    /**
     * The offset in hours; NaN for null or bad text.
     */
    public static float parseOffset(String text) {
        if (text == null) return Float.NaN;
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) s = s.substring(1);
        // Limit -1 keeps trailing empty parts, so "5:" splits into "5" and "" and fails instead of
        // reading as 5.
        String[] parts = s.split(":", -1);
        if (parts.length > 2) return Float.NaN;
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = parts.length == 2 ? Integer.parseInt(parts[1]) : 0;
            // Rejects a second sign: "--5" leaves "-5", whose hours are -5.
            if (hours < 0 || minutes < 0 || minutes >= 60) return Float.NaN;
            float value = hours + minutes / 60f;
            return negative ? -value : value;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * "01:00", "-05:00", "05:30"; null for NaN.
     */
    public static String formatOffset(float hours) {
        if (Float.isNaN(hours)) return null;
        // Rounds to whole minutes: 5.5 gives 330, printed as "05:30"; -5 gives 300 and a sign,
        // printed as "-05:00".
        int minutes = Math.round(Math.abs(hours) * 60);
        return String.format(java.util.Locale.US, "%s%02d:%02d", hours < 0 ? "-" : "", minutes / 60, minutes % 60);
    }
}
