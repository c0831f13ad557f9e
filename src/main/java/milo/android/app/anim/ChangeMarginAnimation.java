/*
 * Slides a view by animating its top margin between two values over 350 ms. By default it hides
 * the view upward by its own height, going from 0 to -height. The view's layout params must be
 * MarginLayoutParams, or the cast in applyTransformation throws.
 */
package milo.android.app.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ChangeMarginAnimation extends Animation {

	private View mView;

	private int mHeight;//pixes

	private int mStart;//布局的TopMargin
	private int mEnd;//布局的TopMargin

	public ChangeMarginAnimation(View v) {
		mView = v;
		mHeight = mView.getHeight();
		mStart = 0;
		mEnd = -mHeight;
		
		setDuration(350);
	}

	public ChangeMarginAnimation(View v, int start, int end) {
		mView = v;
		mHeight = mView.getHeight();
		mStart = start;
		mEnd = end;
		
		setDuration(350);
	}
	
	/**
	 * Re-reads the height here because getHeight returns 0 until the view has been laid out. Up
	 * slides from 0 to -height; down slides from -height back to 0.
	 */
	public void setToUp(boolean up) {
		mHeight = mView.getHeight();
		
		if(up) {
			mStart = 0;
			mEnd = -mHeight;
		} else {
			mEnd = 0;
			mStart = -mHeight;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(interpolatedTime < 1.0f) {
			// Calculation reusing the initial height
			// and property values
			float topmargin = mStart + (mEnd - mStart) * interpolatedTime;
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
			lp.topMargin = (int) topmargin;
			mView.setLayoutParams(lp);
		} else {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
			lp.topMargin = mEnd;
			mView.setLayoutParams(lp);
		}
	}
}
