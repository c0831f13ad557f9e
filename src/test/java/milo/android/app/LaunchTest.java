/*
 * Checks the app's start, a splash image followed by the home page with its link grid and tabs,
 * and what tapping a grid link opens.
 */
package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import milo.android.app.activity.HomeBshiActivity;
import milo.android.app.bshi.R;
import milo.android.app.widget.AutoRecycleImageView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Device.prepare();
	}

	@Test
	public void splashForOneSecondThenHomePageWithTheLinks() throws Exception {
		// Built directly rather than through Device.launch, so the splash can still be seen before
		// it ends.
		Activity activity = Robolectric.buildActivity(HomeBshiActivity.class).setup().get();
		Device.idle(500);
		View root = activity.getWindow().getDecorView();
		// At 500 ms only the splash image is showing, so no text is visible yet.
		assertTrue(Device.texts(root).isEmpty());
		assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.pageview_container)).getChildAt(0) instanceof AutoRecycleImageView);

		// By 1.5 s the home page has replaced the splash, with eleven grid links and the four tab
		// labels.
		Device.idle(1000);
		List<String> texts = Device.texts(root);
		assertTrue(texts.containsAll(Arrays.asList("师大快讯", "讲座信息", "京师图库", "京师学人", "京师视界", "手机报",
				"官方微博", "官方微信", "校历查询", "教室查询", "成绩查询")));
		assertTrue(texts.containsAll(Arrays.asList("校园导航", "新闻", "通知", "视频")));
		assertEquals(11, ((GridView) activity.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void aLinkWithAUrlOpensTheBrowserAndOneWithoutOpensNothing() throws Exception {
		Activity activity = Device.launch(null);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);

		// Position 0 has a web address and opens it with ACTION_VIEW.
		grid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.bnu.edu.cn/bsdkx/index.html", intent.getDataString());

		// Position 2 has no address, so no activity starts.
		grid.performItemClick(null, 2, 2);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
