/*
 * Settings page. The constructor loads three boolean Config flags into slide switches, and each
 * switch writes its flag back as soon as it changes. Each time the page is attached, it computes
 * the cache size on a background task and shows it in MB. Clearing the cache shows a progress bar,
 * clears the cache in the background, then calls the size task again, which hides the bar. The
 * version button hands off to VersionManager.
 */
package milo.android.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.Config;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;
import milo.android.app.utils.VersionManager;
import milo.android.app.widget.WidgetSlideSwitch;

class SettingPageView extends PageViewController {
	
	private Context mContext;
	private PageViewContainer mContainer;
	private ViewGroup mBtnClearCache;
	private ViewGroup mBtnCheckVersion;
	
	private TextView mTvCacheSize;
	private ProgressBar mPbClear;
	private TextView mTvCheck;
	private ProgressBar mPbCheck;
	private WidgetSlideSwitch mSwitchLogin;
	private WidgetSlideSwitch mSwitchImage;
	private WidgetSlideSwitch mSwitchDefault;
	
	SettingPageView(Context ctx, PageViewContainer container) {
		mContext = ctx;
		mContainer = container;
		mMainView = LayoutInflater.from(ctx).inflate(R.layout.setting_pageview, null);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);
		mBtnClearCache = (ViewGroup) mMainView.findViewById(R.id.btn_clear);
		mBtnClearCache.setOnClickListener(mOnClickListener);
		mBtnCheckVersion = (ViewGroup) mMainView.findViewById(R.id.btn_check);
		mBtnCheckVersion.setOnClickListener(mOnClickListener);
		mTvCacheSize = (TextView) mMainView.findViewById(R.id.tv_cache_size);
		mPbClear = (ProgressBar) mMainView.findViewById(R.id.pb_clear);
		mTvCheck = (TextView) mMainView.findViewById(R.id.tv_check);
		mPbCheck = (ProgressBar) mMainView.findViewById(R.id.pb_check);
		mSwitchLogin = (WidgetSlideSwitch) mMainView.findViewById(R.id.switch_login);
		// Auto-login defaults to off when it has not been stored yet.
		mSwitchLogin.setIsRight(Config.get().getBool(Config.KeyType.isAutoLogin, false));
		mSwitchLogin.SetOnSwitchChangedListener(new WidgetSlideSwitch.OnSwitchChangeListener() {
			@Override
			public void onChanged(View view, boolean isRight) {
				Config.get().setBool(Config.KeyType.isAutoLogin, isRight);
			}
		});
		mSwitchImage = (WidgetSlideSwitch) mMainView.findViewById(R.id.switch_image);
		// Unlike the other two switches, this flag defaults to on.
		mSwitchImage.setIsRight(Config.get().getBool(Config.KeyType.doNotLoadImageWhen2G, true));
		mSwitchImage.SetOnSwitchChangedListener(new WidgetSlideSwitch.OnSwitchChangeListener() {
			@Override
			public void onChanged(View view, boolean isRight) {
				Config.get().setBool(Config.KeyType.doNotLoadImageWhen2G, isRight);
			}
		});
		mSwitchDefault = (WidgetSlideSwitch) mMainView.findViewById(R.id.switch_default);
		mSwitchDefault.setIsRight(Config.get().getBool(Config.KeyType.defaultQuitConfig, false));
		mSwitchDefault.SetOnSwitchChangedListener(new WidgetSlideSwitch.OnSwitchChangeListener() {
			@Override
			public void onChanged(View view, boolean isRight) {
				Config.get().setBool(Config.KeyType.defaultQuitConfig, isRight);
			}
		});
	}
	
	@Override
	public void onAttach() {
		super.onAttach();
		initialData();
	}
	
	@Override
	public void onDetach() {
	}
	
	/**
	 * Consumes back and closes the page with the same animation as the back button.
	 */
	@Override
	public boolean doBackPressed() {
		back();
		return true;
	}
	
	private void initialData() {
		getCacheSize();
	}
	
	private void back() {
		mContainer.pop(R.anim.anim_none, R.anim.push_out_down);
	}
	
	/**
	 * The file system is read off the UI thread. onPostExecute divides the byte count by
	 * Global._1k twice and formats it with "#.##", so a quotient of 3.5 shows "3.5MB" and 2.0
	 * shows "2MB".
	 */
	private void getCacheSize() {
		BaseApp.sInst.post(new BaseTask() {
			private long mSize;
			@Override
			public void doInBackground() {
				mSize = FileUtils.getCacheSize();
			}

			@Override
			public void onPostExecute() {
				if (mMainView != null) {
					DecimalFormat df = new DecimalFormat("#.##");
					float f = mSize * 1f / Global._1k / Global._1k;
					// Reverses what showClearCache did, swapping the progress bar back to the size
					// text.
					mPbClear.setVisibility(View.GONE);
					mTvCacheSize.setVisibility(View.VISIBLE);
					mTvCacheSize.setText(df.format(f) + "MB");
				}
			}
		});
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back is matched by id, while the two rows are matched by the View instances kept in
			// fields.
			if (v.getId() == R.id.btn_back) {
				back();
			} else if (v == mBtnClearCache) {
				showClearCache();
			} else if (v == mBtnCheckVersion) {
				Utils.toast(R.string.setting_check_ing);
				VersionManager.get().checkNewVersion(true);
			}
		}
	};
	
	/**
	 * The progress appears at once. getCacheSize then posts a second task that measures the cache
	 * again and restores the text.
	 */
	private void showClearCache() {
		mPbClear.setVisibility(View.VISIBLE);
		mTvCacheSize.setVisibility(View.GONE);
		BaseApp.sInst.post(new BaseTask() {
			@Override
			public void doInBackground() {
				FileUtils.clearCache();
			}
			
			@Override
			public void onPostExecute() {
				getCacheSize();
				Utils.toast(R.string.toast_clear_cache_success);
			}
		});
	}
	
}
