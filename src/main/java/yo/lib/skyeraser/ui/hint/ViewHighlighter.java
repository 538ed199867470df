/*
 * Swaps a view's background for a solid highlight color and later puts the saved background back;
 * show must run before hide.
 */
package yo.lib.skyeraser.ui.hint;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Highlights a view with a bright background while a hint points at it.
 */
public class ViewHighlighter {
    private final View view;
    private final int color;
    /**
     * Background saved by show. It is null until then, so hide before show leaves the view with no
     * background at all.
     */
    private Drawable background;

    public ViewHighlighter(View view) {
        this(view, false);
    }

    /**
     * @param second a second highlighted view gets another shade
     */
    public ViewHighlighter(View view, boolean second) {
        this.view = view;
        color = second ? 0xffffca28 : 0xffffe082;
    }

    public void show() {
        background = view.getBackground();
        view.setBackgroundColor(color);
    }

    public void hide() {
        view.setBackground(background);
    }
}
