/*
 * Unit checks for two helpers outside the app's screens. The first runs HttpUtils.getNetworkType
 * against each kind of shadowed active network. The second follows AutoRecycleImageView's
 * recycling as bitmaps are swapped and the view is removed from its window. The image view is
 * hosted in a bare activity so that removing it runs onDetachedFromWindow.
 */
package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.HttpUtils.NetworkType;
import milo.android.app.widget.AutoRecycleImageView;

/** Rules of the classes the first commit lacked, that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassesTest {

	@Test
	public void theNetworkTypeFollowsTheActiveNetwork() throws Exception {
		// -1 leaves no active network, which reads as UNKNOWN.
		Device.prepare(-1, 0);
		assertEquals(NetworkType.UNKNOWN, HttpUtils.getNetworkType());
		Device.prepare(ConnectivityManager.TYPE_WIFI, 0);
		assertEquals(NetworkType.WIFI, HttpUtils.getNetworkType());
		Device.prepare(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		assertEquals(NetworkType._2G, HttpUtils.getNetworkType());
		// LTE is not in the 2G list, so it falls to _3G.
		Device.prepare(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(NetworkType._3G, HttpUtils.getNetworkType());
	}

	@Test
	public void anAutoRecycledBitmapIsRecycledWhenReplacedOrWhenTheViewLeavesItsWindow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		AutoRecycleImageView view = new AutoRecycleImageView(activity);
		root.addView(view);
		Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Bitmap kept = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		view.setImageBitmap(first, true);
		// Setting the same auto-recycled bitmap twice must not recycle it.
		view.setImageBitmap(first, true);
		assertFalse(first.isRecycled());
		// A plain setter recycles the previous auto-recycled bitmap; kept, set without the flag,
		// is not recycled when second replaces it.
		view.setImageBitmap(kept);
		assertTrue(first.isRecycled());
		view.setImageBitmap(second, true);
		assertFalse(kept.isRecycled());

		// Removing the view detaches it, which clears the image and recycles second.
		root.removeView(view);
		assertTrue(second.isRecycled());
		assertNull(view.getDrawable());
	}
}
