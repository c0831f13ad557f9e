/*
 * Keeps the one bitmap it may recycle in mRecyclable. Each setter clears that field first, then
 * recycles the old bitmap unless the new drawable still wraps it. Detaching from the window drops
 * the image, so the bitmap is recycled there too.
 */
package milo.android.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that recycles a bitmap given with autoRecycle once it is replaced or the view
 * leaves its window; a recycled bitmap is never drawn.
 */
public class AutoRecycleImageView extends ImageView {

	private Bitmap mRecyclable;

	public AutoRecycleImageView(Context context) {
		super(context);
	}

	public AutoRecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * setImageBitmap passes through setImageDrawable, which clears mRecyclable, so the field has
	 * to be set after that call.
	 */
	public void setImageBitmap(Bitmap bm, boolean autoRecycle) {
		setImageBitmap(bm);
		if (autoRecycle) {
			mRecyclable = bm;
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		Bitmap old = mRecyclable;
		mRecyclable = null;
		super.setImageDrawable(drawable);
		// Setting the same bitmap again, as a second setImageBitmap(first, true) does, leaves it
		// unrecycled.
		if (!(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == old)) {
			recycle(old);
		}
	}

	@Override
	public void setImageResource(int resId) {
		Bitmap old = mRecyclable;
		mRecyclable = null;
		super.setImageResource(resId);
		recycle(old);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRecyclable != null) {
			setImageDrawable(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips drawing once the kept bitmap has been recycled by other code.
		if (mRecyclable == null || !mRecyclable.isRecycled()) {
			super.onDraw(canvas);
		}
	}

	private void recycle(Bitmap old) {
		if (old != null && !old.isRecycled()) {
			old.recycle();
		}
	}
}
