/*
 * Holds app-wide constants and shared static state: time spans in milliseconds, screen size and
 * density read once from the default display when the class first loads, and lists of news items
 * shared across the app.
 */
package milo.android.app.base;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import milo.android.app.model.News;

public class Global {

	public static final long _1minute = 60000;
	public static final long _1hour = _1minute * 60;
	/**
	 * 60000 × 60 × 24 = 86,400,000 ms.
	 */
	public static final long _1day = _1hour * 24;
	public static int sMaxHeightOfApp;
	public static final int sWidth;
	public static final int sHeight;
	public static final float sDensity;
	public static final float sDensityDpi;
	public static ArrayList<News> listNews;
	public static ArrayList<String> listRead;

	public static final int _1k = 1024;

	static {
		// Runs on first access to Global, so BaseApp.sInst must already be set by then.
		final WindowManager wm = (WindowManager) BaseApp.sInst.getSystemService(Context.WINDOW_SERVICE);
		final Display dis = wm.getDefaultDisplay();
		sWidth = dis.getWidth();
		sHeight = dis.getHeight();
		final DisplayMetrics dm = new DisplayMetrics();
		dis.getMetrics(dm);
		sDensity = dm.density;
		sDensityDpi = dm.densityDpi;

		listNews = new ArrayList<News>();

	}

}
