/*
 * Wraps one TextView that callers fill. setVisible uses GONE rather than INVISIBLE, so a hidden
 * dashboard also gives up its layout space.
 */
package yo.app.view.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The main screen's dashboard: the selected location's name. Hidden while a game runs.
 */
public class Dashboard {
    public final TextView view;

    public Dashboard(Context context) {
        view = new TextView(context);
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
