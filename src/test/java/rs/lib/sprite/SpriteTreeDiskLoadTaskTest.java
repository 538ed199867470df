/*
 * Tests SpriteTreeDiskLoadTask against a tree it writes itself: a 4x2 PNG atlas and a FlatBuffers
 * SpriteNode file with the same base name. Each load is started on the renderer's GL thread and
 * awaited through the task's finish signal. The tests check symbol building, texture sharing
 * between cached loads, and the error and cancel paths.
 */
package rs.lib.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import rs.lib.gl.Container;
import rs.lib.gl.DisplayObject;
import rs.lib.gl.Image;
import rs.lib.gl.MovieClip;
import rs.lib.gl.Rectangle;
import rs.lib.gl.TextureRegion;
import rs.lib.render.Renderer;
import rs.lib.sprite.data.RegionNode;
import rs.lib.sprite.data.SpriteNode;
import yo.TestHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpriteTreeDiskLoadTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Shared by the loads of one test and disposed after it; a test that needs a disposed renderer
     * makes its own.
     */
    private final Renderer renderer = new Renderer();

    @After
    public void tearDown() {
        renderer.dispose();
    }

    // <base>.png (4x2) and <base>.bin: symbols sky (image), bird (clip), panel (container), and an image
    static void writeTree(File dir, String base) throws IOException {
        // Only the size matters: a blank 4x2 bitmap gives the atlas the tests read as 4 by 2.
        try (FileOutputStream out = new FileOutputStream(new File(dir, base + ".png"))) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FlatBufferBuilder b = new FlatBufferBuilder();
        // The arguments after the name are type, x, y, pivotX, pivotY and rotation, then the
        // region, frames and children offsets, with 0 for none. A symbol flag of "true" marks a
        // symbol.
        int sky = node(b, "true", "sky", "image", "1", "2", "1", "0.5", null, region(b, 0, 0, 2, 2), 0, 0);
        // Three 1x1 frames across the top row, at x = 0, 1 and 2.
        int frames = SpriteNode.createFramesVector(b, new int[]{region(b, 0, 0, 1, 1), region(b, 1, 0, 1, 1), region(b, 2, 0, 1, 1)});
        // pivotY "bad" can't be parsed, so the loader must keep the default.
        int bird = node(b, "true", "bird", "movieClip", "0", "0", "0.5", "bad", null, 0, frames, 0);
        int icon = node(b, null, "icon", "image", "0", "0", "2", null, null, region(b, 2, 0, 2, 2), 0, 0);
        // It has no region, so the loader drops it from the panel.
        int broken = node(b, null, "broken", "image", "0", "0", null, null, null, 0, 0, 0);
        int panel = node(b, "true", "panel", null, "5", "6", null, null, "90", 0, 0, SpriteNode.createChildrenVector(b, new int[]{icon, broken}));
        // Not a symbol, so it stays in the root display.
        int ground = node(b, null, "ground", "image", "3", "0", null, null, null, region(b, 0, 1, 4, 1), 0, 0);
        int root = node(b, null, "root", null, null, null, null, null, null, 0, 0, SpriteNode.createChildrenVector(b, new int[]{sky, bird, panel, ground}));
        SpriteNode.finishSpriteNodeBuffer(b, root);
        Files.write(new File(dir, base + ".bin").toPath(), b.sizedByteArray());
    }

    private static int node(FlatBufferBuilder b, String symbol, String name, String type, String x, String y,
                            String pivotX, String pivotY, String rotation, int region, int frames, int children) {
        // The arguments are evaluated first, so every string exists before the table is started,
        // as FlatBuffers requires.
        return SpriteNode.createSpriteNode(b, str(b, symbol), str(b, name), str(b, type), str(b, x), str(b, y),
                str(b, pivotX), str(b, pivotY), str(b, rotation), region, frames, children);
    }

    private static int region(FlatBufferBuilder b, float x, float y, float w, float h) {
        // Floats become strings such as "2.0", since region fields are stored as text.
        return RegionNode.createRegionNode(b, str(b, "" + x), str(b, "" + y), str(b, "" + w), str(b, "" + h));
    }

    private static int str(FlatBufferBuilder b, String s) {
        // Offset 0 leaves the field absent, which is how null fields reach the loader.
        return s == null ? 0 : b.createString(s);
    }

    // started on the GL thread, as in the app
    private SpriteTreeDiskLoadTask load(String base, boolean cached) {
        // cached is passed through; the cached test shows that true shares the atlas between
        // loads.
        SpriteTreeDiskLoadTask task = new SpriteTreeDiskLoadTask(renderer, new File(temp.getRoot(), base).getPath(), cached);
        // The finish listener is attached before start is posted, so a fast finish can't be
        // missed.
        BooleanSupplier finished = TestHost.finishSignalled(task);
        // start runs on the renderer's thread; the test thread only waits.
        renderer.getThreadController().post(task::start);
        TestHost.waitFor(finished);
        return task;
    }

    private static void assertRect(TextureRegion region, float x, float y, float w, float h) {
        Rectangle r = region.getRect();
        // Compared as one list so a failure shows all four values.
        assertEquals(Arrays.asList(x, y, w, h), Arrays.asList(r.x, r.y, r.width, r.height));
    }

    @Test
    public void loadsTreeAndBuildsSymbols() throws IOException {
        writeTree(temp.getRoot(), "t");
        SpriteTreeDiskLoadTask task = load("t", false);
        assertTrue(task.isSuccess());
        SpriteTree tree = task.getSpriteTree();
        assertEquals(4, tree.getAtlas().width);
        assertEquals(2, tree.getAtlas().height);

        // symbols stay out of the root display
        Container root = tree.getRootDisplay();
        // Only ground is not a symbol, so the root holds just that one child.
        assertEquals(1, root.getChildren().size());
        assertEquals("ground", root.getChildren().get(0).name);
        // Non-symbols can't be built by name.
        assertNull(tree.buildDisplayObject("ground"));

        Image sky = (Image) tree.buildDisplayObject("sky");
        // These values come from the strings written above: x 1, y 2, pivot 1 and 0.5.
        assertEquals(Arrays.asList(1f, 2f, 1f, 0.5f), Arrays.asList(sky.getX(), sky.getY(), sky.getPivotX(), sky.getPivotY()));
        assertRect(sky.getRegion(), 0, 0, 2, 2);
        // A still image yields one texture, its 2x2 region.
        assertEquals(1, tree.getTextures("sky").length);

        // an unparsable pivot keeps the default
        MovieClip bird = (MovieClip) tree.buildDisplayObject("bird");
        assertEquals(0.5f, bird.getPivotX(), 0);
        assertEquals(0f, bird.getPivotY(), 0);
        assertEquals(3, bird.getFrames().length);
        // Frame 1 is the second 1x1 region, at x = 1.
        assertRect(bird.getFrames()[1], 1, 0, 1, 1);
        assertRect(tree.getTextures("bird")[2], 2, 0, 1, 1);

        // the image without a region is dropped
        Container panel = (Container) tree.buildDisplayObject("panel");
        // Rotation is read from the string "90".
        assertEquals(90f, panel.getRotation(), 0);
        // Of icon and broken, only icon remains.
        assertEquals(1, panel.getChildren().size());
        DisplayObject icon = panel.getChildren().get(0);
        assertEquals("icon", icon.name);
        assertEquals(2f, icon.getPivotX(), 0);

        tree.dispose();
        // After dispose, building and texture lookup both return null.
        assertNull(tree.buildDisplayObject("sky"));
        assertNull(tree.getTextures("bird"));
    }

    @Test
    public void cachedTextureIsSharedUntilDisposed() throws IOException {
        writeTree(temp.getRoot(), "c");
        SpriteTree first = load("c", true).getSpriteTree();
        // Two cached loads of the same base get the same atlas object; an uncached one gets its
        // own.
        assertSame(first.getAtlas(), load("c", true).getSpriteTree().getAtlas());
        assertNotSame(first.getAtlas(), load("c", false).getSpriteTree().getAtlas());
        first.dispose();
        // A cached load made after the first tree is disposed still gets a live atlas.
        assertFalse(load("c", true).getSpriteTree().getAtlas().isDisposed());
    }

    @Test
    public void missingFilesEndInErrorAndDisposedRendererCancels() throws IOException {
        // No files at all for the base name must end in an error.
        assertNotNull(load("none", false).getError());

        writeTree(temp.getRoot(), "nobin");
        // Only the PNG is left, so the task must fail without a tree.
        new File(temp.getRoot(), "nobin.bin").delete();
        SpriteTreeDiskLoadTask task = load("nobin", false);
        assertNotNull(task.getError());
        assertNull(task.getSpriteTree());

        writeTree(temp.getRoot(), "d");
        Renderer disposed = new Renderer();
        // A separate renderer, so tearDown never disposes it twice.
        SpriteTreeDiskLoadTask cancelled = new SpriteTreeDiskLoadTask(disposed, new File(temp.getRoot(), "d").getPath(), false);
        BooleanSupplier cancelFinished = TestHost.finishSignalled(cancelled);
        // Disposing and starting in one runnable on that renderer's thread makes the renderer
        // already disposed when the task starts.
        disposed.getThreadController().post(() -> {
            disposed.dispose();
            cancelled.start();
        });
        TestHost.waitFor(cancelFinished);
        // The task ends cancelled and yields no tree.
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getSpriteTree());
    }
}
