/*
 * Runs an activity named by system properties under Robolectric with the TestHost application, as
 * a smoke run rather than an assertion test. It sets up the activity, then creates and starts each
 * service the app has queued. It then lets the main looper follow wall-clock time for a while so
 * background threads can post their results back. Finally it prints the visible texts and any
 * foreground notification titles. On an x86-64 JVM with native graphics, it also draws the decor
 * view into a PNG.
 */
package yo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric (not a test: surefire's default includes skip it; see README), with
 * the services it starts, and prints the texts on screen and the services' notifications.
 * -Dlaunch.activity (default MainActivity), -Dlaunch.extras="k=v,k2=v2" (String extras),
 * -Dlaunch.runMillis (default 2000), -Dlaunch.screenshot (default target/screenshots/launch.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHost.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "yo.app.activity.MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String extras = System.getProperty("launch.extras", "");
        // Splits on every comma, so a value cannot contain one. A pair needs an '=' after at least
        // one key character: " k = v " gives key "k" and value "v", while "=v", "k" and the empty
        // default are skipped.
        for (String pair : extras.split(",")) {
            int i = pair.indexOf('=');
            if (i > 0) intent.putExtra(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        // the services the app started run as the system runs them
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs work posted during setup first, so startService calls made there are in the queue
        // before it is drained.
        looper.idle();
        List<Service> services = new ArrayList<>();
        // Each call takes the next queued start intent, so every intent is handled once. A service
        // queued while an earlier one is created is also reached, as long as it is queued before
        // the call returns null.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the service and delivers one start command with flags 0 and start id 1, as
            // the system would for a first start.
            services.add(Robolectric.buildService(service, started).create().startCommand(0, 1).get());
        }

        // run the main looper with the clock following wall time, so background threads can finish
        long last = System.currentTimeMillis();
        long end = last + Long.getLong("launch.runMillis", 2000L);
        // Sleeps about 10 ms of real time, then advances the virtual clock by the real time that
        // passed, so delayed main-looper work falls due in step with the background threads. With
        // the default 2000 ms this is roughly 200 passes.
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        // One last idle runs anything posted during the final step.
        looper.idle();

        // The decor may still measure 0x0, which the size printout shows and the screenshot code
        // allows for.
        View decor = activity.getWindow().getDecorView();
        System.out.println("launched " + name + (activity.isFinishing() ? " (finishing)" : "")
                + " decor=" + decor.getWidth() + "x" + decor.getHeight());
        printTexts(decor);
        for (Service service : services) {
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n != null) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        String arch = System.getProperty("os.arch");
        // NATIVE graphics has no library on other architectures, so this check comes before the
        // graphics-mode check.
        if (!arch.equals("amd64") && !arch.equals("x86_64")) {
            System.out.println("no screenshot: NATIVE graphics has no library for " + arch);
            return;
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("no screenshot: run with -Drobolectric.graphicsMode=NATIVE");
            return;
        }
        File out = new File(System.getProperty("launch.screenshot", "target/screenshots/launch.png"));
        // Taking the absolute file first means a bare file name still has a parent directory to
        // create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        // Math.max(1, ...) keeps an unlaid-out 0x0 decor from asking for a bitmap with a zero
        // dimension.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + out.getPath());
    }

    /**
     * Walks the tree depth-first; a view that is not shown, together with everything under it,
     * adds no text.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) System.out.println("text: " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
