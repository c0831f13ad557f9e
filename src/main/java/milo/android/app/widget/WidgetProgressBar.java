/*
 * A RelativeLayout that inflates a layout with two images and a message and spins the two images
 * with their own loaded animations at a constant speed. Spinning starts when the view is attached
 * or set visible and stops when it is detached or given any other visibility, so a hidden bar does
 * not keep animating.
 */
package milo.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milo.android.app.bshi.R;

public class WidgetProgressBar extends RelativeLayout {
	private Animation mAnimation1;
	private Animation mAnimation2;

	private ImageView mImageView1;
	private ImageView mImageView2;
	private TextView mTextView;
	
	public WidgetProgressBar(Context context) {
        super(context);
        initial();
	}

	public WidgetProgressBar(Context context, int size) {
        super(context);
        initial();
	}

	public WidgetProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        initial();
	}
	
	private void initial() {
		mAnimation1= AnimationUtils.loadAnimation(getContext(), R.anim.progressbar_reverse);
		mAnimation2 = AnimationUtils.loadAnimation(getContext(), R.anim.progressbar_right);
		
		LinearInterpolator lip = new LinearInterpolator();
		// A linear interpolator gives a steady rotation speed with no easing at the ends.
		mAnimation1.setInterpolator(lip);
		mAnimation2.setInterpolator(lip);
		
	    // Inflated with this as the parent, so the lookups below find the children inside this
	    // layout.
	    View.inflate(getContext(), R.layout.widget_progressbar, this);
		mImageView1 = (ImageView) this.findViewById(R.id.progressbar_1);
		mImageView2 = (ImageView) this.findViewById(R.id.progressbar_2);
		mTextView = (TextView) this.findViewById(R.id.progressbar_message);
	}
	
	private void rotate() {
		mImageView1.startAnimation(mAnimation1);
		mImageView2.startAnimation(mAnimation2);
	}
	
	private void stopRotate() {
		mImageView1.clearAnimation();
		mImageView2.clearAnimation();
	}
	
	public void setMessage(int id) {
		mTextView.setText(getContext().getString(id));
	}
	
	public void setMessage(String message) {
		mTextView.setText(message);
	}
    
	@Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            rotate();
        } else {
            stopRotate();
        }
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        rotate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotate();
    }
}
