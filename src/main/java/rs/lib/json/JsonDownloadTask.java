/*
 * doRun, run by the WorkerTask base, opens the URL and fails with an IOException on any status
 * other than 200. Otherwise it reads the whole body and parses it as one JSON value. The result
 * may be an object, an array or a plain value, so getJsonObject returns it as Object and getJson
 * gives null unless it is an object.
 */
package rs.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

import rs.lib.RsError;
import rs.lib.task.WorkerTask;

/**
 * Downloads JSON with a GET off the main thread and finishes on the starting thread.
 */
public class JsonDownloadTask extends WorkerTask<JSONObject> {
    public boolean manual;
    private final String url;
    private Object jsonObject;

    public JsonDownloadTask(String url) {
        this.url = url;
        setName("JsonDownloadTask, url=" + url);
    }

    @Override
    protected void doRun() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect and the read each time out after 15 seconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ", url=" + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // The body is decoded only once all bytes are read, so a multi-byte UTF-8
                // character split across two reads stays whole.
                jsonObject = new JSONTokener(new String(out.toByteArray(), StandardCharsets.UTF_8)).nextValue();
            }
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    public Object getJsonObject() {
        return jsonObject;
    }

    public JSONObject getJson() {
        return jsonObject instanceof JSONObject ? (JSONObject) jsonObject : null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The server reports an error as {"error": {"id": ..., "message": ...}}.
     */
    public RsError findServerSideError(JSONObject json) {
        JSONObject error = JsonUtil.getObject(json, "error");
        if (error == null) return null;
        // For {"error": {"id": "x"}} this gives RsError("x", null). A tree without an "error"
        // object, or a null json, gives null.
        return new RsError(JsonUtil.getString(error, "id"), JsonUtil.getString(error, "message"));
    }
}
