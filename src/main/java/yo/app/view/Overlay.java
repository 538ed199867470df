/*
 * start() creates a named container and adds it to the root; dispose() removes it. dispose()
 * returns early when start() never ran or dispose() already did.
 */
package yo.app.view;

import rs.lib.gl.Container;

import yo.app.view.screen.MainScreen;

/**
 * The layer over the stage, added to the renderer's root while started.
 */
public class Overlay {
    private final Container root;
    private final MainScreen.StageModel model;
    /**
     * Null before start() and after dispose(). A second start() without dispose() adds another
     * layer and forgets the first.
     */
    private Container layer;

    public Overlay(Container root, MainScreen.StageModel model) {
        this.root = root;
        this.model = model;
    }

    public void start() {
        layer = new Container();
        layer.name = "overlay";
        root.addChild(layer);
    }

    public void dispose() {
        if (layer == null) return;
        root.getChildren().remove(layer);
        layer = null;
    }
}
