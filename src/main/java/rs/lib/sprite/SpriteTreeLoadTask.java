/*
 * Subclasses fill spriteTree, and getSpriteTree returns null until they do; renderer is the one
 * given to the constructor.
 */
package rs.lib.sprite;

import rs.lib.render.Renderer;
import rs.lib.task.CompositeTask;

/**
 * Loads the data of a sprite tree for a renderer and builds the tree.
 */
public abstract class SpriteTreeLoadTask extends CompositeTask {
    protected Renderer renderer;
    protected SpriteTree spriteTree;

    public SpriteTreeLoadTask(Renderer renderer) {
        this.renderer = renderer;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }
}
