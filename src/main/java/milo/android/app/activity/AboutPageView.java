/*
 * Builds the about page shown inside a PageViewContainer. The constructor inflates the layout,
 * registers itself as click listener on the back, help and version labels, and fills the version
 * label with "v" plus the installed package's versionName. While attached, the page listens for
 * the version-check event. A newer version makes the hosting activity show its update dialog, and
 * a manual check that finds nothing new shows a toast.
 */
package milo.android.app.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import milo.android.app.base.BaseApp;
import milo.android.app.base.EventHandler;
import milo.android.app.base.EventHandler.Event;
import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.Utils;
import milo.android.app.utils.VersionManager;

class AboutPageView extends PageViewController implements OnClickListener {

	private TextView mTvOfficial;
	private TextView mTvWeibo;

	private TextView mTvVersion;

	private PageViewContainer mContainer;
	private Context mContext;
	private ImageView mBtnBack;
	private TextView mTvHelp;

	private boolean isCheckingVersion;

	/**
	 * The cast assumes the page was created with a HomeBshiActivity as its context, because
	 * showNewVersionAlert lives on that class.
	 */
	EventHandler mEventHandler = new EventHandler() {

		@Override
		public void onVersionCheckedComplete(boolean manual) {
			if (VersionManager.get().hasNewVersion()) {
				((HomeBshiActivity) mContext).showNewVersionAlert();
			} else if (manual) {
				Utils.toast(R.string.tip_already_new_version);
			}
		}
	};

	AboutPageView(Context ctx, PageViewContainer container) {
		mContext = ctx;
		mContainer = container;
		mMainView = LayoutInflater.from(ctx).inflate(R.layout.about_pageview, null);
		mBtnBack = (ImageView) mMainView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mTvHelp = (TextView) mMainView.findViewById(R.id.tv_help);
		// tv_new_version is the clickable label for checking for a new version, while tv_version
		// below shows the installed version text.
		mTvVersion = (TextView) mMainView.findViewById(R.id.tv_new_version);
		mTvHelp.setOnClickListener(this);

		mTvOfficial.setOnClickListener(this);
		mTvWeibo.setOnClickListener(this);
		mTvVersion.setOnClickListener(this);

		TextView app = (TextView) mMainView.findViewById(R.id.tv_version);
		try {
			PackageManager pm = BaseApp.sInst.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(BaseApp.sInst.getPackageName(), 0);
			// For a versionName of 1.2 the label reads v1.2. If the package lookup throws, the
			// label keeps whatever text the layout gave it.
			app.setText("v" + pi.versionName);
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach() {
		super.onAttach();
		// The handler is registered on attach and removed again in onDetach, so events are only
		// handled while the page is in the container.
		EventHandler.addEventHandler(getEvents(), mEventHandler);
	}

	@Override
	public void onDetach() {
		EventHandler.removeEventHandler(getEvents(), mEventHandler);
	}

	private Event[] getEvents() {
		// A fresh array is built on each call, but both registration and removal use the same
		// single event type.
		return new Event[] { Event.onVersionCheckedComplete };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

}
