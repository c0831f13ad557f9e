/*
 * Shows one page at a time in a FrameLayout, keeps the pages behind it on a stack and animates the
 * switch between them. push, replace and clearAndAddView add the new view and start the exit
 * animation on the current one. They then swap mCurPage in a runnable delayed on BaseApp.gHandler.
 * pop instead swaps at once and removes the old view later. Every transition is gated by
 * isAnimating and by a minimum gap since the last accepted one. Back presses, results, state
 * saving and start/stop go only to the current page.
 */
package milo.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.Stack;

import milo.android.app.anim.TranslateZAnimation;
import milo.android.app.base.BaseApp;
import milo.android.app.bshi.R;

public class PageViewContainer extends FrameLayout {

	/**
	 * Pages behind the current one, with the top being what pop reveals; the current page itself
	 * lives in mCurPage.
	 */
	private Stack<PageViewController> mViewStack = new Stack<PageViewController>();
	protected PageViewController mCurPage;
	/**
	 * Set when a transition starts an animation and cleared when its swap completes. While set,
	 * every transition call is ignored and back presses are swallowed.
	 */
	private boolean isAnimating;
	private OnPageViewChanged mPageViewChangedListener;
	/**
	 * Time of the last accepted transition. A call is refused if it comes sooner than timeControl
	 * ms, or CONTROL_TIME when timeControl is negative: with -1, a push 400 ms after the last one
	 * is dropped, while one at 650 ms goes through.
	 */
	private long mLastAnimTime = 0;
	private final int CONTROL_TIME = 600;

	public boolean isAnimating() {
		return isAnimating;
	}

	public void onStop() {
		if (mCurPage != null) {
			mCurPage.onStop();
		}
	}

	public void onStart() {
		if (mCurPage != null) {
			mCurPage.onStart();
		}
	}

	public PageViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageViewContainer(Context context) {
		super(context);
		init();
	}

	protected void init() {
		removeAllViews();
	}

	public PageViewController getCurrentPage() {
		return mCurPage;
	}

	/**
	 * During a push waiting for its delayed swap, the outgoing page is both on the stack and still
	 * mCurPage, so the count is one higher until the swap.
	 */
	public int getViewCount() {
		int stkCnt = mViewStack.size();
		if (mCurPage != null)
			stkCnt++;
		return stkCnt;
	}

	/**
	 * Drops everything at once with no animation and no listener call; only the current page gets
	 * onDetach.
	 */
	public void clear() {
		if (mCurPage != null) {
			mCurPage.onDetach();
		}

		removeAllViews();
		mCurPage = null;
		mViewStack.clear();
	}

	public void setOnPageViewChangedListener(OnPageViewChanged l) {
		mPageViewChangedListener = l;
	}

	public void clearAndAddView(PageViewController page) {
		clearAndAddView(page, R.anim.push_in_right, R.anim.push_out_left);
	}

	public void clearAndAddView(PageViewController page, int animIn) {
		clearAndAddView(page, animIn, -1);
	}

	/**
	 * Puts a page on the stack without showing it, optionally emptying the stack first, so a later
	 * pop reveals it; null is ignored.
	 */
	public void pushWithOutAddView(PageViewController page, boolean needClear) {
		if (page != null) {
			if (needClear) {
				mViewStack.clear();
			}
			mViewStack.push(page);
		}
	}

	public void clearAndAddView(PageViewController page, Animation animIn) {
		clearAndAddView(page, animIn, null);
	}

	public void clearAndAddView(PageViewController page, int animIn, int animOut) {
		clearAndAddView(page, animIn, animOut, -1);
	}

