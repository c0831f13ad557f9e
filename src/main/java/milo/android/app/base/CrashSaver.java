/*
 * Default uncaught-exception handler installed by BaseApp. In non-release builds it first appends
 * the stack trace to the exception log. It then forwards to the previous handler, except that
 * out-of-memory errors off the main thread are swallowed after a GC until the counter passes ten.
 * The counter counts every OOM, including those on the main thread.
 */
package milo.android.app.base;

import android.os.Looper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;

class CrashSaver implements Thread.UncaughtExceptionHandler {
	
	Thread.UncaughtExceptionHandler defaultHandler;
	private int mOutOfMemCnt = 0;
	
	CrashSaver(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		defaultHandler = defaultUncaughtExceptionHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if(throwable == null) {
			return;
		}
		
		//log to file
		boolean isRelease = Utils.isRelease();
		if(!isRelease) {
			String dir = FileUtils.getLogDir();
			if(dir != null) {
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					
					throwable.printStackTrace(pw);
					
					pw.flush();
					
					BaseLog.log2File(sw.toString(), BaseLog.LOG_EXCEPTION_NAME);
				} catch (IOException e) {
				}
			}
		}
		
		boolean oom = false;
		if(throwable instanceof OutOfMemoryError) {
			oom = true;
			
			// Post-increment: counts 0 through 9 pass, so ten OOMs trigger a GC. The eleventh sees
			// 10, is forwarded, and resets the counter to 0.
			if(10 > mOutOfMemCnt++) {
				System.gc();
			} else {
				//恢复、重置: 以便以后再次捕获oom时不会卡在系统崩溃弹出框
				oom = false;
				mOutOfMemCnt = 0;
			}
		}
		
		//调用默认的崩溃处理
		// The main thread has died here, so its error always goes on to the default handler.
		if(!oom || thread == Looper.getMainLooper().getThread()) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
