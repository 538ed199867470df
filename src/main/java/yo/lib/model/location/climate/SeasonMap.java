/*
 * Parses a season calendar string into parallel lists of month-day pairs and season names.
 * Malformed entries are skipped with a logged error, and toString writes the rest back in one
 * form.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.RsDebug;

/**
 * The dates a location's seasons start, "MM.DD:season/MM.DD:season/..."; a space may stand for
 * the ':' (the built-in defaults use it). toString gives the ':' form.
 */
public class SeasonMap {
    private final List<int[]> myDates = new ArrayList<>();
    private final List<String> mySeasons = new ArrayList<>();

    public SeasonMap(String text) {
        for (String entry : text.split("/")) {
            // Example: "03.21 spring" and "03.21:spring" both split into ["03.21", "spring"], and
            // the date then splits into 3 and 21.
            String[] parts = entry.trim().split("[: ]+");
            String[] date = parts[0].split("\\.");
            // An entry needs exactly one dotted date and one name; anything else is skipped, which
            // keeps the two lists aligned.
            if (parts.length != 2 || date.length != 2) {
                RsDebug.error("SeasonMap, bad entry", "text=" + text);
                continue;
            }
            myDates.add(new int[] {Integer.parseInt(date[0]), Integer.parseInt(date[1])});
            mySeasons.add(parts[1]);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < myDates.size(); i++) {
            if (i != 0) b.append('/');
            // Two-digit padding turns a stored 3 and 1 back into "03.01".
            b.append(String.format(Locale.US, "%02d.%02d:%s", myDates.get(i)[0], myDates.get(i)[1], mySeasons.get(i)));
        }
        return b.toString();
    }
}
