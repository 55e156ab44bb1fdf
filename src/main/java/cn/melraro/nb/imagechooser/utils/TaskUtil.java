package cn.melraro.nb.imagechooser.utils;

import android.os.AsyncTask;

public class TaskUtil {

	private TaskUtil() {
	}

	/**
	 * Runs the task on the thread pool, so it does not wait behind other AsyncTasks.
	 */
	public static <Params, Progress, Result> void execute(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		if (task != null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
}
