/*
 * Uses the application Robolectric builds, cast to Host, and feeds it configuration changes.
 * Switching to German and then French must change Translator's output, with French falling back to
 * the English text, and must fire LocaleWatcher.onChange once for each locale change. An
 * orientation change to landscape must reach orientation listeners as false.
 */
package yo.host;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.locale.LocaleWatcher;
import rs.lib.locale.Translator;

/**
 * The device language picks the translations.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLocaleTest {

    @Test
    public void languageFollowsConfigurationWithEnglishFallback() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        // One-element arrays let the lambdas update counts and flags that the test reads
        // afterwards.
        int[] changes = {0};
        LocaleWatcher.onChange.add(e -> changes[0]++);
        boolean[] portrait = {true};
        host.addOrientationListener(p -> portrait[0] = p);

        // Works on a copy of the current configuration; the same copy is reused, so the
        // orientation change later keeps the French locale.
        Configuration c = new Configuration(host.getResources().getConfiguration());
        c.setLocale(Locale.GERMANY);
        host.onConfigurationChanged(c);
        assertEquals("Landschaften", Translator.translate("Landscapes"));
        // no French translation: English
        c.setLocale(Locale.FRANCE);
        host.onConfigurationChanged(c);
        assertEquals("Landscapes", Translator.translate("Landscapes"));
        // One change for German and one for French; the orientation change is made after this
        // count.
        assertEquals(2, changes[0]);

        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.onConfigurationChanged(c);
        assertFalse(portrait[0]);
    }
}
