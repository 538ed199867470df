/*
 * Tests JsonUtil's slash-separated paths, and JsonSaveTask's file writing with a backup of the old
 * file.
 */
package rs.lib.json;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.TestHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonTest {

    @Test
    public void paths() throws Exception {
        JSONObject root = new JSONObject();
        assertNull(JsonUtil.getString(null, "a/b"));
        // create=false must not add the missing parents.
        assertNull(JsonUtil.getObject(root, "a/b", false));
        assertFalse(root.has("a"));
        // The missing objects along a/b are created.
        JsonUtil.putString(root, "a/b/c", "x");
        assertEquals("x", JsonUtil.getString(root, "a/b/c"));
        assertSame(JsonUtil.getObject(root, "a/d", true), JsonUtil.findObject(root, "a/d"));
        // Writing null removes the key but leaves the parent objects.
        JsonUtil.putString(root, "a/b/c", null);
        assertFalse(root.getJSONObject("a").getJSONObject("b").has("c"));
        root.put("n", "9");
        // A string value is parsed: "9" reads as 9.
        assertEquals(9, JsonUtil.getInt(root, "n", 0));
        // A missing float reads as NaN, not 0.
        assertTrue(Float.isNaN(JsonUtil.getFloat(root, "a/missing")));
    }

    @Test
    public void saveWritesTheStartStateAndKeepsOldFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "o.json");
        JSONObject data = new JSONObject().put("v", 1);
        JsonSaveTask first = new JsonSaveTask(file.getPath(), data);
        first.start();
        // Changed after start, yet the first file must still hold 1, as the next save's backup
        // shows.
        data.put("v", 9);
        TestHost.waitFor(first::isFinished);
        JsonSaveTask second = new JsonSaveTask(file.getPath(), new JSONObject().put("v", 2));
        second.start();
        TestHost.waitFor(second::isFinished);
        assertTrue(second.isSuccess());
        assertEquals(2, new JSONObject(Files.readString(file.toPath())).getInt("v"));
        // The second save moves the earlier content to the path plus .oldFile.
        assertEquals(1, new JSONObject(Files.readString(new File(file + ".oldFile").toPath())).getInt("v"));
    }
}
