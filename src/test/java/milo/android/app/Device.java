package milo.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.Config;
import milo.android.app.utils.Utils;
import milo.android.app.utils.VersionManager;

/** The host's part: the device's state, the launch of the manifest's launcher, and the clock. */
public class Device {

	/**
	 * The controller of the last launch; destroy acts on it.
	 */
	private static ActivityController<? extends Activity> sController;

	/** SD card mounted and announced, and the given network up (-1: none). */
	public static void prepare(int networkType, int subtype) throws Exception {
		resetApp();
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Announced as well, so receivers see the card as mounted.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the state, type, subtype, availability and connected state of the fake
		// network.
		shadowOf(cm).setActiveNetworkInfo(networkType < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, networkType, subtype, true, NetworkInfo.State.CONNECTED));
		// Runs the work posted by the broadcast before the test goes on.
		idle(0);
	}

	public static void prepare() throws Exception {
		prepare(ConnectivityManager.TYPE_WIFI, 0);
	}

	/**
	 * The host makes a new application for each test, but the app's singletons live on in the
	 * process: start them afresh, as a new process would.
	 */
	private static void resetApp() throws Exception {
		set(Config.class, "config", null);
		// The private constructor gives a new instance for the holder, as a first load would.
		Constructor<VersionManager> vm = VersionManager.class.getDeclaredConstructor();
		vm.setAccessible(true);
		set(Class.forName(VersionManager.class.getName() + "$InstanceHolder"), "instance", vm.newInstance());
		((Map<?, ?>) get(EventHandler.class, "handlers")).clear();
		set(Utils.class, "toast", null);
		// Drops any login left by an earlier test.
		User.getInstance().logout();
		Global.listNews.clear();
	}

	static Object get(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> cls, String field, Object value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Starts the manifest's launcher activity as the launcher does, and lets it run past the splash
	 * and the home page's first transition (pages ignore a new transition for 600 ms).
	 */
	public static Activity launch(Intent extras) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		sController = Robolectric.buildActivity(cls, intent).setup();
		// 2000 ms covers the one-second splash and the home page's first transition.
		idle(2000);
		return sController.get();
	}

	/** The activity launched last leaves the screen and is destroyed, as after a finish. */
	public static void destroy() {
		sController.pause().stop().destroy();
		idle(100);
	}

	/** Runs the main looper for the given time, keeping the looper's clock in step with the real one. */
	public static void idle(long millis) {
		// Time runs in 20 ms steps and is rounded up to whole steps. For 50 ms, three steps run,
		// 60 ms in all; for 0 ms, none run.
		for (long step = Math.min(millis, 20); millis > 0; millis -= step) {
			// Real sleep lets background threads move on as the looper's clock advances.
			sleep(step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		// Runs whatever is due at the current time, even when millis is 0.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper, in small steps, until the condition holds (background work included),
	 * for 60 s at most: the first test in a cold JVM loads and instruments much of the host.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// 3000 rounds of 20 ms is the 60 s limit.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			idle(20);
		}
		// Runs work that was due at the last poll before the final check.
		idle(0);
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The page on top of the activity's page container. */
	public static PageViewController page(Activity activity) {
		return ((PageViewContainer) activity.findViewById(R.id.pageview_container)).getCurrentPage();
	}

	/** Finds a view on the page on top. */
	public static <T extends View> T view(Activity activity, int id) {
		return page(activity).getView().findViewById(id);
	}

	/** Taps a view and lets the app run until its transitions are done. */
	public static void tap(View view) {
		view.performClick();
		// 800 ms outlasts the 600 ms in which pages ignore a new transition.
		idle(800);
	}

	/** The text of the toast shown last, or null. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Assumes the toast's view is a TextView, as the app's toasts are.
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	/** The texts of the shown views under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view hides its whole subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
