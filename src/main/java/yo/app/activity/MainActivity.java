/*
 * Activity that hosts a single dock fragment, built once the Host has finished loading: a TV root
 * fragment on TV devices, otherwise MainFragment. A static flag detects a second instance created
 * while the first is still alive; that duplicate reports itself and finishes without building any
 * UI. Intents, focus, post-resume and back presses go to the dock fragment when it exists. Pause,
 * resume and configuration changes are republished as signals for other code.
 */
package yo.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.Window;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import rs.lib.DeviceInfo;
import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.R;
import yo.host.Host;
import yo.tv.TvRootFragment;

public class MainActivity extends AppCompatActivity {
    /**
     * True while no primary instance exists. The primary sets it false in onCreate and back to
     * true in onDestroy. Being static, it is shared by every instance in the process.
     */
    private static boolean firstInstanceAlive = true;
    private BaseFragment dockFragment;
    private EventListener hostLoadListener;
    public Signal configurationEvent = new Signal();
    public Signal pauseEvent = new Signal();
    public Signal resumeEvent = new Signal();
    /**
     * Starts true so the first onResume dispatches resumeEvent. After that, resumeEvent fires only
     * on a paused-to-resumed change.
     */
    private boolean paused = true;
    /**
     * Marks a duplicate so that its onDestroy does not reset the flag held by the live primary.
     */
    private boolean secondInstance;

    static {
        // Runs once per class load, before any instance inflates views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTaskRoot = this.isTaskRoot();
        boolean isBroughtToFront = (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        // For example, with no primary alive, an intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT in
        // an activity that is not task root counts as a duplicate. The same activity as task root
        // counts as first. While a primary is alive, every new instance is a duplicate.
        boolean isFirstInstance = firstInstanceAlive && (isTaskRoot || !isBroughtToFront);
        String debugInfo = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", new Object[]{Boolean.valueOf(isTaskRoot), Boolean.valueOf(isBroughtToFront), Boolean.valueOf(firstInstanceAlive)});
        RsDebug.log("MainActivity.onCreate() " + debugInfo);
        if (!isFirstInstance) {
            this.secondInstance = true;
            RsDebug.report("Second MainActivity instance opened", String.format("%s,Info=%s,Android=%d", new Object[]{debugInfo, Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.DEVICE + "_" + Build.MODEL, Integer.valueOf(Build.VERSION.SDK_INT)}));
            // The duplicate never sets content or a dock, so its forwarding methods find
            // dockFragment null and do nothing.
            this.finish();
        } else {
            firstInstanceAlive = false;
            // The window feature must be requested before setContentView. The action bar is then
            // hidden at once.
            this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
            this.getSupportActionBar().hide();
            this.setContentView(R.layout.main_activity);
            // The dock is built only after the host has loaded. The listener removes itself, so it
            // runs once; onDestroy removes it from an activity destroyed before that.
            if (Host.getInstance().loading) {
                Signal loadFinished = Host.getInstance().loadFinished;
                this.hostLoadListener = new EventListener() {
                    public void onEvent(Event event) {
                        Host.getInstance().loadFinished.remove(this);
                        MainActivity.this.initDock();
                    }
                };
                loadFinished.add(this.hostLoadListener);
            } else {
                this.initDock();
            }

        }
    }

    private void initDock() {
        RsDebug.log("MainActivity.onHostLoaded()");
        FirebaseDynamicLinks.getInstance().getDynamicLink(this.getIntent());
        this.dockFragment = (BaseFragment) this.getFragmentManager().findFragmentById(R.id.dock);
        // After recreation, the fragment manager restores the dock fragment, so a new one is
        // created only when none exists. This keeps a second fragment from stacking in the dock.
        if (this.dockFragment == null) {

            if (DeviceInfo.isTv) {
                this.dockFragment = new TvRootFragment();
                this.setTheme(R.style.YoTvTheme);
            } else {
                this.dockFragment = new MainFragment();
            }

            this.getFragmentManager().beginTransaction().replace(R.id.dock, this.dockFragment).commit();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        RsDebug.log("MainActivity.onDestroy()");
        this.dockFragment = null;
        Host.getInstance().loadFinished.remove(this.hostLoadListener);
        // Only the primary clears its hold on the static flag, which lets the next instance become
        // primary.
        if (!this.secondInstance) {
            firstInstanceAlive = true;
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.dockFragment != null) this.dockFragment.handleIntent(intent);
    }

    public void onPause() {
        super.onPause();
        RsDebug.log("MainActivity.onPause()");
        this.paused = true;
        this.pauseEvent.dispatch(null);
    }

    protected void onResume() {
        super.onResume();
        RsDebug.log("MainActivity.onResume()");
        if (this.paused) {
            this.paused = false;
            this.resumeEvent.dispatch(null);
        }
    }

    protected void onRestart() {
        super.onRestart();
        RsDebug.log("MainActivity.onRestart()");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.dockFragment != null) this.dockFragment.onWindowFocus(hasFocus);
    }

    public void onPostResume() {
        super.onPostResume();
        if (this.dockFragment != null) this.dockFragment.onPostResume();
    }

    public void onBackPressed() {
        if (this.dockFragment == null || !this.dockFragment.handleBackPressed()) {
            // If the fragment does not consume the press, a paused activity finishes directly and
            // a running one gets the default behaviour.
            if (this.paused) {
                this.finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Listeners receive the new configuration wrapped in a ConfigurationChangeEvent.
        this.configurationEvent.dispatch(new ConfigurationChangeEvent(newConfig));
    }

    public boolean isPaused() {
        return this.paused;
    }
}
