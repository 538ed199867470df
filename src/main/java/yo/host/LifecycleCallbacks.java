/*
 * Counts started activities, so the host is deactivated only when the count falls to zero, as when
 * the app goes to the background. A switch between activities keeps the count above zero, because
 * the new activity starts before the old one stops. Host.getInstance() is checked for null on each
 * call.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activates the host when an activity resumes and deactivates it when the last started activity
 * stops. Registered in the Host constructor, so it must not use the host before an activity exists.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Host host = Host.getInstance();
        // Runs on every resume, so activate() is called again each time one activity follows
        // another.
        if (host != null) host.activate();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        Host host = Host.getInstance();
        if (startedCount == 0 && host != null) host.deactivate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
