/*
 * Collects key-value pairs and joins them into a URL query string.
 */
package rs.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters, kept in insertion order.
 */
public class Params {
    private final LinkedHashMap<String, String> map = new LinkedHashMap<>();

    /**
     * Putting an existing key replaces its value but keeps its first position.
     */
    public void put(String key, String value) {
        map.put(key, value);
    }

    /**
     * "k1=v1&k2=v2", URL-encoded.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The separator goes before every pair but the first, so the text never starts or
                // ends with '&'.
                if (sb.length() != 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                // A null value leaves the key with nothing after '=', and URLEncoder writes spaces
                // as '+', so {q: "a b", n: null} gives "q=a+b&n=".
                if (entry.getValue() != null) sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
