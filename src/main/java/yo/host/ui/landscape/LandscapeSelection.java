/*
 * A mutable pair built for each tap. When isDefault is true, landscapeId still carries the actual
 * default landscape id, not a marker.
 */
package yo.host.ui.landscape;

/**
 * A tapped landscape item; the default item stands for the location's default landscape.
 */
public class LandscapeSelection {
    public boolean isDefault;
    public String landscapeId;

    public LandscapeSelection(boolean isDefault, String landscapeId) {
        this.isDefault = isDefault;
        this.landscapeId = landscapeId;
    }
}
