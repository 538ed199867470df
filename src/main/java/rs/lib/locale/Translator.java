/*
 * Looks up translations in one shared table. A missing key, a null key or an empty translation,
 * such as {"Cancel": ""}, gives the key back.
 */
package rs.lib.locale;

import java.util.HashMap;
import java.util.Map;

public class Translator {
    /**
     * Replaced whole by RsLocale.loadTranslation, so readers on any thread see a complete table.
     */
    static volatile Map<String, String> table = new HashMap<>();

    /**
     * The translation of the English key, or the key itself when there is none.
     */
    public static String translate(String key) {
        String value = key == null ? null : table.get(key);
        return value == null || value.isEmpty() ? key : value;
    }
}
