/*
 * Downloads a zipped sprite tree for a file name and version, then loads the extracted files into
 * a SpriteTree. doInit adds a ThreadTask, driven by the app's main thread controller, that runs a
 * SpriteTreeZipDownloadTask. When that download succeeds, its finish listener calls onFilesReady.
 * onFilesReady adds a ManualTask and posts to the renderer's thread, which adds a
 * SpriteTreeDiskLoadTask and marks the manual task done. onDiskLoadFinish then either stores the
 * tree or finishes with the disk load's error. doRetry creates a new download task, optionally
 * with a timeout. In beta builds, a static map keyed by zip URL rejects parallel downloads of one
 * file for the same renderer.
 */
package rs.lib.sprite;

import android.support.annotation.MainThread;

import java.io.File;
import java.util.HashMap;

import rs.lib.RsDebug;
import rs.lib.AppRuntime;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.render.Renderer;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadTask;
import rs.lib.util.RsUtil;

public class SpriteTreeDownloadTask extends SpriteTreeLoadTask {
	private final String zipUrl;
	/**
	 * Used both in the zip name and in the local path the disk load reads.
	 */
	private final int version;
	private String fileName;
	private File directory;
	private ThreadTask myDownloadTask;
	private ManualTask enterGlTask;
	/**
	 * Static and shared by every instance; created and used only when RsDebug.beta is set.
	 */
	private static HashMap activeTasks;
	private String stageName;
	/**
	 * Captured only so its stack trace can be printed by the parallel-download check.
	 */
	private RuntimeException creationStack;

	public SpriteTreeDownloadTask(String fileName, int version, Renderer renderer, File directory, String serverDir) {
		super(renderer);

		RsDebug.log("SpriteTreeDownloadTask(), serverDir=" + serverDir + ", fileName=" + fileName);

		// The task must be constructed on the thread owned by the renderer's thread controller.
		if(Thread.currentThread() != renderer.getThreadController().getThread()) {
			throw new IllegalThreadStateException("GL thread expected");
		}

		this.directory = directory;
		this.fileName = fileName;
		this.version = version;

		// Example: fileName "trees", version 3 and serverDir "sd" give the URL "sd/trees_3.zip".
		// The disk load later reads directory/trees_3.png and directory/trees_3.bin.
		String zipName = fileName + "_" + version + ".zip";
		zipUrl = serverDir + "/" + zipName;

		setName("SpriteTreeDownloadTask(), zipName=" + zipName);

		if(RsDebug.beta) {
			creationStack = new RuntimeException();
			stageName = renderer.stage.name;
		}

		userCanRetryAfterError = true;
	}

	@Override
    protected void doInit() {
		RsDebug.log("SpriteTreeDownloadTask.doInit(), myUri=" + zipUrl + ", stage.name=" + renderer.stage.name);

		// Recaptures the stack and stage name at init, replacing the values recorded in the
		// constructor.
		if(RsDebug.beta) {
			creationStack = new RuntimeException();
			stageName = renderer.stage.name;

			if (activeTasks == null) {
				activeTasks = new HashMap();
			}
			SpriteTreeDownloadTask pending = (SpriteTreeDownloadTask)activeTasks.get(zipUrl);

			// the same file must not be downloaded twice in parallel for one renderer
			if(pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
				throw new RuntimeException("BETA SpriteTreeDownloadTask launched for the same file in parallel, myStageName=" + stageName + "\n" +
								"myZipUrl=" +zipUrl + "\n" +
								"pending.finished=" + pending.isFinished() + ", pending.cancelled()=" + pending.isCancelled() + ", pending.error=" + pending.getError() + "\n" +
								"renderer.hash=" + renderer.hashCode() + ", \n" +
								"pending.renderer.hash=" + pending.renderer.hashCode() + "\n" +
								"pending.stack...\n" + RsUtil.stackTraceToString(pending.creationStack, true) + "\n" +
								"pending.constructionStack...\n" + RsUtil.stackTraceToString(pending.constructionStack, true) + "\n" +
								"this.constructionStack...\n" + RsUtil.stackTraceToString(constructionStack, true) + "\n" +
								"log...\n" + RsDebug.logText
				);
			}

			activeTasks.put(zipUrl, this);
		}

		myDownloadTask = new ThreadTask(AppRuntime.get().mainThreadController, new DownloadTaskFactory());
		myDownloadTask.setName("SpriteTreeDownloadTask.myDownloadTask, myZipUrl=" + zipUrl);
		myDownloadTask.onFinishSignal.add(myDownloadFinishListener);
		add(myDownloadTask);
    }

