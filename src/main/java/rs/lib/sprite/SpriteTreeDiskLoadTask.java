/*
 * Loads a sprite tree from two files by running two child tasks, one for the texture and one for
 * the flatbuffer node tree, which doInit adds. doFinish reads their results and combines them into
 * a SpriteTree. If the renderer is already disposed, doInit cancels the task before creating
 * either child, and doFinish then returns early because nodeTreeTask is null. On cancel or error,
 * no tree is built.
 */
package rs.lib.sprite;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import rs.lib.render.Renderer;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureLoadTask;
import rs.lib.gl.TextureTask;
import rs.lib.sprite.data.FlatBufferLoadTask;
import rs.lib.sprite.data.SpriteNode;
import rs.lib.task.TaskEvent;

/**
 * Task that loads all data necessary to build SpriteTree from disk.
 * (path + .png) file contains the texture.
 * (path + .bin) file contains the node tree.
 * path must be given without extension, it is added during files load.
 */
public class SpriteTreeDiskLoadTask extends SpriteTreeLoadTask {
    private String path;
    /**
     * Passed unchanged to both child tasks; the two-argument constructor sets it to true.
     */
    private boolean cached;
    private TextureTask textureTask;
    private FlatBufferLoadTask<SpriteNode> nodeTreeTask;
    private SpriteNode rootNode;

    public SpriteTreeDiskLoadTask(Renderer renderer, String path) {
        this(renderer, path, true);
    }

    public SpriteTreeDiskLoadTask (Renderer renderer, String path, boolean cached) {
        super(renderer);
        // The parent constructor runs first, so this check only happens after super(renderer) has
        // returned.
        if(renderer==null) throw new RuntimeException("renderer missing");
        this.path = path;
        this.cached = cached;

        setName("SpriteTreeDiskLoadTask(), path=" + path);
    }

    @Override
    protected void doInit() {
        if (renderer.isDisposed()) {
            cancel();
            return;
        }
        String pngPath = path + ".png";
        String binPath = path + ".bin";

        textureTask = new TextureLoadTask(renderer, pngPath, cached);
        add(textureTask);

        // The factory reads the loaded bytes as the root table of a SpriteNode buffer.
        nodeTreeTask = new FlatBufferLoadTask<>(binPath, cached, new FlatBufferLoadTask.TableFactory() {
            @Override
            public Table create(ByteBuffer byteBuffer) {
                return createNode(byteBuffer);
            }

            public SpriteNode createNode(ByteBuffer data) {
                return SpriteNode.getRootAsSpriteNode(data);
            }

        });

        add(nodeTreeTask);
    }

    @Override
    public void doFinish(TaskEvent event) {
        super.doFinish(event);
        if(isCancelled()) return;

        if (nodeTreeTask == null) {
            return;
        }

        // myError comes from the parent class; on an error no tree is built.
        if (myError != null) {
            super.doFinish(event);
            return;
        }

        rootNode = nodeTreeTask.getResult();
        if (rootNode == null) {
            // A missing result with no error is treated as fatal and thrown, not reported through
            // myError.
            throw new RuntimeException("dob tree missing");
        }

        Texture atlas = textureTask.getTexture();
        // The filtering value is set on the atlas before the tree takes ownership of it.
        atlas.filtering = 2;
        spriteTree = new SpriteTree(atlas, rootNode);

        // Only textureTask is released; nodeTreeTask and rootNode stay referenced by this task.
        textureTask = null;
    }

    @Override
    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    @Override
    public String toString() {
        return super.toString() + ", path=" + path;
    }
}
