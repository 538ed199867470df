/*
 * Plain data holder for one list row; id is fixed at construction, while title, summary (null
 * until set) and checked (false until set) can change.
 */
package rs.lib.ui;

/**
 * A row of a property list: a title, an optional summary and a checked state.
 */
public class PropertyItem {
    public final String id;
    public String title;
    public String summary;
    public boolean checked;

    public PropertyItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
