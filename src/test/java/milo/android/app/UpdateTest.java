package milo.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import milo.android.app.activity.UpdateActivity;
import milo.android.app.bshi.R;
import milo.android.app.utils.Config;
import milo.android.app.utils.Config.KeyType;
import milo.android.app.utils.FileUtils;

/** Version checks, the new-version alert, the APK download's notifications and UpdateActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {

	@After
	public void stopServer() {
		Server.stop();
	}

	private Activity launch(int revision, boolean withApk) throws Exception {
		Server.start(revision, withApk);
		Device.prepare();
		return Device.launch(null);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	private static void waitForTicker(String ticker) {
		Device.waitFor(() -> notification() != null && ticker.equals(String.valueOf(notification().tickerText)));
	}

	private static View alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.btn_ok) : null;
	}

	@Test
	public void aNewerRevisionAtStartShowsTheAlertWhoseOkDownloadsTheApkWithItsNotifications() throws Exception {
		launch(2, true);
		Device.waitFor(() -> alert() != null);
		Device.tap(alert());
		waitForTicker("下载完成，点击安装");

		File apk = new File(FileUtils.getApkFile());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/appserver/apk/app.apk")), Files.readAllBytes(apk.toPath()));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View shown = notification().contentView.apply(RuntimeEnvironment.getApplication(), parent);
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.notify_progressbar)).getProgress());
		assertEquals("100%", ((TextView) shown.findViewById(R.id.notify_textview)).getText().toString());
		Intent install = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void aFailedDownloadPostsTheFailureNotification() throws Exception {
		launch(2, false);
		Device.waitFor(() -> alert() != null);
		Device.tap(alert());
		waitForTicker("下载失败");
	}

	@Test
	public void theStartChecksOnceADayAndSettingsAtAnyTime() throws Exception {
		Server.start(2, true);
		Device.prepare();
		Config.get().setLong(KeyType.lastUpgradeTime, System.currentTimeMillis());
		Activity activity = Device.launch(null);
		Device.idle(1000);
		assertNull(alert());

		Device.tap(activity.findViewById(R.id.btn_setting));
		Device.tap(Device.view(activity, R.id.btn_check));
		assertEquals("正在检查新版本…", Device.toast());
		Device.waitFor(() -> alert() != null);
	}

	@Test
	public void anEqualOrOlderRevisionIsAlreadyNew() throws Exception {
		for (int revision : new int[] { 1, 0 }) {
			Activity activity = launch(revision, true);
			Device.tap(activity.findViewById(R.id.btn_setting));
			Device.tap(Device.view(activity, R.id.btn_check));
			Device.waitFor(() -> "已是最新版本".equals(Device.toast()));
			assertNull(alert());
		}
	}

	@Test
	public void updateActivityShowsTheMessageAndItsOkDownloadsAndCloses() throws Exception {
		launch(2, true);
		Device.waitFor(() -> alert() != null);
		Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals("修复了若干问题，新闻加载更快。", ((TextView) update.findViewById(R.id.tv_msg)).getText().toString());
		update.findViewById(R.id.btn_ok).performClick();
		assertTrue(update.isFinishing());
		waitForTicker("下载完成，点击安装");
	}

	@Test
	public void updateActivityClosesWithoutANewerVersionOnCancelAndOnATouchOutside() throws Exception {
		launch(1, true);
		Device.waitFor(() -> Config.get().getString(KeyType.versionInfo) != null);
		assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());

		Config.get().setLong(KeyType.lastUpgradeTime, 0);
		launch(2, true);
		Device.waitFor(() -> alert() != null);
		Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		update.findViewById(R.id.btn_cancel).performClick();
		assertTrue(update.isFinishing());

		update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		long t = SystemClock.uptimeMillis();
		update.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(update.isFinishing());
		assertNull(notification());
	}
}
