package milo.android.app.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along the depth axis while scaling it about its centre: a view pushed to depth z
 * is seen smaller by DEPTH / (DEPTH + z), on top of its own scale.
 */
public class TranslateZAnimation extends Animation {

	/** Distance of the eye from the screen, in pixels. */
	private static final float DEPTH = 576f;

	private float mFromZ;
	private float mToZ;
	private float mFromScale;
	private float mToScale;
	private float mCenterX;
	private float mCenterY;

	public TranslateZAnimation(float fromZ, float toZ, float fromScale, float toScale) {
		mFromZ = fromZ;
		mToZ = toZ;
		mFromScale = fromScale;
		mToScale = toScale;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The centre comes from the view's own size, so scaling keeps the middle of the view in
		// place.
		mCenterX = width / 2f;
		mCenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float z = mFromZ + (mToZ - mFromZ) * interpolatedTime;
		// Worked example: at z = 576 the factor is 576 / 1152 = 0.5, so a view with scale 1 is
		// drawn at half size. At z = 0 only the own scale applies. z at or below -DEPTH makes the
		// divisor zero or negative.
		float scale = (mFromScale + (mToScale - mFromScale) * interpolatedTime) * DEPTH / (DEPTH + z);
		t.getMatrix().setScale(scale, scale, mCenterX, mCenterY);
	}
}
