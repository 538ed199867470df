/*
 * Maps device language codes to translation keys with toYoLanguage and builds translation tables
 * from JSON assets. Each successful load publishes a whole new table to Translator. An English
 * load also becomes the base that later loads of other languages copy before adding their own
 * entries, so keys a language lacks keep their English text. setLocale and setLanguage only store
 * the codes.
 */
package rs.lib.locale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppRuntime;
import rs.lib.RsDebug;

/**
 * The current locale and its translation table. English is the base: loading "en" starts a fresh
 * table, loading another language overlays it on the English one.
 */
public class RsLocale {
    /**
     * Device codes kept whole as language keys; others are cut to the part before "-".
     */
    private static final String[] REGIONAL_KEYS = {"pt-BR"};
    private static Map<String, String> base = new HashMap<>();
    private static String locale;
    private static String language;

    /**
     * "de-DE" -> "de", "pt-BR" -> "pt-BR", "chs" -> "chs".
     */
    public static String toYoLanguage(String code) {
        if (code == null) return null;
        // Regional keys are matched first, ignoring case, so "PT-br" gives "pt-BR". Otherwise the
        // part before "-" is lowercased, so "EN-us" gives "en".
        for (String key : REGIONAL_KEYS) {
            if (key.equalsIgnoreCase(code)) return key;
        }
        int i = code.indexOf('-');
        return (i == -1 ? code : code.substring(0, i)).toLowerCase();
    }

    public static void setLocale(String code) {
        locale = code;
    }

    public static void setLanguage(String code) {
        language = code;
    }

    /**
     * Reads the asset, a JSON object {"English key": "translation"}; a missing or bad asset is
     * logged and leaves the table as it was.
     */
    public static void loadTranslation(String assetPath, String lang) {
        JSONObject json;
        try (InputStream in = AppRuntime.get().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // The whole asset is read before decoding, so multi-byte characters are never split.
            json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            RsDebug.error("RsLocale.loadTranslation() failed, path=" + assetPath + ", lang=" + lang, e.toString());
            return;
        }
        boolean english = "en".equals(toYoLanguage(lang));
        // A language loaded before any English load copies an empty base and has only its own
        // entries.
        Map<String, String> table = english ? new HashMap<String, String>() : new HashMap<>(base);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // Values that are not strings are skipped.
            if (value instanceof String) table.put(key, (String) value);
        }
        if (english) base = table;
        Translator.table = table;
    }
}
