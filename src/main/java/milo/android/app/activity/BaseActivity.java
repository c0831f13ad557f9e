/*
 * Base activity that gives each subclass a full-screen translucent loading dialog and keeps the
 * shared read list, Global.listRead, across the activity's life. The list is loaded from a stored
 * object in onCreate and written back in onDestroy. The back key is routed through doBackPressed,
 * which subclasses override to consume it; otherwise the activity finishes.
 */
package milo.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;

import milo.android.app.base.Constant;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.utils.FileUtils;
import milo.android.app.widget.WidgetProgressBar;

public class BaseActivity extends Activity {

	private Dialog mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressBar = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		mProgressBar.setContentView(R.layout.widget_loading);
		// If nothing was stored yet, getObject gives null and the list starts empty, so later code
		// can add to it without a null check.
		Global.listRead = (ArrayList) FileUtils.getObject(Constant.OBJ_NAME_READ, ArrayList.class);
		if (Global.listRead == null) {
			Global.listRead = new ArrayList<>();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed first so its window is not left showing on an activity that is
		// being destroyed.
		dismissLoading();
		FileUtils.saveObject(Constant.OBJ_NAME_READ, Global.listRead);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back always returns true, so the platform's default back handling never runs here. This
		// class either lets a subclass consume the key or finishes the activity itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!doBackPressed()) {
				this.finish();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void showLoading() {
		showLoading("");
	}

	public void showLoading(String text) {
		// The message is updated even when the dialog is already visible, so calling this again
		// only changes the text.
		WidgetProgressBar bar = (WidgetProgressBar) mProgressBar.getWindow().getDecorView().findViewById(R.id.progressbar);
		bar.setMessage(text);
		if (!mProgressBar.isShowing()) {
			mProgressBar.show();
		}

	}

	public void dismissLoading() {
		if (mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}
	}

	/**
	 * Returning false means the key was not consumed, which leads onKeyDown to finish the
	 * activity.
	 */
	protected boolean doBackPressed() {
		return false;
	}

}
