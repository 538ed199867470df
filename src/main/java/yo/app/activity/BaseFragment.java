/*
 * Base type for the fragment placed in MainActivity's dock. MainActivity casts it to this type and
 * forwards new intents, window focus changes and post-resume to it.
 */
package yo.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

public abstract class BaseFragment extends Fragment {

    protected boolean active = false;
    protected boolean backEnabled = true;
    protected View contentView;

    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    public boolean isActive() {
        return this.active;
    }

    public abstract void handleIntent(Intent intent);

    public abstract void onWindowFocus(boolean hasFocus);

    public abstract void onPostResume();

    /**
     * Returns true when the fragment consumed the back press. On false, MainActivity finishes or
     * applies the default back handling.
     */
    public abstract boolean handleBackPressed();

}
