/*
 * Composite task that adds one WeatherDownloadTask when it is initialized. On success it stores
 * the downloaded JSON in the manager's cache under the request's location id.
 */
package yo.lib.model.weather;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

/**
 * Gets the weather of a request: downloads it and keeps the JSON in the cache.
 */
public class WeatherTask extends CompositeTask {
    private final WeatherRequest myRequest;
    private WeatherDownloadTask myLoadTask;

    public WeatherTask(WeatherRequest request) {
        myRequest = request;
        setName("WeatherTask, " + request);
    }

    @Override
    protected void doInit() {
        myLoadTask = new WeatherDownloadTask(myRequest);
        add(myLoadTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The parent runs first so that isSuccess() reflects the finished download; a failed task
        // leaves the cache as it was.
        super.doFinish(e);
        if (isSuccess()) WeatherManager.geti().getCache().put(myRequest.locationId, myLoadTask.getJson());
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }

    /**
     * @return the download, null before the task started
     */
    public WeatherDownloadTask getLoadTask() {
        return myLoadTask;
    }
}
