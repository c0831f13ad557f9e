/*
 * Holds a single left-or-right state. setIsRight swaps the background and asks for a redraw, and
 * onDraw places the knob over the left or right half. A click flips the state before calling the
 * listener, so the listener receives the new side.
 */
package milo.android.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import milo.android.app.bshi.R;

/**
 * A two-sided switch: a tap moves the knob to the other side and tells the listener.
 */
public class WidgetSlideSwitch extends View implements View.OnClickListener {

	private boolean mIsRight;
	private OnSwitchChangeListener mListener;
	private Drawable mKnob;

	public WidgetSlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mKnob = context.getResources().getDrawable(R.drawable.switch_button);
		setOnClickListener(this);
		// Starts on the left, which also sets the first background.
		setIsRight(false);
	}

	public void setIsRight(boolean isRight) {
		mIsRight = isRight;
		setBackgroundResource(isRight ? R.drawable.switch_bg_right : R.drawable.switch_bg_left);
		invalidate();
	}

	public void SetOnSwitchChangedListener(OnSwitchChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		setIsRight(!mIsRight);
		if (mListener != null) {
			mListener.onChanged(this, mIsRight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The knob fills half the width; with a width of 120 it spans 60 to 120 when on the right
		// and 0 to 60 when on the left.
		int half = getWidth() / 2;
		int left = mIsRight ? half : 0;
		mKnob.setBounds(left, 0, left + half, getHeight());
		mKnob.draw(canvas);
	}

	public interface OnSwitchChangeListener {
		void onChanged(View view, boolean isRight);
	}
}
