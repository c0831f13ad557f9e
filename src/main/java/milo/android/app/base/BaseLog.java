/*
 * Static logging helpers that write to logcat under one tag and append timestamped lines to files
 * in the log directory. Logcat output depends on debugLevel, which is 0 in release builds,
 * silencing every level, and 100 otherwise. All file writes go through the synchronized log2File.
 * The general log file is gated by slog2File, which is false. Error entries go to the exception
 * file regardless of that flag; CrashSaver also writes there, and BaseApp reads it back.
 */
package milo.android.app.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;

public class BaseLog {
	public static final String LOG_EXCEPTION_NAME = "exception.txt";
	
	private static final String LOG_NAME = "logs.txt";
	public static final String TAG = "Milo_App";
	/**
	 * Per-file size cap. Once a file is larger than this, new lines are dropped instead of the
	 * file being rotated.
	 */
	private static final long MAX_LOG_LEN = 3 * Global._1k * Global._1k;
	
	public static final boolean slog2File = false;
	
	public static final int DBG_LOGD = 1;
	public static final int DBG_LOGI = 2;
	public static final int DBG_LOGW = 3;
	public static final int DBG_LOGE = 4;
	
	public synchronized static void log2File(String str)
			throws IOException {
		if(!slog2File) {
			return;
		}
		
		log2File(str, LOG_NAME);
	}
	
	/**
	 * Appends one "date message" line to the named file, creating the file if it is absent. It
	 * returns quietly when the log directory is null.
	 */
	public synchronized static void log2File(String str, String fileName)
			throws IOException {
		String dir = FileUtils.getLogDir();
		if(dir == null) {
			return;
		}
		
		Date date = new Date();
		String strLog = null;
		File f = new File(dir + File.separator
				+ fileName);
		if(!f.exists()) {
			f.createNewFile();
		} else if (f.length() > MAX_LOG_LEN) {
			// 文件超过3M不写
			return;
		}
		
		StringBuffer sb = new StringBuffer(date.toString());
		sb.append(' ');
		sb.append(str);
		sb.append('\n');
		strLog = sb.toString();
		
		FileWriter fileWriter = new FileWriter(f, true);
		try {
			fileWriter.write(strLog);
			fileWriter.flush();
		} finally {
			fileWriter.close();
		}
	}
	
	public static int debugLevel() {
		boolean isRelease = Utils.isRelease();
		return (isRelease ? 0 : 100);
	}
	
	/**
	 * Errors reach the exception file even in release builds, where logcat is silent.
	 */
	public static void LOGE(String s) {
		if(s == null) {
			return;
		}
		
		if(debugLevel() >= DBG_LOGE) {
			Log.e(TAG, s);
		}
		
		try {
			log2File(s,BaseLog.LOG_EXCEPTION_NAME);
		} catch(IOException e) {
		}
	}
	
	/**
	 * Renders the stack trace into memory first so it can be appended as a single entry.
	 */
	public static void LOGE(Throwable e) {
		if(e == null) {
			return;
		}
		
		if(debugLevel() >= BaseLog.DBG_LOGE) {
			e.printStackTrace();
		}
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(bout);
			e.printStackTrace(pw);
			pw.flush();
			String s = new String(bout.toByteArray());
			bout.close();
			BaseLog.log2File(s,BaseLog.LOG_EXCEPTION_NAME);
		} catch(IOException e1) {
		}
	}

	/**
	 * Unlike the other levels, this returns before file logging when logcat output is off.
	 */
	public static void LOGD(String s) {
		if(s == null) {
			return;
		}
		
		if(debugLevel() >= BaseLog.DBG_LOGD) {
			Log.d(TAG, s);
		} else {
			return;
		}
		
		try {
			BaseLog.log2File(s);
		} catch(IOException e) {
		}
	}
	
	public static void LOGI(String s) {
		if(s == null) {
			return;
		}
		
		if(debugLevel() >= BaseLog.DBG_LOGI) {
			Log.i(TAG, s);
		}
		
		try {
			BaseLog.log2File(s);
		} catch(IOException e) {
		}
	}
	
	public static void LOGW(String s) {
		if(s == null) {
			return;
		}
		
		if(debugLevel() >= BaseLog.DBG_LOGW) {
			Log.w(TAG, s);
		}
		
		try {
			BaseLog.log2File(s);
		} catch(IOException e) {
		}
	}
	
}
