/*
 * Main activity that hosts every page in one PageViewContainer. On create it stops the background
 * looper service, shows a splash page for one second, then shows either the home page or, when
 * launched from a notification, the first news item. The back key is first offered to the
 * container. If the container does not use it, a quit dialog appears, and its checkbox decides
 * whether onDestroy restarts the looper service. While started, the activity listens for the
 * version-check result to offer an update, and on destroy it records the quit time and clears the
 * temp folder in the background.
 */
package milo.android.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.utils.Config;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.Utils;
import milo.android.app.utils.VersionManager;

public class HomeBshiActivity extends BaseActivity {

	private PageViewContainer mContainer;
	private int mCurrentView = -1;
	private long mLastBackPressedTime;
	private boolean mNotReceiveMsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		// The service is stopped while the activity is open and started again in onDestroy, unless
		// the user opted out in the quit dialog.
		stopService(new Intent(Constant.SERVICE_LOOPER).setPackage(getPackageName()));

		initialViews();
		// The container restores its own state before the first page is shown.
		mContainer.onRestoreInstanceState(savedInstanceState);
		EventHandler.addEventHandler(getEvents(), mEventHandler);
		showPage(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mContainer.onStart();
		// The handler is also added in onCreate, and it is removed in both onStop and onDestroy.
		EventHandler.addEventHandler(getEvents(), mEventHandler);
		// Passing false marks this as an automatic check, so the handler shows no toast when the
		// app is already up to date.
		VersionManager.get().checkNewVersion(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.hideIME(HomeBshiActivity.this);
		EventHandler.removeEventHandler(getEvents(), mEventHandler);
	}

	@Override
	protected void onDestroy() {
		EventHandler.removeEventHandler(getEvents(), mEventHandler);
		mContainer.clear();
		// The quit time is stored in seconds. HomePageView later sends it as the timestamp of its
		// news-count request.
		Config.get().setLong(Config.KeyType.lastQuitTime, System.currentTimeMillis() / 1000);
		if (!mNotReceiveMsg) {
			startService(new Intent(Constant.SERVICE_LOOPER).setPackage(getPackageName()));
		}
		BaseApp.sInst.post(new BaseTask() {

			@Override
			public void onPostExecute() {

			}

			@Override
			public void doInBackground() {
				// The temp folder is emptied on a background task, so file deletion does not block
				// the UI thread during destroy.
				FileUtils.clearFolder(FileUtils.getTempDir(), false);
			}
		});
		super.onDestroy();
	}

	EventHandler mEventHandler = new EventHandler() {
		@Override
		public void onVersionCheckedComplete(boolean manual) {
			if (VersionManager.get().hasNewVersion()) {
				showNewVersionAlert();
			} else if (manual) {
				Utils.toast(R.string.tip_already_new_version);
			}
		}
	};

	private EventHandler.Event[] getEvents() {
		return new EventHandler.Event[] { EventHandler.Event.onVersionCheckedComplete };
	}

	private void initialViews() {
		mContainer = (PageViewContainer) findViewById(R.id.pageview_container);
		mContainer.setOnPageViewChangedListener(new PageViewContainer.OnPageViewChanged() {

			@Override
			public void onPageViewChanged() {
			}

			@Override
			public void onBeforeViewPushed() {
			}
		});
	}

	/**
	 * Page codes: -1 is the splash page, 0 is the home page, and 1 is the detail of the first
	 * entry in Global.listNews. Any other value changes nothing but is still recorded in
	 * mCurrentView.
	 */
	public void showPage(int pv) {
		switch (pv) {
		case -1:
			// splash screen, then after one second the home page, or the notified news item when
			// launched from the notification
			SplashPageView sp = new SplashPageView(this);
			mContainer.clearAndAddView(sp, null, null);
			BaseApp.gHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the launch intent has no extra, the default of 0 is used, which leads to
					// the home page. Only LAUNCH_FROM_NOTIFY leads to page 1.
					showPage(getIntent().getIntExtra(Constant.EXTRA_LAUNCH, 0) == Constant.LAUNCH_FROM_NOTIFY ? 1 : 0);
				}
			}, 1000);
			break;
		case 0:
			HomePageView pageView = new HomePageView(this, mContainer);
			mContainer.clearAndAddView(pageView, R.anim.anim_none, R.anim.alpha_out);
			break;
		case 1:
			// Page 1 needs Global.listNews to hold at least one item; on an empty list, get(0)
			// throws.
			mContainer.clearAndAddView(new NewsDetailPageView(this, mContainer, Global.listNews.get(0)), 0, 0);
			break;
		default:
			break;
		}

		mCurrentView = pv;
	}

	private void showQuitAlert() {

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		View view = View.inflate(this, R.layout.widget_alert_quit, null);

		dialog.setContentView(view);
		dialog.show();
		final TextView check = (TextView) view.findViewById(R.id.checkbox);
		// The checkbox starts from the stored defaultQuitConfig value. In this class, the user's
		// choice is kept only in mNotReceiveMsg for onDestroy.
		check.setSelected(Config.get().getBool(Config.KeyType.defaultQuitConfig, false));
		check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				check.setSelected(!check.isSelected());
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// This flag must be set before finish() so that onDestroy sees it when deciding
				// whether to restart the service.
				mNotReceiveMsg = check.isSelected();
				HomeBshiActivity.this.finish();
			}
		});

	}

	public void showNewVersionAlert() {

		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		View view = View.inflate(this, R.layout.widget_alert_new_version, null);

		dialog.setContentView(view);
		dialog.show();

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				VersionManager.get().startDownload();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only to the container, which passes them on to its pages.
		mContainer.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This overrides the base behaviour: an unconsumed back press asks before quitting
			// instead of finishing directly.
			if (!doBackPressed()) {
				showQuitAlert();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected boolean doBackPressed() {
		return mContainer.doBackPressed();
	}
}