	/**
	 * A resource id of 0 means no animation for that side.
	 */
	public void clearAndAddView(PageViewController page, int animIn,
			int animOut, int timeControl) {
		clearAndAddView(
				page,
				animIn == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animIn),
				animOut == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animOut), timeControl);
	}

	public void clearAndAddView(PageViewController page, Animation animIn,
			Animation animOut) {
		clearAndAddView(page, animIn, animOut, -1);
	}

	/**
	 * Works like push, but all history is discarded and the new view goes beneath the current one;
	 * onBeforeViewPushed is not called.
	 */
	public void clearAndAddView(final PageViewController page, Animation animIn,
			Animation animOut, int timeControl) {
		if (isAnimating)
			return;

		long now = System.currentTimeMillis();
		if (now - mLastAnimTime < (timeControl >= 0 ? timeControl
				: CONTROL_TIME))
			return;
		mLastAnimTime = now;

		if (mCurPage != null) {
			mCurPage.onDetach();

			if (animOut != null) {
				isAnimating = true;

				View v = mCurPage.getView();
				animOut.setFillAfter(true);
				v.startAnimation(animOut);
			}
		}
		mViewStack.clear();

		if (page != null) {
			View v = page.getView();
			// Index 0 draws the new view under the old one, so the exit animation plays on top of
			// it.
			addView(v, 0);

			if (animIn != null) {
				isAnimating = true;

				v.startAnimation(animIn);
				// onAttach waits for the entry animation to end; without one it runs at once.
				animIn.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						page.onAttach();
					}
				});
			} else {
				page.onAttach();
			}
		}

		// Uses the same delayed swap as push; with no exit animation it still waits 120 ms.
		BaseApp.gHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCurPage != null) {
					mCurPage.getView().clearAnimation();
					removeView(mCurPage.getView());
				}

				mCurPage = page;
				isAnimating = false;

				if (mPageViewChangedListener != null) {
					mPageViewChangedListener.onPageViewChanged();
				}
			}
		}, (animOut == null ? 0 : animOut.getDuration()) + 120);
	}

	/**
	 * The new page slides in with push_in_right after 150 ms for 500 ms; the current page gets a
	 * 600 ms TranslateZAnimation and is kept on the stack.
	 */
	public void push(PageViewController page) {
		Animation animIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_in_right);
		animIn.setDuration(500);
		animIn.setStartOffset(150);
		animIn.setInterpolator(new DecelerateInterpolator(1));

		Animation animOut = new TranslateZAnimation(0, 100, 1f, 0.5f);
		animOut.setInterpolator(new DecelerateInterpolator(1));
		animOut.setDuration(600);
		push(page, animIn, animOut, true, -1);
	}

	/**
	 * Uses the same animations as push, but the current page is not kept, so a later pop skips
	 * past it.
	 */
	public void replace(PageViewController page) {
		Animation animIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_in_right);
		animIn.setDuration(500);
		animIn.setStartOffset(150);
		animIn.setInterpolator(new DecelerateInterpolator(1));

		Animation animOut = new TranslateZAnimation(0, 100, 1f, 0.5f);
		animOut.setInterpolator(new DecelerateInterpolator(1));
		animOut.setDuration(600);
		push(page, animIn, animOut, false, -1);
	}

	public void replace(PageViewController page, int animIn, int animOut) {
		push(page,
				animIn == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animIn),
				animOut == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animOut), false, -1);
	}

	public void push(PageViewController page, int animInId) {
		push(page, AnimationUtils.loadAnimation(getContext(), animInId));
	}

	/**
	 * Custom entry animation with the default 600 ms exit; the current page is kept on the stack.
	 */
	public void push(PageViewController page, Animation animIn) {
        Animation animOut = new TranslateZAnimation(0, 100, 1f, 0.5f);
        animOut.setInterpolator(new DecelerateInterpolator(1));
        animOut.setDuration(600);
		push(page, animIn, animOut, true, -1);
	}

	public void push(PageViewController page, int animIn, int animOut) {
		push(page, animIn, animOut, -1);
	}

	public void push(PageViewController page, int animIn, int animOut,
			int timeControl) {
		push(page,
				animIn == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animIn),
				animOut == 0 ? null : AnimationUtils.loadAnimation(
						getContext(), animOut), true, timeControl);
	}

	public void push(final PageViewController page, Animation animIn,
			Animation animOut, boolean addToStack, int timeControl) {
		if (isAnimating)
			return;

		long now = System.currentTimeMillis();
		if (now - mLastAnimTime < (timeControl >= 0 ? timeControl
				: CONTROL_TIME))
			return;
		mLastAnimTime = now;

		// Fired before the current page is detached; only this method calls it.
		if (mPageViewChangedListener != null) {
			mPageViewChangedListener.onBeforeViewPushed();
		}

		if (mCurPage != null) {
			mCurPage.onDetach();
			// replace passes false here, so the outgoing page is dropped instead of kept for pop.
			if (addToStack)
				mViewStack.push(mCurPage);

			if (animOut != null) {
				isAnimating = true;

				View v = mCurPage.getView();
				// fillAfter holds the outgoing view in its end state until the delayed runnable
				// removes it.
				animOut.setFillAfter(true);
				v.startAnimation(animOut);
			}
		}

		if (page != null) {
			View v = page.getView();
			// Appended last, so the new view is drawn above the outgoing one.
			addView(v);

			if (animIn != null) {
				isAnimating = true;

				v.startAnimation(animIn);
				animIn.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						page.onAttach();
					}
				});
			} else {
				page.onAttach();
			}
		}

		// The swap runs after the exit duration plus 120 ms, e.g. 600 + 120 = 720 ms; until then
		// getCurrentPage still returns the old page.
		BaseApp.gHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mCurPage != null) {
					mCurPage.getView().clearAnimation();
					removeView(mCurPage.getView());
				}

				mCurPage = page;
				// isAnimating is cleared only here, so no other transition is accepted before this
				// runs.
				isAnimating = false;

				if (mPageViewChangedListener != null) {
					mPageViewChangedListener.onPageViewChanged();
				}
			}
		}, (animOut == null ? 0 : animOut.getDuration()) + 120);
	}

	/**
	 * The revealed page runs the TranslateZAnimation with swapped arguments after 150 ms for 500
	 * ms; the leaving page slides out with push_out_right over 600 ms.
	 */
	public PageViewController pop() {
		Animation animIn = new TranslateZAnimation(100, 0, 0.5f, 1f);
		animIn.setDuration(500);
		animIn.setStartOffset(150);
		animIn.setInterpolator(new DecelerateInterpolator(1));

		Animation animOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_out_right);
		animOut.setInterpolator(new DecelerateInterpolator(1));
		animOut.setDuration(600);

		return pop(animIn, animOut, -1);
	}

	public PageViewController pop(int animOutId) {
		return pop(AnimationUtils.loadAnimation(getContext(), animOutId));
	}

	public PageViewController pop(Animation animOut) {
		Animation animIn = new TranslateZAnimation(100, 0, 0.5f, 1f);
		animIn.setDuration(500);
		animIn.setStartOffset(150);
		animIn.setInterpolator(new DecelerateInterpolator(1));

		return pop(animIn, animOut, -1);
	}

	public PageViewController pop(int animIn, int animOut) {
		return pop(animIn, animOut, -1);
	}

	public PageViewController pop(int animIn, int animOut, int timeControl) {
		return pop(animIn == 0 ? null : AnimationUtils.loadAnimation(
				getContext(), animIn), animOut == 0 ? null : AnimationUtils
				.loadAnimation(getContext(), animOut), timeControl);
	}

	/**
	 * The revealed page becomes current at once; the old view is removed when its exit animation
	 * ends. An empty stack leaves no current page. Returns the page that was shown, or null if the
	 * call was ignored.
	 */
	public PageViewController pop(Animation animIn, Animation animOut,
			int timeControl) {
		if (isAnimating)
			return null;

		long now = System.currentTimeMillis();
		if (now - mLastAnimTime < (timeControl >= 0 ? timeControl
				: CONTROL_TIME))
			return null;
		mLastAnimTime = now;

		PageViewController oldPage = mCurPage;

		if (mCurPage != null) {
			mCurPage.onDetach();

			if (animOut != null) {
				isAnimating = true;

				View v = mCurPage.getView();
				animOut.setFillAfter(true);
				v.startAnimation(animOut);
			}

			final View oldView = mCurPage.getView();
			// Old-view removal is timed to the exit animation alone, with no extra 120 ms, and
			// runs at once when there is no exit animation.
			BaseApp.gHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					oldView.clearAnimation();
					removeView(oldView);
				}
			}, animOut == null ? 0 : animOut.getDuration());
		}

		mCurPage = null;

		if (!mViewStack.isEmpty()) {
			mCurPage = mViewStack.pop();

			View v = mCurPage.getView();
			// Index 0 keeps the leaving view on top while it animates out.
			addView(v, 0);

			if (animIn != null) {
				isAnimating = true;

				v.startAnimation(animIn);
			}

			// Unlike push, onAttach runs immediately instead of after the entry animation.
			mCurPage.onAttach();
		}

		// Cleared in the same call, so after a pop only the time gate holds back the next
		// transition.
		isAnimating = false;
		if (mPageViewChangedListener != null) {
			mPageViewChangedListener.onPageViewChanged();
		}

		return oldPage;
	}

	/**
	 * Returns true while animating, so back is swallowed, and false when there is no page. At the
	 * root the page decides alone. Otherwise the page gets first chance and, if it declines, the
	 * container pops and reports true even when the time gate refused that pop.
	 */
	public boolean doBackPressed() {
		if (isAnimating)
			return true;

		if (mCurPage == null)
			return false;

		if (mViewStack.isEmpty())
			return mCurPage.doBackPressed();

		boolean handled = mCurPage.doBackPressed();
		if (!handled) {
			pop();
		}

		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCurPage != null) {
			mCurPage.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		if (mCurPage != null) {
			mCurPage.onSaveInstanceState(outState);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (mCurPage != null && savedInstanceState != null) {
			mCurPage.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * onBeforeViewPushed comes only from push and replace. onPageViewChanged follows each accepted
	 * transition: after the delayed swap for push and clearAndAddView, and synchronously for pop.
	 */
	public static interface OnPageViewChanged {
		public void onPageViewChanged();

		public void onBeforeViewPushed();
	}

}
