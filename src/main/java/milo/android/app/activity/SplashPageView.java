/*
 * Decodes the splash drawable, retrying with more downsampling after an OutOfMemoryError or a null
 * result. The bitmap is shown in an AutoRecycleImageView; if every attempt fails, mMainView stays
 * null. Back presses are consumed.
 */
package milo.android.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewController;
import milo.android.app.widget.AutoRecycleImageView;

class SplashPageView extends PageViewController {
	
	private Bitmap mBmp;
	
	SplashPageView(Context ctx) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPurgeable = true;
		options.inInputShareable=true;
		// Four attempts at sample sizes 1, 4, 7 and 10. The first attempt decodes without options,
		// so purgeable and shareable apply only to the retries.
		int trycnt = 4;
		do {
			try {
				if (options.inSampleSize == 1) {
					mBmp = BitmapFactory.decodeResource(ctx.getResources(),
							R.drawable.splash);
				} else {
					mBmp = BitmapFactory.decodeResource(ctx.getResources(),
							R.drawable.splash, options);
				}
				if (mBmp != null) {
					break;
				}
			} catch (OutOfMemoryError e) {
				// tried again with a larger sample size
			}
			options.inSampleSize += 3;
		} while (--trycnt > 0);
		if (mBmp == null) {
			mMainView = null;
		} else {
			AutoRecycleImageView iv = new AutoRecycleImageView(ctx);
			mMainView = iv;
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageBitmap(mBmp, true);
		}
	}
	
	@Override
	public void onDetach() {
	}
	
	@Override
	public boolean doBackPressed() {
		// Always consumes back while the splash page is showing.
		return true;
	}
	
}
