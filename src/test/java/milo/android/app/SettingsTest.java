package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import milo.android.app.bshi.R;
import milo.android.app.utils.Config;
import milo.android.app.utils.Config.KeyType;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	@ClassRule
	public static final ExternalResource SERVER = Server.rule();

	private static String cacheSize(Activity activity) {
		return ((TextView) Device.view(activity, R.id.tv_cache_size)).getText().toString();
	}

	@Test
	public void withoutAnSdCardNothingIsCached() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FileUtils.checkDir();
		assertFalse(FileUtils.saveCache("news", "a"));
	}

	@Test
	public void settingsShowTheCacheSizeAndClearingEmptiesIt() throws Exception {
		Device.prepare();
		try (RandomAccessFile f = new RandomAccessFile(new File(FileUtils.getCacheDir(), "news"), "rw")) {
			f.setLength(1024 * 1024);
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(FileUtils.getPicDir(), "pic"), "rw")) {
			f.setLength(512 * 1024);
		}
		Activity activity = Device.launch(null);
		Device.tap(activity.findViewById(R.id.btn_setting));
		Device.waitFor(() -> cacheSize(activity).length() > 0);
		assertEquals("1.5MB", cacheSize(activity));

		Device.tap(Device.view(activity, R.id.btn_clear));
		Device.waitFor(() -> "0MB".equals(cacheSize(activity)));
		assertEquals("缓存已清除", Device.toast());
		assertFalse(new File(FileUtils.getPicDir(), "pic").exists());
	}

	@Test
	public void eachSwitchStartsFromItsSavedValueAndSavesAChange() throws Exception {
		Device.prepare();
		Config.get().setBool(KeyType.defaultQuitConfig, true);
		Activity activity = Device.launch(null);
		Device.tap(activity.findViewById(R.id.btn_setting));
		Device.tap(Device.view(activity, R.id.switch_login));
		assertTrue(Config.get().getBool(KeyType.isAutoLogin, false));
		Device.tap(Device.view(activity, R.id.switch_default));
		assertFalse(Config.get().getBool(KeyType.defaultQuitConfig, true));
		Device.tap(Device.view(activity, R.id.switch_image));
		assertFalse(Config.get().getBool(KeyType.doNotLoadImageWhen2G, true));
	}

	@Test
	public void withNoPicturesOn2GTurnedOffPicturesAreFetchedOn2G() throws Exception {
		Device.prepare(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		Activity activity = Device.launch(null);
		Device.tap(activity.findViewById(R.id.btn_setting));
		Device.tap(Device.view(activity, R.id.switch_image));
		Device.tap(Device.view(activity, R.id.btn_back));

		Device.tap(activity.findViewById(R.id.menu_1));
		File pic = new File(FileUtils.getPicDir(), Utils.md5("http://203.0.113.10:8080/pic/n101.png"));
		Device.waitFor(() -> pic.length() > 0);
	}
}