	@Override
	protected final void doRetry(boolean withTimeout) {
		myError = null;
		// A retry requires the previous download task to have been cleared, either by its finish
		// listener or by doFinish.
		if(myDownloadTask != null) throw new IllegalStateException("myDownload task is not null.");

		DownloadTaskFactory factory = new DownloadTaskFactory();
		factory.withTimeout = withTimeout;
		myDownloadTask = new ThreadTask(AppRuntime.get().mainThreadController, factory);
		myDownloadTask.setName("SpriteTreeDownloadTask.doRetry().myDownloadTask, myZipUrl=" + zipUrl);
		myDownloadTask.onFinishSignal.add(myDownloadFinishListener);
		add(myDownloadTask);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);

		if(RsDebug.beta) {
			RsDebug.log("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + zipUrl);

			// Guarded by the beta flag because the map is only created in beta builds.
			activeTasks.remove(zipUrl);
		}

		if(isCancelled()) {
			// The listener is removed before cancelling, so a cancelled download cannot go on to
			// trigger onFilesReady.
			if(myDownloadTask != null && myDownloadTask.isRunning()) {
				myDownloadTask.onFinishSignal.remove(myDownloadFinishListener);
				myDownloadTask.cancel();
			}
		}

		myDownloadTask = null;
	}

	private EventListener myDownloadFinishListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			RsDebug.log("SpriteTreeDownloadTask.onDownloadTaskFinish, myZipUrl=" + zipUrl);
			// Only a successful download continues to the disk load. In every case, the reference
			// is cleared so that doRetry can create a new task.
			if(myDownloadTask.isSuccess()) {
				onFilesReady();
			}
			myDownloadTask = null;
		}
	};

	@MainThread
	private void onFilesReady() {
		RsDebug.log("SpriteTreeDownloadTask.onFilesReady()");
		// If the renderer is missing or disposed, no disk load is started.
		if(renderer == null || renderer.isDisposed()) return;

		// The manual task is started and added before the post, so this task stays busy until the
		// posted code has added the disk load and called done().
		enterGlTask = new ManualTask();
		enterGlTask.setName("SpriteTreeDownloadTask, myEnterGlTask");
		enterGlTask.start();
		add(enterGlTask);

		renderer.getThreadController().post (new Runnable() { public void run() {

			startDiskLoad();
			enterGlTask.done();

		}});
	}

	private void startDiskLoad() {
		// Caching is turned off for this load, which reads directory/fileName_version plus the
		// .png and .bin extensions added by the disk load.
		SpriteTreeDiskLoadTask diskLoad = new SpriteTreeDiskLoadTask(renderer, directory.getPath() + "/" + fileName + "_" + version, false);
		diskLoad.onFinishSignal.add(new EventListener() { public void onEvent(Event e) {
			onDiskLoadFinish(diskLoad);
		}});
		add(diskLoad);
	}

	private void onDiskLoadFinish(SpriteTreeDiskLoadTask task) {
		RsError error = task.getError();
		if(error != null) {
			errorFinish(error);
			return;
		}

		// A load that ends without an error but is not a success, such as a cancelled one, leaves
		// spriteTree unset.
		if(!task.isSuccess()) return;

		spriteTree = task.getSpriteTree();
	}

	private class DownloadTaskFactory implements TaskBuilder {
		/**
		 * Stays false for the first download; only doRetry sets it.
		 */
		public boolean withTimeout;

		@Override
		public Task build() {
			// Each build creates a new zip download with the same name, version, URL and
			// directory, so a retry repeats the whole download.
			SpriteTreeZipDownloadTask task = new SpriteTreeZipDownloadTask(fileName, version, zipUrl, directory);
			task.withTimeout = withTimeout;
			return task;
		}
	}
}
