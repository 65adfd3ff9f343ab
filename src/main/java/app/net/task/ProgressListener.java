/*
 * Declares a single callback that receives an integer progress value.
 */
package app.net.task;

public interface ProgressListener {
	public void onProgress(int progress);
}
