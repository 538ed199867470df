/*
 * A shared mutable holder: each holder sees the others' writes at once.
 */
package yo.host.ui.landscape;

/**
 * The selected landscape id, shared by the selection controller and the photo list.
 */
public class LandscapeSelectionModel {
    public String landscapeId;
}
