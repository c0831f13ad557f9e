/*
 * Animates a view's layout height from a start to an end pixel value. If the view is growing
 * inside a ScrollView whose bounds were captured by setParent, it also scrolls that parent so the
 * growing bottom edge stays in view. Each frame sets the height by linear interpolation and writes
 * it back through setLayoutParams. The final frame snaps to the exact end value.
 */
package milo.android.app.anim;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class ChangeHeightAnimation extends Animation {
	
	private View mView;
	private int mStart;
	private int mEnd;
	
	/**
	 * Set together with mRectParent in setParent. While mParent is null, auto scroll is skipped,
	 * so mRectParent is never read before it exists.
	 */
	private ScrollView mParent;
	private Rect mRectParent;
	
	public ChangeHeightAnimation(View v, int end) {
		mView = v;
		mStart = 0;
		mEnd = end;
	}
	
	public ChangeHeightAnimation(View v, int start, int end) {
		mView = v;
		mStart = start;
		mEnd = end;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(interpolatedTime < 1.0f) {
			// Calculation reusing the initial height
			// and property values
			float height = mStart + (mEnd - mStart) * interpolatedTime;
			ViewGroup.LayoutParams lp = mView.getLayoutParams();
			lp.height = (int) height;
			mView.setLayoutParams(lp);
			
			//auto scroll
			if(mParent != null 
					&& mEnd > mStart) {
				Rect r = new Rect();
				mView.getGlobalVisibleRect(r);
				// Scrolls only when the view's visible bottom is clipped at the parent's visible
				// bottom. The offset is the part of the new height that is not visible; for
				// example, a height of 300 with 220 pixels visible scrolls by 80.
				if(r.bottom == mRectParent.bottom) {
					int offset = (int) (height - (r.bottom - r.top));
					if(offset > 0) {
						mParent.smoothScrollBy(0, offset);
					}
				}
			}
		} else {
			// end
			ViewGroup.LayoutParams lp = mView.getLayoutParams();
			lp.height = mEnd;
			mView.setLayoutParams(lp);
			
			//auto scroll
			if(mParent != null
					&& mEnd > mStart) {
				Rect r = new Rect();
				mView.getGlobalVisibleRect(r);
				if(r.bottom == mRectParent.bottom) {
					int offset = mEnd - (r.bottom - r.top);
					if(offset > 0) {
						mParent.smoothScrollBy(0, offset);
					}
				}
			}
		}
	}
	
	/**
	 * Captures the parent's on-screen rect once, so later scroll checks compare against the bounds
	 * as they were when this was called.
	 */
	public void setParent(ScrollView parent) {
		mParent = parent;
		mRectParent = new Rect();
		mParent.getGlobalVisibleRect(mRectParent);
	}
}
