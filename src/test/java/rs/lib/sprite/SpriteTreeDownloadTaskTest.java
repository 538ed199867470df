/*
 * Tests the sprite-tree download task against a local HTTP server. Each test packs a tree made by
 * SpriteTreeDiskLoadTaskTest.writeTree into a zip in the server's folder. It then creates and
 * starts the task on the renderer's GL thread and pumps the main looper until the task's finish
 * signal has fired. Success means the zip was fetched, its entries were unpacked into the target
 * directory, and the loaded tree can build named display objects. A failed download leaves no
 * tree, and a retry runs the whole download again.
 */
package rs.lib.sprite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.AppRuntime;
import rs.lib.render.Renderer;
import yo.TestHost;
import yo.stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpriteTreeDownloadTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Renderer renderer = new Renderer();
    private File serverDir;
    private File directory;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppRuntime.init(RuntimeEnvironment.getApplication());
        // The server is started over this folder, and the retry test writes a zip here after
        // startup, so it relies on files added later being served too.
        serverDir = temp.newFolder("server");
        // Only a path is set here; the tests check that the unpacked png shows up under it.
        directory = new File(temp.getRoot(), "sprites");
        server = StandInServer.start(new File("stubs/server/locations.json"), serverDir);
    }

    @After
    public void tearDown() {
        // Each test starts its own server and renderer, so both are released here to keep one
        // test's server or GL state out of the next.
        server.stop();
        renderer.dispose();
    }

    /**
     * Builds serverDir/name.zip with the entries name.png and name.bin at its root. For example,
     * "a_3" gives a_3.zip holding a_3.png and a_3.bin, which download("a", 3) fetches and unpacks
     * to directory/a_3.png.
     */
    private void writeZip(String name) throws Exception {
        File src = temp.newFolder();
        SpriteTreeDiskLoadTaskTest.writeTree(src, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverDir, name + ".zip")))) {
            for (String ext : new String[]{".png", ".bin"}) {
                zip.putNextEntry(new ZipEntry(name + ext));
                zip.write(Files.readAllBytes(new File(src, name + ext).toPath()));
            }
        }
    }

    // the task must be created and started on the GL thread
    private SpriteTreeDownloadTask download(String fileName, int version) {
        // The task is built inside a lambda on the GL thread, so these references carry the task
        // and its finish check back to the test thread.
        AtomicReference<SpriteTreeDownloadTask> task = new AtomicReference<>();
        AtomicReference<BooleanSupplier> finished = new AtomicReference<>();
        renderer.getThreadController().post(() -> {
            task.set(new SpriteTreeDownloadTask(fileName, version, renderer, directory, server.getUrl() + "/files"));
            // The listener is attached before start(), so a finish that happens during start() is
            // still seen.
            finished.set(TestHost.finishSignalled(task.get()));
            task.get().start();
        });
        // The null check covers the time before the posted lambda has run; waitFor idles the main
        // looper on each pass so the finish dispatch can arrive.
        TestHost.waitFor(() -> finished.get() != null && finished.get().getAsBoolean());
        return task.get();
    }

    @Test
    public void downloadsUnzipsAndLoads() throws Exception {
        writeZip("a_3");
        SpriteTreeDownloadTask task = download("a", 3);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertTrue(new File(directory, "a_3.png").isFile());
        assertNotNull(task.getSpriteTree().buildDisplayObject("sky"));
    }

    @Test
    public void missingOrBadZipEndsInErrorAndRetrySucceeds() throws Exception {
        // The server has no a_3.zip yet, so this first download ends in an error.
        SpriteTreeDownloadTask task = download("a", 3);
        assertNotNull(task.getError());
        assertNull(task.getSpriteTree());

        writeZip("a_3");
        // The listener is taken before retry(), as finishSignalled requires, so the second finish
        // is not missed.
        BooleanSupplier retried = TestHost.finishSignalled(task);
        task.retry(false);
        TestHost.waitFor(retried);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertNotNull(task.getSpriteTree().buildDisplayObject("bird"));

        // a file that is not a zip of the tree
        Files.write(new File(serverDir, "b_1.zip").toPath(), "not a zip".getBytes());
        assertNotNull(download("b", 1).getError());
    }
}
