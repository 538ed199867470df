/*
 * Subclasses keep their state in one JSONObject and implement doValidate. Calls to invalidate
 * before activate only set a flag, which activate turns into a posted validation. After that, at
 * most one validation is pending at a time, so a burst of invalidations gives one doValidate and
 * one onChange on the main thread.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.AppRuntime;
import rs.lib.event.Signal;

/**
 * A model kept as one JSON tree. invalidate() marks it changed; once activated, the changes are
 * validated and published on the main thread, several invalidations at a time.
 */
public abstract class JsonDataModel {
    public Signal onChange = new Signal();
    private JSONObject data = new JSONObject();
    private boolean invalid;
    private boolean activated;
    private boolean validationPosted;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        if (Thread.currentThread() != AppRuntime.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        setDataNoAssert(data);
    }

    public void setDataNoAssert(JSONObject data) {
        // A null tree becomes an empty object, so getData never returns null.
        this.data = data != null ? data : new JSONObject();
    }

    public void activate() {
        activated = true;
        if (invalid) invalidate();
    }

    public void invalidate() {
        invalid = true;
        if (!activated || validationPosted) return;
        validationPosted = true;
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                // The flag is cleared before apply, so an invalidation from doValidate or from an
                // onChange listener posts a new pass.
                validationPosted = false;
                apply();
            }
        });
    }

    /**
     * Validates pending changes, then dispatches onChange.
     */
    public void apply() {
        if (invalid) {
            invalid = false;
            doValidate();
        }
        onChange.dispatch(null);
    }

    protected abstract void doValidate();
}
