/*
 * Base for pages shown by PageViewContainer; subclasses set mMainView and override the empty
 * hooks.
 */
package milo.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import milo.android.app.utils.Utils;

public abstract class PageViewController {

	protected View mMainView;
	
	public void onAttach() {
		
	}
	
	/**
	 * Hides the soft keyboard on leaving; the cast requires mMainView to have been created with an
	 * Activity context.
	 */
	public void onDetach() {
		if(mMainView != null) {
			Utils.hideIME((Activity)mMainView.getContext());
		}
	}
	
	public View getView() {
		return mMainView;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	public void onStart() {
		
	}
	
	public void onStop() {
		
	}
	
	/**
	 * False lets PageViewContainer pop this page when others are stacked behind it.
	 */
	public boolean doBackPressed() {
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public int getId() {
		return -1;
	}
}
