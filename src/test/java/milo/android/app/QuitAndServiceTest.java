package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import milo.android.app.activity.NewsDetailPageView;
import milo.android.app.base.Constant;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.server.ServiceLooper;
import milo.android.app.utils.Config;
import milo.android.app.utils.Config.KeyType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitAndServiceTest {

	@ClassRule
	public static final ExternalResource SERVER = Server.rule();

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Dialog back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.idle(100);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void openingTheAppStopsTheServiceAndQuittingStartsItAndSavesTheTime() throws Exception {
		Device.prepare();
		Activity activity = Device.launch(null);
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(Constant.SERVICE_LOOPER, stopped.getAction());

		Dialog quit = back(activity);
		assertFalse(quit.findViewById(R.id.checkbox).isSelected());
		quit.findViewById(R.id.btn_cancel).performClick();
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());

		quit = back(activity);
		quit.findViewById(R.id.btn_ok).performClick();
		assertTrue(activity.isFinishing());
		Device.destroy();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(Constant.SERVICE_LOOPER, started.getAction());
		assertEquals(app().getPackageName(), started.getPackage());
		assertTrue(System.currentTimeMillis() / 1000 - Config.get().getLong(KeyType.lastQuitTime, 0) < 60);
	}

	@Test
	public void theQuitBoxStartsFromTheSettingAndTickedStartsNoService() throws Exception {
		Device.prepare();
		Config.get().setBool(KeyType.defaultQuitConfig, true);
		Activity activity = Device.launch(null);
		Dialog quit = back(activity);
		assertTrue(quit.findViewById(R.id.checkbox).isSelected());
		quit.findViewById(R.id.btn_ok).performClick();
		Device.destroy();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	private static Notification pushed() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(2);
	}

	/** The service as the host starts it, after a quit 100 minutes ago. */
	private static ServiceController<ServiceLooper> startService() throws Exception {
		Device.prepare();
		Config.get().setLong(KeyType.lastQuitTime, System.currentTimeMillis() / 1000 - 100 * 60);
		return Robolectric.buildService(ServiceLooper.class).create().startCommand(0, 1);
	}

	/** One poll of the service's own, as its two-hourly timer runs it. */
	private static void poll(ServiceLooper service) throws Exception {
		Method getData = ServiceLooper.class.getDeclaredMethod("getData");
		getData.setAccessible(true);
		getData.invoke(service);
	}

	@Test
	public void aPollNotifiesTheNewestTitleAndItsTapOpensThatItem() throws Exception {
		ServiceController<ServiceLooper> controller = startService();
		poll(controller.get());
		Device.waitFor(() -> pushed() != null);
		View shown = pushed().contentView.apply(app(), new FrameLayout(app()));
		assertEquals("校园开放日本周六举行", ((TextView) shown.findViewById(R.id.notify_textview)).getText().toString());
		assertEquals("校园开放日本周六举行", Global.listNews.get(0).title);

		Intent tap = shadowOf(pushed().contentIntent).getSavedIntent();
		Activity activity = Device.launch(tap);
		assertTrue(Device.page(activity) instanceof NewsDetailPageView);
		assertEquals("校园开放日本周六举行", ((TextView) Device.view(activity, R.id.tv_news_title)).getText().toString());
		controller.destroy();
	}

	@Test
	public void theNextPollAsksFromTheNewestTimeSeenAndNothingNewPostsNothing() throws Exception {
		ServiceController<ServiceLooper> controller = startService();
		poll(controller.get());
		Device.waitFor(() -> !Global.listNews.isEmpty());
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		poll(controller.get());
		Device.waitFor(() -> Global.listNews.isEmpty());
		Device.idle(200);
		assertNull(pushed());
		controller.destroy();
	}
}
