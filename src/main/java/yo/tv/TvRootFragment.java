/*
 * Reuses the main screen on TV but ignores every incoming intent by leaving handleIntent empty.
 */
package yo.tv;

import android.content.Intent;

import yo.app.activity.MainFragment;

/**
 * The root in MainActivity's dock on TV: the main screen without notification offers.
 */
public class TvRootFragment extends MainFragment {

    @Override
    public void handleIntent(Intent intent) {
    }
}
