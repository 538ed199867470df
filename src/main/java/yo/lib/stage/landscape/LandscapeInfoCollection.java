/*
 * A process-wide registry of LandscapeInfo by id, guarded by the instance lock, that also carries
 * the user's per-landscape state. readJson merges stored state in and writeJson emits it back in
 * the same shape, so the two round-trip. Listeners on onLocalInfoChange are always notified on the
 * main thread, whatever thread reports the change.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppRuntime;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;

/**
 * All landscapes known to the app, by id. The built-in ones are put first; the user's state of
 * each (LocalLandscapeInfo) is read from and written to the options.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection instance;

    /**
     * True while the host loads.
     */
    public boolean isInitializing;
    /**
     * Fired on the main thread when local infos change.
     */
    public final Signal onLocalInfoChange = new Signal();
    /**
     * A LinkedHashMap keeps first-insertion order. Replacing an existing id keeps its place, and
     * ids first seen in readJson go to the end.
     */
    private final LinkedHashMap<String, LandscapeInfo> map = new LinkedHashMap<>();

    /**
     * Needs no context: first used before the runtime exists.
     */
    public static synchronized LandscapeInfoCollection geti() {
        // Lazy creation under the class lock, so two threads calling at once still share one
        // instance.
        if (instance == null) instance = new LandscapeInfoCollection();
        return instance;
    }

    /**
     * Null when absent or when id is null.
     */
    public synchronized LandscapeInfo get(String id) {
        return id == null ? null : map.get(id);
    }

    public synchronized void put(LandscapeInfo info) {
        map.put(info.getId(), info);
    }

    public synchronized ArrayList<LandscapeInfo> getAll() {
        // A snapshot copy, so callers can iterate without holding the lock while other threads
        // put.
        return new ArrayList<>(map.values());
    }

    public LocalLandscapeInfo getLocalInfo(String id) {
        LandscapeInfo info = get(id);
        return info == null ? null : info.getLocalInfo();
    }

    /**
     * Fires onLocalInfoChange on the main thread, posted when called from another thread.
     */
    public void dispatchLocalInfoChange() {
        ThreadController main = AppRuntime.get().mainThreadController;
        // Compares against the main controller's thread. From any other thread the dispatch is
        // posted and runs later, so the caller returns before listeners see it.
        if (Thread.currentThread() != main.getThread()) {
            main.post(new Runnable() {
                public void run() {
                    onLocalInfoChange.dispatch(null);
                }
            });
            return;
        }
        onLocalInfoChange.dispatch(null);
    }

    /**
     * Merges stored local infos into the collection; unknown ids get a new info.
     */
    public synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // getString throws when id is missing, stopping the merge midway with the earlier
            // entries already applied.
            String id = json.getString("id");
            LandscapeInfo info = map.get(id);
            if (info == null) {
                info = new LandscapeInfo(Uri.parse(id));
                map.put(id, info);
            }
            // Each entry replaces the whole local info with a fresh one; landscapes absent from
            // the array keep theirs.
            LocalLandscapeInfo local = new LocalLandscapeInfo(id);
            local.readJson(json);
            info.setLocalInfo(local);
        }
    }

    /**
     * Writes the local info of each landscape that has one.
     */
    public synchronized void writeJson(JSONArray array) {
        try {
            for (LandscapeInfo info : map.values()) {
                LocalLandscapeInfo local = info.getLocalInfo();
                if (local == null) continue;
                JSONObject json = new JSONObject();
                local.writeJson(json);
                array.put(json);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
