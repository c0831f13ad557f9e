/*
 * Builds the home page: a title bar with user and settings buttons, and four bottom tabs that
 * switch pages inside a nested PageViewContainer. Tab 0 is the link grid and tabs 1 to 3 are news
 * lists. Each time the page is attached, it asks the server in the background how many news items
 * are new since the last quit time. It then shows a badge on each tab with a positive count,
 * except the tab that is open. User and settings buttons push full pages onto the outer container,
 * while the tabs only swap pages in the inner one.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.bshi.R;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.Config;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageView extends PageViewController {

	/**
	 * The length of this array (four) sets the size of the menu, badge and page arrays, which must
	 * match the four menu ids handled in the click listener.
	 */
	private final int[] TITLE_ID = new int[] {
	R.string.category_title_0,
			R.string.category_title_1,
			R.string.category_title_2,
			R.string.category_title_3 };

	private PageViewContainer mContainer;
	private PageViewContainer mContainerLocal;
	private Context mContext;
	private TextView mTvTitle;

	private TextView[] mTvCounts;
	private PageViewController[] mPageViews;

	private View[] mMenus;
	private int mCurrentId = -1;

	View.OnClickListener mOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_user) {
				// A user who is not logged in gets the login page, and a logged-in user gets the
				// user info page. Both slide down over the home page.
				if (!User.getInstance().isLogined()) {
					LoginPageView pageview = new LoginPageView(mContext, mContainer);
					mContainer.push(pageview, R.anim.push_in_down, R.anim.anim_none);
				} else {
					mContainer.push(new UserInfoPageView(mContext, mContainer), R.anim.push_in_down, R.anim.anim_none);
				}
			} else if (id == R.id.btn_setting) {
				mContainer.push(new SettingPageView(mContext, mContainer), R.anim.push_in_down, R.anim.anim_none);
			} else if (id == R.id.tv_title) {
				// Tapping the title scrolls the open tab back to the top, but only when that tab
				// is a news list.
				if (mPageViews[mCurrentId] instanceof NewsListPageView) {
					((NewsListPageView) mPageViews[mCurrentId]).goTop();
				}
			} else if (!mContainerLocal.isAnimating()) {
				switch (id) {
				case R.id.menu_0:
					setMenu(0);
					break;
				case R.id.menu_1:
					setMenu(1);
					break;
				case R.id.menu_2:
					setMenu(2);
					break;
				case R.id.menu_3:
					setMenu(3);
					break;
				}
			}
		}
	};

	public HomePageView(Context ctx, PageViewContainer container) {
		mContainer = container;
		mContext = ctx;
		mMainView = View.inflate(ctx, R.layout.home_pageview, null);

		mContainerLocal = (PageViewContainer) mMainView.findViewById(R.id.pageview_container);
		mTvTitle = (TextView) mMainView.findViewById(R.id.tv_title);
		mTvTitle.setOnClickListener(mOnclickListener);

		mMainView.findViewById(R.id.btn_setting).setOnClickListener(mOnclickListener);
		mMainView.findViewById(R.id.btn_user).setOnClickListener(mOnclickListener);

		mMenus = new View[TITLE_ID.length];
		mMenus[0] = mMainView.findViewById(R.id.menu_0);
		mMenus[1] = mMainView.findViewById(R.id.menu_1);
		mMenus[2] = mMainView.findViewById(R.id.menu_2);
		mMenus[3] = mMainView.findViewById(R.id.menu_3);
		mMenus[0].setOnClickListener(mOnclickListener);
		mMenus[1].setOnClickListener(mOnclickListener);
		mMenus[2].setOnClickListener(mOnclickListener);
		mMenus[3].setOnClickListener(mOnclickListener);

		mTvCounts = new TextView[TITLE_ID.length];
		mTvCounts[0] = (TextView) mMainView.findViewById(R.id.tv_count_0);
		mTvCounts[1] = (TextView) mMainView.findViewById(R.id.tv_count_1);
		mTvCounts[2] = (TextView) mMainView.findViewById(R.id.tv_count_2);
		mTvCounts[3] = (TextView) mMainView.findViewById(R.id.tv_count_3);

		// first tab is the link grid, the others are news lists
		mPageViews = new PageViewController[TITLE_ID.length];
		for (int i = 0; i < mPageViews.length; i++) {
			if (i != 0) {
				mPageViews[i] = new NewsListPageView(mContext, mContainer, mContainerLocal, i);
			} else {
				// The grid receives 1 as its id argument while the news lists receive their own
				// tab index.
				mPageViews[i] = new GridPageView(mContext, mContainer, mContainerLocal, i + 1);
			}
		}
		// Tab 0 is selected at construction, so mCurrentId is never -1 after this point.
		setMenu(0);
	}

	@Override
	public void onAttach() {
		super.onAttach();
		if (mCurrentId != -1) {
			// The inner page is attached again by hand, since attaching this page does not reach
			// the page held inside the inner container.
			mPageViews[mCurrentId].onAttach();
		}
		getNewsCount();
	}

	/**
	 * Selecting the open tab does nothing. Otherwise the direction of the slide follows the index
	 * order. For example, going from tab 1 to tab 3 slides the new page in from the right, and
	 * going from 3 to 0 slides it in from the left. The first call from -1 to 0 counts as moving
	 * right.
	 */
	private void setMenu(int selection) {
		if (mCurrentId != selection) {
			if (mCurrentId != -1) {
				mMenus[mCurrentId].setSelected(false);
			}
			mMenus[selection].setSelected(true);
			// Opening a tab hides its badge, since its news is now being viewed.
			mTvCounts[selection].setVisibility(View.GONE);
			mTvTitle.setText(TITLE_ID[selection]);
			if (selection > mCurrentId) {
				mContainerLocal.clearAndAddView(mPageViews[selection], R.anim.push_in_right, R.anim.push_out_left);
			} else {
				mContainerLocal.clearAndAddView(mPageViews[selection], R.anim.push_in_left, R.anim.push_out_right);
			}
			mCurrentId = selection;
		}
	}

	private void getNewsCount() {
		long timeStamp = Config.get().getLong(Config.KeyType.lastQuitTime, -1);
		// No request is sent until a quit time has been stored, which happens in the activity's
		// onDestroy, so the first run shows no badges.
		if (timeStamp != -1) {
			Bundle b = new Bundle();
			b.putInt("module", 0);
			b.putLong("timestamp", timeStamp);
			post(Constant.URL_NEWS_COUNT, b);
		}
	}

	private void post(final String url, final Bundle params) {
		BaseApp.sInst.post(new BaseTask() {
			String retString;

			@Override
			public void onPostExecute() {
				// retString stays null when the HTTP call throws, so a network failure shows
				// nothing. The mMainView check skips the result if the view is gone.
				if (mMainView != null && retString != null) {
					try {
						JSONObject json = new JSONObject(retString);
						handleResult(json);
					} catch (JSONException e) {
						e.printStackTrace();
						// Only malformed JSON reaches this toast; an HTTP failure is silent.
						Utils.toast(R.string.tip_login_error);
					}
				}
			}

			@Override
			public void doInBackground() {
				try {
					retString = HttpUtils.postHttpString(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void handleResult(JSONObject json) {
		// A missing code reads as -1. Any code other than 0 leaves the badges as they are.
		int code = json.optInt("code", -1);
		try {
			if (code == 0) {
				JSONArray array = json.getJSONArray("count");
				int size = array.length();
				int[] counts = new int[size];
				for (int i = 0; i < size; i++) {
					counts[i] = array.getInt(i);
				}
				setCounts(counts);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCounts(int[] counts) {
		for (int i = 0; i < mTvCounts.length; i++) {
			// For example, with counts [0, 3, 5] and tab 1 open: badge 0 is hidden because its
			// count is 0, badge 1 is hidden because it is open, badge 2 is shown, and badge 3 is
			// hidden because there is no count for it. Counts beyond the four badges are ignored.
			if (i < counts.length && counts[i] > 0 && mCurrentId != i) {
				mTvCounts[i].setVisibility(View.VISIBLE);
			} else {
				mTvCounts[i].setVisibility(View.GONE);
			}
		}
	}
}
