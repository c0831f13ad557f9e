/*
 * Exercises the news tabs against the test server, which runs for the whole class. It covers the
 * first page of ten items and loading older ones, pull to refresh, and picture download to the SD
 * card with its 2G rule. It also covers read marks that survive a restart, the detail, comment and
 * video pages, new-news badges, and error toasts. Most tests relaunch the app through Device,
 * which resets its singletons, and count list rows without headers or footers.
 */
package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import milo.android.app.activity.NewsDetailPageView;
import milo.android.app.bshi.R;
import milo.android.app.model.News;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.utils.Config;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;
import milo.android.app.widget.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

	/**
	 * The picture of the first item; its file on the SD card is named by the MD5 of this URL.
	 */
	private static final String PIC_URL = "http://203.0.113.10:8080/pic/n101.png";

	/**
	 * One server for every test here; only noConnectionGivesTheNetworkError stops it, and it
	 * starts it again in a finally block.
	 */
	@ClassRule
	public static final ExternalResource SERVER = Server.rule();

	private Activity activity;

	private Activity launch() throws Exception {
		Device.prepare();
		return activity = Device.launch(null);
	}

	private ListView openTab(int menuId) {
		Device.tap(activity.findViewById(menuId));
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// There may be no adapter until loading ends, so items counts that case as zero.
		Device.waitFor(() -> items(list) > 0);
		return list;
	}

	private static int items(ListView list) {
		// Header and footer rows, such as the load-more footer, are left out of the count.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		// Scrolls to the top first so the drag starts there.
		list.setSelection(0);
		Device.idle(100);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 200 and then 400 within 100 ms, then up: a drag of 390 pixels
		// downward.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private static void tapItem(ListView list, int index) {
		// Callers pass indexes among the items; the header rows are added to get a list position.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
		// Gives the detail page time to open.
		Device.idle(1000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewsTabLoadsTenThenTheFooterLoadsTheOlderOnesAndGoesAway() throws Exception {
		launch();
		ListView list = openTab(R.id.menu_1);
		assertEquals(10, items(list));
		assertTrue(Device.texts(list).contains("校园开放日本周六举行"));
		// The load-more view sits inside the footer, so its parent is the view that takes the tap.
		View footer = (View) activity.findViewById(R.id.load_more).getParent();

		Device.tap(footer);
		Device.waitFor(() -> items(list) == 12);
		// Once the older items are loaded, the footer is removed from the list.
		assertTrue(footer.getParent() == null);
	}

	@Test
	public void aPullPastTheEndLoadsNothingOnceLoadingMoreIsOff() {
		// A bare list inside a plain activity, so no server is involved.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(host);
		list.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
		host.setContentView(list);
		int[] loads = {0};
		list.setOnLoadListener(() -> loads[0]++);
		list.setPullToLoad(true);
		list.setCanLoadMore(false);
		Device.idle(100);
		long t = SystemClock.uptimeMillis();
		// Drags up 300 pixels, from y 400 to 100, past the end of a two-row list; with loading
		// more switched off, the listener must not be called.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(0, loads[0]);
	}

	@Test
	public void pullToRefreshReloadsTheNewest() throws Exception {
		launch();
		ListView list = openTab(R.id.menu_1);
		Device.tap((View) activity.findViewById(R.id.load_more).getParent());
		Device.waitFor(() -> items(list) == 12);

		pull(list);
		// A refresh drops the two older items and leaves the newest ten.
		Device.waitFor(() -> items(list) == 10);
	}

	@Test
	public void aPictureIsDownloadedToTheSdCardAndShown() throws Exception {
		launch();
		ListView list = openTab(R.id.menu_1);
		File pic = new File(FileUtils.getPicDir(), Utils.md5(PIC_URL));
		// Waits first for the file, then for the image view to show it; a width of 320 shows the
		// bitmap is the downloaded picture.
		Device.waitFor(() -> pic.length() > 0);
		ImageView large = (ImageView) list.findViewById(R.id.iv_news_large);
		Device.waitFor(() -> large.getDrawable() instanceof BitmapDrawable);
		assertEquals(320, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void noPictureIsFetchedOn2GWhileTheSettingIsOn() throws Exception {
		// EDGE counts as 2G in getNetworkType.
		Device.prepare(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		activity = Device.launch(null);
		openTab(R.id.menu_1);
		Device.idle(1000);
		// A length of 0 also holds when the file does not exist at all.
		assertEquals(0, new File(FileUtils.getPicDir(), Utils.md5(PIC_URL)).length());
	}

	@Test
	public void anOpenedItemIsMarkedReadAlsoAfterARestart() throws Exception {
		launch();
		ListView list = openTab(R.id.menu_2);
		// Opens the second item; destroying and relaunching then shows the mark was saved, not
		// just held in memory.
		tapItem(list, 1);
		Device.destroy();

		launch();
		list = openTab(R.id.menu_2);
		// Only the opened row's title is selected.
		assertTrue(list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.tv_title).isSelected());
		assertFalse(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tv_title).isSelected());
	}

	@Test
	public void theTitleTapGoesToTheTop() throws Exception {
		launch();
		ListView list = openTab(R.id.menu_1);
		// Scrolls away from the top first, so the title tap has a scroll to undo.
		list.setSelection(8);
		Device.idle(100);
		assertTrue(list.getFirstVisiblePosition() > 0);
		Device.tap(activity.findViewById(R.id.tv_title));
		assertTrue(list.getFirstVisiblePosition() <= list.getHeaderViewsCount());
	}

	@Test
	public void anItemOpensItsDetailAndTheMoreButtonItsComments() throws Exception {
		launch();
		tapItem(openTab(R.id.menu_1), 0);
		View detail = Device.page(activity).getView();
		Device.waitFor(() -> text(detail, R.id.tv_news_content).length() > 0);
		assertEquals("校园开放日本周六举行", text(detail, R.id.tv_news_title));
		assertTrue(text(detail, R.id.tv_news_content).startsWith("本周六上午九点"));
		assertEquals("来源：新闻中心", text(detail, R.id.tv_news_source));
		// The time is shown as yyyy-MM-dd HH:mm:ss.
		assertTrue(text(detail, R.id.tv_news_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The count shown here matches what the comments page then loads: ten at first and two
		// more from the footer.
		assertEquals("12", text(detail, R.id.tv_count));

		Device.tap(detail.findViewById(R.id.btn_more));
		View comments = Device.page(activity).getView();
		ListView list = (ListView) comments.findViewById(R.id.listview);
		Device.waitFor(() -> items(list) == 10);
		assertEquals("评论-校园开放日本周六举行", text(comments, R.id.tv_title));
		assertTrue(Device.texts(list).contains("第1条评论：活动很精彩！"));
		Device.tap((View) comments.findViewById(R.id.load_more).getParent());
		Device.waitFor(() -> items(list) == 12);
		// Pulling the comment list reloads it down to the newest ten.
		pull(list);
		Device.waitFor(() -> items(list) == 10);
	}

	@Test
	public void anItemWithoutCommentsSaysSo() throws Exception {
		launch();
		// The second item has no comments, so the more button ends in a toast.
		tapItem(openTab(R.id.menu_1), 1);
		Device.tap(Device.page(activity).getView().findViewById(R.id.btn_more));
		Device.waitFor(() -> "暂无评论".equals(Device.toast()));
	}

	@Test
	public void anItemWithAVideoOpensTheWebPage() throws Exception {
		launch();
		tapItem(openTab(R.id.menu_3), 0);
		View page = Device.page(activity).getView();
		assertEquals("校园宣传片", text(page, R.id.tv_title));
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("http://203.0.113.10:8080/video/intro.html", shadowOf(web).getLastLoadedUrl());
		ProgressBar progress = (ProgressBar) page.findViewById(R.id.progressbar);
		// Progress is driven by hand: the bar is visible with the value while loading and hidden
		// at 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void tabsWithNewsSinceTheLastQuitShowABadge() throws Exception {
		Device.prepare();
		// The last quit is set to 100 minutes ago, in seconds; tabs 1 to 3 then show their badges,
		// while tab 0 shows none.
		Config.get().setLong(Config.KeyType.lastQuitTime, System.currentTimeMillis() / 1000 - 100 * 60);
		activity = Device.launch(null);
		Device.waitFor(() -> activity.findViewById(R.id.tv_count_1).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_count_2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_count_3).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_count_0).getVisibility());
	}

	@Test
	public void noNewsSinceTheLastQuitShowsNoBadge() throws Exception {
		Device.prepare();
		// The last quit is set to now, so no item counts as new and no badge shows.
		Config.get().setLong(Config.KeyType.lastQuitTime, System.currentTimeMillis() / 1000);
		activity = Device.launch(null);
		Device.idle(1000);
		assertEquals(View.GONE, activity.findViewById(R.id.tv_count_1).getVisibility());
	}

	@Test
	public void aServerErrorShowsItsMessage() throws Exception {
		launch();
		// An id the server does not know, pushed directly as a detail page; the server's error
		// message comes back as the toast.
		News gone = new News();
		gone.id = "n999";
		gone.title = "已删除的新闻";
		PageViewContainer root = (PageViewContainer) activity.findViewById(R.id.pageview_container);
		root.push(new NewsDetailPageView(activity, root, gone));
		Device.waitFor(() -> "新闻不存在".equals(Device.toast()));
	}

	@Test
	public void noConnectionGivesTheNetworkError() throws Exception {
		launch();
		// With the server down, the connection fails and the app shows its network-error toast;
		// the finally block starts the server again for the remaining tests.
		Server.stop();
		try {
			Device.tap(activity.findViewById(R.id.menu_1));
			Device.waitFor(() -> "网络错误，请稍后再试".equals(Device.toast()));
		} finally {
			Server.start();
		}
	}
}
