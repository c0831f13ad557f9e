/*
 * Unit of work for BaseApp.post. doInBackground runs on a worker thread, then onPostExecute runs
 * on the main thread.
 */
package milo.android.app.base;

public interface BaseTask {
	public void doInBackground();
	public void onPostExecute();
}
