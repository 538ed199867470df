/*
 * Keeps one key string in a private preferences file, created on the first request from
 * IdUtil.uniqueId and reused after that. It reads the preferences through AppRuntime, so
 * AppRuntime.init must have run before any call.
 */
package rs.lib.cache;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.AppRuntime;
import rs.lib.util.IdUtil;

/**
 * The key of the app's caches, kept in the preferences.
 */
public class CacheKeyStore {
    private static final String PREFS = "cache_key_store";
    private static final String KEY = "key";
    private static CacheKeyStore instance;

    public static synchronized CacheKeyStore geti() {
        if (instance == null) instance = new CacheKeyStore();
        return instance;
    }

    /**
     * Creates and stores a key when there is none.
     */
    public String getKey() {
        String key = prefs().getString(KEY, null);
        if (key == null) {
            key = IdUtil.uniqueId();
            setKey(key);
        }
        return key;
    }

    public void setKey(String key) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putString(KEY, key).apply();
    }

    private SharedPreferences prefs() {
        return AppRuntime.get().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
