package milo.android.app.base;

import android.os.AsyncTask;

/**
 * Runs each BaseTask's doInBackground in order on the AsyncTask worker thread, then each
 * onPostExecute in the same order on the main thread. It logs how many milliseconds each call
 * took.
 */
class BaseAsyncTask extends AsyncTask<BaseTask, Integer, Object> {
	
	public BaseAsyncTask() {
		super();
	}

	@Override
	protected Object doInBackground(BaseTask... params) {
		BaseTask[] arrBases = params;
		for(BaseTask b : arrBases) {
			long t1 = System.currentTimeMillis();
			b.doInBackground();
			long t2 = System.currentTimeMillis();
			BaseLog.LOGD(String.format(
					"[doInBackground: %d] %s",
					(t2-t1),
					b.toString()));
		}
		
		// Returns the same array so onPostExecute can cast it back and call the tasks in order.
		return arrBases;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		BaseTask[] arrBases = (BaseTask[]) result;
		for(BaseTask b : arrBases) {
			long t1 = System.currentTimeMillis();
			b.onPostExecute();
			long t2 = System.currentTimeMillis();
			BaseLog.LOGD(String.format(
					"[onPostExecute: %d] %s",
					(t2-t1),
					b.toString()));
		}
	}


}
