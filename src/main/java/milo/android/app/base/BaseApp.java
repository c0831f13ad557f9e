/*
 * Sets up process-wide state when the application starts and hosts shared services: a static
 * instance and main-thread Handler used by EventHandler, a background task runner, and URL-keyed
 * download tracking. Storage broadcasts re-run the directory check, and connectivity broadcasts
 * become onConnChanged events. EventHandler.notifyEvent passes every event to globalEvtHandler
 * first. There, download results clear the URL that doDownload recorded, so the same URL can be
 * requested again.
 */
package milo.android.app.base;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import milo.android.app.base.EventHandler.Event;
import milo.android.app.model.DownloadInfo;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.HttpUtils.NetworkType;
import milo.android.app.utils.Utils;

public class BaseApp extends Application {
	
	/**
	 * Assigned in onCreate. notifyEvent and doNotify dereference it, so events raised before the
	 * application is created cannot be delivered.
	 */
	public static BaseApp sInst = null;
	/**
	 * Created in onCreate on the main thread, so tasks posted to it run on the main thread.
	 */
	public static Handler gHandler = null;
	public static long gStartupTime = 0;
	
	/**
	 * URLs with a download in flight. It is read and changed only inside
	 * synchronized(downingURLs), because doDownload and the removal task can run on different
	 * threads.
	 */
	private Set<String> downingURLs = new HashSet<String>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sInst = this;
		gHandler = new Handler();
		gStartupTime = System.currentTimeMillis();
		
		// if in simulator, exit
		boolean isRelease = Utils.isRelease();
		// In release builds on an emulator, the process exits before any further setup.
		if(isRelease && Utils.isSimulator()) {
			System.exit(0);
			return;
		}
		
		FileUtils.checkDir();
		
		//register sd card listener
		IntentFilter ift = new IntentFilter();
		ift.addAction(Intent.ACTION_MEDIA_MOUNTED);
		ift.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		ift.addAction(Intent.ACTION_MEDIA_REMOVED);
		ift.addAction(Intent.ACTION_MEDIA_EJECT);
		ift.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		BroadcastReceiver sdListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String act = intent.getAction();
				if(act != null) {
					if(act.equals(Intent.ACTION_MEDIA_MOUNTED)
							|| act.equals(Intent.ACTION_MEDIA_UNMOUNTED)
							|| act.equals(Intent.ACTION_MEDIA_REMOVED)
							|| act.equals(Intent.ACTION_MEDIA_EJECT)) {
						FileUtils.checkDir();
					} else if(act.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						//network changed
						EventHandler.notifyEvent(Event.onConnChanged);
					}
				}				
			}
		};
		registerReceiver(sdListener, ift);
		
		// 全局的崩溃处理
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installs a CrashSaver only once, wrapping the previous default handler, so repeated
		// onCreate calls do not stack savers.
		if(defaultHandler == null || !(defaultHandler instanceof CrashSaver)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashSaver(defaultHandler));
		}
		
	}
	
	public void post(BaseTask task) {
		BaseAsyncTask t = new BaseAsyncTask();
		t.execute(task);
	}
	
	/**
	 * Runs only if the exception log exists and some network is present. It keeps at most the last
	 * maxLen bytes: 64 * Global._1k, or 512 * Global._1k on Wi-Fi or 3G. A file 10 bytes over the
	 * limit has its first 10 bytes skipped. The file is deleted after a full read, and any
	 * exception leaves it in place.
	 */
	private void sendErrReport() {
		String dir = FileUtils.getLogDir();
		File f = new File(dir + BaseLog.LOG_EXCEPTION_NAME);
		if(!(f.exists())) {
			return;
		}
		
		NetworkType nt = HttpUtils.getNetworkType();
		if(nt == NetworkType.UNKNOWN) {
			return;
		}
		
		int maxLen = 64 * Global._1k;
		if(nt == NetworkType.WIFI || nt == NetworkType._3G) {
			maxLen = 512 * Global._1k;
		}
		
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			
			long skip = 0;
			long flen = f.length();
			if(flen > maxLen) {
				skip = flen - maxLen;
			}
			
			fin.skip(skip);
			
			StringBuffer sb = new StringBuffer();
			sb.append("LOGErr: ");
			
			byte[] buf = new byte[8 * Global._1k];
			for(int i = fin.read(buf); i > 0; i = fin.read(buf)) {
				String s = new String(buf, 0, i);
				sb.append(s);
			}
			
			// 删除日志文件
			f.delete();
		} catch(Exception e) {
		} finally {
			if(fin != null) {
				try {
					fin.close();
				} catch(Exception e) {
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	boolean globalEvtHandler(EventHandler.Event type, Object ...paras){
		boolean ret = false;
		if(type == Event.onConnChanged) {
			sendErrReport();
			
		} else if(type == Event.onDownloadFailed
				|| type == Event.onDownloadOK){
			final DownloadInfo info = (DownloadInfo) paras[0];
			if(info != null) {
				BaseLog.LOGD(String.format("%s -> %s ",
						type.name(), info.url));
				
				// 从处理列表中移除
				post(new BaseTask() {
					
					@Override
					public void onPostExecute() {
					}
					
					@Override
					public void doInBackground() {
						synchronized(downingURLs) {
							downingURLs.remove(info.url);
						}
					}
				});
			}
		}
		return ret;
	}
	
	@Override
	public void onLowMemory() {
		BaseLog.LOGW("onLowMemory");
		System.gc();
		super.onLowMemory();
	}
	
	/**
	 * Ignores a null info or URL. The check and the add happen under one lock, so only the first
	 * request for a URL starts a DownloadTask until that task's OK or failed event removes the
	 * URL.
	 */
	public void doDownload(DownloadInfo downInfo) {
		if(downInfo == null || downInfo.url == null) {
			return;
		}
		
		String url = downInfo.url;
		
		synchronized (downingURLs) {
			if (downingURLs.contains(url)) {
				BaseLog.LOGD("DownloadTask has contained: " +  url);
				return;
			}
			downingURLs.add(url);
		}
		
		post(new DownloadTask(downInfo));
	}
}
