/*
 * Every reader goes through findNode, which splits the path on "/" and walks JSONObject children,
 * so "a/b" means json.opt("a").opt("b"). The typed readers then check the node's class and give
 * null or a default on a mismatch. Writers go through putNode, which creates or replaces the
 * objects on the way to the last name before storing the value there.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.util.RsUtil;

/**
 * Helpers for JSON trees addressed by "/"-separated paths. Readers are null-safe: a null parent
 * or a missing node gives null.
 */
public class JsonUtil {

    public static Object findNode(JSONObject json, String path) {
        if (json == null || path == null) return null;
        Object node = json;
        for (String name : path.split("/")) {
            // A missing key or a non-object value along the way ends the walk with null; for
            // example, "a/b" in {"a": 5} gives null.
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(name);
        }
        // A JSON null at the end reads as missing.
        return node == JSONObject.NULL ? null : node;
    }

    public static JSONObject findObject(JSONObject json, String path) {
        Object node = findNode(json, path);
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    public static JSONArray findArray(JSONObject json, String path) {
        Object node = findNode(json, path);
        return node instanceof JSONArray ? (JSONArray) node : null;
    }

    public static JSONObject getObject(JSONObject json, String path) {
        return findObject(json, path);
    }

    /**
     * With create, missing objects on the path are added.
     */
    public static JSONObject getObject(JSONObject json, String path, boolean create) {
        // Without create, or with no tree, this is a plain lookup.
        if (!create || json == null) return findObject(json, path);
        JSONObject node = json;
        for (String name : path.split("/")) {
            // optJSONObject also returns null for a value that is not an object, so such a value
            // on the path is replaced: {"a": 1} with "a/b" becomes {"a": {"b": {}}}.
            JSONObject child = node.optJSONObject(name);
            if (child == null) {
                child = new JSONObject();
                put(node, name, child);
            }
            node = child;
        }
        return node;
    }

    public static JSONObject requireObject(JSONObject json, String path) {
        return getObject(json, path, true);
    }

    public static JSONArray getArray(JSONObject json, String path, boolean create) {
        JSONArray array = findArray(json, path);
        // With create, a non-array value at the path is overwritten by the new empty array.
        if (array != null || !create || json == null) return array;
        array = new JSONArray();
        putArray(json, path, array);
        return array;
    }

    public static String getString(JSONObject json, String path) {
        Object node = findNode(json, path);
        // Any node is turned into text: 5 gives "5", and an object gives its JSON text.
        return node == null ? null : node.toString();
    }

    public static int getInt(JSONObject json, String path, int def) {
        Object node = findNode(json, path);
        // Numbers are truncated toward zero, so 3.9 gives 3. A string is trimmed and parsed, so "
        // 42 " gives 42, while "4.2", booleans and missing nodes give def.
        if (node instanceof Number) return ((Number) node).intValue();
        if (node instanceof String) {
            try {
                return Integer.parseInt(((String) node).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * NaN when the node is missing or not a number.
     */
    public static float getFloat(JSONObject json, String path) {
        Object node = findNode(json, path);
        if (node instanceof Number) return ((Number) node).floatValue();
        return RsUtil.parseFloat(node instanceof String ? (String) node : null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(JSONObject json, String path, String value) {
        if (value == null) removeNode(json, path);
        else putNode(json, path, value);
    }

    public static void putInt(JSONObject json, String path, int value) {
        putNode(json, path, value);
    }

    public static void putObject(JSONObject json, String path, JSONObject value) {
        putNode(json, path, value);
    }

    public static void putArray(JSONObject json, String path, JSONArray value) {
        putNode(json, path, value);
    }

    public static void removeNode(JSONObject json, String path) {
        int i = path.lastIndexOf('/');
        // Without "/" the path is a key of json itself. A missing parent leaves the tree
        // unchanged.
        JSONObject parent = i == -1 ? json : findObject(json, path.substring(0, i));
        if (parent != null) parent.remove(path.substring(i + 1));
    }

    public static String stringify(JSONObject json) {
        return String.valueOf(json);
    }

    private static void putNode(JSONObject json, String path, Object value) {
        int i = path.lastIndexOf('/');
        // "a/b/c" stores under key "c" of the object at "a/b", creating that object if needed.
        JSONObject parent = i == -1 ? json : getObject(json, path.substring(0, i), true);
        put(parent, path.substring(i + 1), value);
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            // A JSONException, such as the one thrown for a NaN number, is rethrown unchecked.
            json.put(name, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
