/*
 * Fixed provider names; position in the array is the providerId.
 */
package yo.widget;

/**
 * The app's widget providers; a WidgetInfo's providerId indexes these names.
 */
public class WidgetProviders {
    public static String[] names = {"small", "large", "clock"};
}
