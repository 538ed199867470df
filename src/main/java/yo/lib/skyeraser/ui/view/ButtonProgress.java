/*
 * Marks a button as busy by disabling it and appending an ellipsis to its label.
 */
package yo.lib.skyeraser.ui.view;

import android.widget.Button;

/**
 * Shows on a button that its work is running: the button is disabled and its label gets an
 * ellipsis.
 */
public class ButtonProgress {
    private final Button button;

    public ButtonProgress(Button button) {
        this.button = button;
    }

    public void start() {
        button.setEnabled(false);
        // Reads the current label, so the ellipsis follows whatever text the button shows now.
        button.setText(button.getText() + " …");
    }
}
