/*
 * A ListView with a pull-down header that triggers a refresh and footers that trigger loading more
 * items, all driven by touch. onScroll records the first visible position, the position just past
 * the last visible one, and the total count. onTouchEvent uses these to decide whether a drag at
 * the top stretches the header's top padding or a drag at the bottom stretches a spacer footer's
 * bottom padding, and it moves the header through its states. After release, computeScroll eases
 * both paddings back toward their targets. The header stays refreshing until onRefreshComplete is
 * called, and the footer stays loading until onLoadMoreComplete is called.
 */
package milo.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import milo.android.app.bshi.R;
import milo.android.app.utils.Utils;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Footer states: in click mode the footer view has a click listener; in pull mode a release
	 * after over-stretching the spacer starts the load; while loading, onTouchEvent skips all
	 * custom handling.
	 */
	private static final int FOOT_CLICK_TO_LOAD = 0;
	private static final int FOOT_PULL_TO_LOAD = 1;
	private static final int FOOT_LOADING = 2;
	
	/**
	 * Header states; REFRESH_DONE is transient, because computeScroll turns it into IDLE once the
	 * closing animation finishes.
	 */
	private static final int HEAD_IDLE = 0;
	private static final int HEAD_PULL_TO_REFRESH = 1;
	private static final int HEAD_RELEASE_TO_REFRESH = 2;
	private static final int HEAD_REFRESHING = 3;
	private static final int HEAD_REFRESH_DONE = 4;
	
	/**
	 * Written by onScroll; mLastItemIndex == mCount means the end of the list is on screen, and
	 * mFirstItemIndex == 0 means the top is.
	 */
	private int mFirstItemIndex;
	private int mLastItemIndex;
	private int mCount;

	/**
	 * DURATION is the padding animation length in ms; RATIO divides finger travel, so a 100 px
	 * drag changes padding by 50 px.
	 */
	private static final int DURATION = 650;
	private static final int RATIO = 2;
	private View mFooterView;
	/**
	 * Empty footer kept as the last footer; its bottom padding both fills spare space when items
	 * don't fill the list and stretches for the bottom bounce.
	 */
	private LinearLayout mFooterViewBounce;
	private LinearLayout mHeaderView;
	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;

	/**
	 * True from the first recorded touch at the top or bottom until release; computeScroll
	 * animations do not advance while it is set.
	 */
	private boolean mIsDragging = false;
	/**
	 * Finger Y at the start of the drag, the baseline for dy in ACTION_MOVE.
	 */
	private int mStartY;
	private int mHeadViewHeight;
	/**
	 * A start time of -1 means no animation is running; the distance is the padding minus the
	 * target when the animation starts.
	 */
	private long mAnimationStartTimeHead = -1;
	private int mAnimationDistanceHead;
	private int mAnimationTargetHead;
	private long mAnimationStartTimeFoot = -1;
	private int mAnimationDistanceFoot;
	private int mAnimationTargetFoot;
	
	private boolean mCanRefresh = false;
	private boolean mCanLoadMore = true;
	private boolean mIsPullToLoad = true;
	private boolean mIsMoveToFirstItemAfterRefresh = false;
	/**
	 * Set when a drag moves back from release-to-refresh to pull-to-refresh, so the arrow plays
	 * the reverse rotation; cleared once used and on release.
	 */
	private boolean mIsReverse;
	private int mFootState;
	private int mHeadState;
	private int mFootCurrentPadding;
	/**
	 * Resting bottom padding of the spacer, set by resetFootTargetPaddingIfNeed.
	 */
	private int mFootTargetPadding;
	private int mHeadCurrentPadding;

	private ImageView mIvArrow;
	private WidgetProgressBar mProgressBarFoot;
	private WidgetProgressBar mProgressBarHead;
	private TextView mTvFootTip;
	private TextView mTvHeadTip;
	private TextView mTvLastUpdated;
	private RotateAnimation mArrowAnim;
	private RotateAnimation mArrowReverseAnim;
	private LayoutInflater mInflater;
	private ViewGroup mHeadContainer;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public boolean isCanRefresh() {
		return mCanRefresh;
	}

	/**
	 * Only the header's content container is hidden; the header view itself stays in the list.
	 */
	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
		if (mCanRefresh) {
			mHeadContainer.setVisibility(View.VISIBLE);
		} else {
			mHeadContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The listener is notified first, then changeHeaderViewByState starts the animation that
	 * slides the header to padding 0.
	 */
	public void setRefreshing() {
		if(mCanRefresh && mHeadState != HEAD_REFRESHING) {
			mHeadState = HEAD_REFRESHING;
			onRefresh();			
			changeHeaderViewByState();
		}
	}

	public boolean isCanLoadMore() {
		return mCanLoadMore;
	}

	/**
	 * When enabling, the spacer is removed and re-added after a newly inflated footer so it stays
	 * last, and the footer ends in click-to-load mode; disabling removes only the footer and
	 * leaves the spacer in place.
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		if(mCanLoadMore != canLoadMore) {
			mCanLoadMore = canLoadMore;
			if (mCanLoadMore) {
				removeFooterView(mFooterViewBounce);
				addFootView();
				addFootViewBounce();
				setPullToLoad(false);
			} else {
				removeFooterView(mFooterView);
			}			
		}
	}
	
	public void setLoading() {
		if(mCanLoadMore && mFootState != FOOT_LOADING) {
			mFootState = FOOT_LOADING;
			onLoadMore();
			changeFootViewByState();
		}		
	}

	public boolean isPullToLoadMore() {
		return mIsPullToLoad;
	}

	/**
	 * Uses mFooterView, so a footer must already have been inflated; the state change is also
	 * shown on the footer at once.
	 */
	public void setPullToLoad(boolean isPullToLoad) {
		mIsPullToLoad = isPullToLoad;
		if (mIsPullToLoad) {
			mFootState = FOOT_PULL_TO_LOAD;
			mFooterView.setOnClickListener(null);
		} else {
			mFootState = FOOT_CLICK_TO_LOAD;
			mFooterView.setOnClickListener(mOnClickListener);
		}
		changeFootViewByState();
	}

	public boolean isMoveToFirstItemAfterRefresh() {
		return mIsMoveToFirstItemAfterRefresh;
	}

	public void setMoveToFirstItemAfterRefresh(boolean isMoveToFirstItemAfterRefresh) {
		mIsMoveToFirstItemAfterRefresh = isMoveToFirstItemAfterRefresh;
	}
	
	/**
	 * The header is added first, and the spacer is added after the footer so it is last;
	 * setCanLoadMore(true) changes nothing here because the flag is already true, and the widget
	 * starts in click-to-load mode.
	 */
	private void init(Context pContext) {
		setCacheColorHint(0);
		mInflater = LayoutInflater.from(pContext);
		
		addHeadView();
		if (mCanLoadMore) {
			addFootView();
		}
		addFootViewBounce();
		
		setOnScrollListener(this);
		initAnimation(0);
		setCanRefresh(true);
		setCanLoadMore(true);
		setPullToLoad(false);
	}

	private void addHeadView() {
		mHeaderView = (LinearLayout) mInflater.inflate(R.layout.refresh_header, null);
		mHeadContainer = (ViewGroup) mHeaderView.findViewById(R.id.head_contentLayout);
		mIvArrow = (ImageView) mHeaderView.findViewById(R.id.head_arrowImageView);
		mIvArrow.setMinimumWidth(70);
		mIvArrow.setMinimumHeight(50);
		mProgressBarHead = (WidgetProgressBar) mHeaderView.findViewById(R.id.head_progressBar);
		mTvHeadTip = (TextView) mHeaderView.findViewById(R.id.head_tipsTextView);
		mTvLastUpdated = (TextView) mHeaderView.findViewById(R.id.head_lastUpdatedTextView);
		
		// The header is measured before layout so its height is known; a top padding of minus that
		// height hides it fully, and 0 shows it fully.
		measureView(mHeaderView);
		mHeadViewHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.setPadding(0, mHeadViewHeight * -1, 0, 0);
		mHeaderView.invalidate();				
		// Added with no data and as not selectable.
		addHeaderView(mHeaderView, null, false);
		mHeadState = HEAD_IDLE;
	}

	private void addFootViewBounce() {
		mFooterViewBounce = new LinearLayout(getContext());
		mFooterViewBounce.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterViewBounce);
	}
	
	private void addFootView() {
		mFooterView = mInflater.inflate(R.layout.refresh_footer, null);
		mProgressBarFoot = (WidgetProgressBar) mFooterView.findViewById(R.id.pull_to_refresh_progress);
		mTvFootTip = (TextView) mFooterView.findViewById(R.id.load_more);

		addFooterView(mFooterView);
		if (mIsPullToLoad) {
			mFootState = FOOT_PULL_TO_LOAD;
		} else {
			mFootState = FOOT_CLICK_TO_LOAD;
		}
		changeFootViewByState();
	}

	/**
	 * A duration of 0 selects 250 ms, and type -1 picks the linear interpolator.
	 */
	private void initAnimation(int duration) {
		if (duration == 0){
			duration = 250;
		}
		int type = -1;
		Interpolator interpolator;
		switch (type) {
			case 0:
				interpolator = new AccelerateDecelerateInterpolator();
				break;
	
			case 1:
				interpolator = new AccelerateInterpolator();
				break;
	
			case 2:
				interpolator = new AnticipateInterpolator();
				break;
	
			case 3:
				interpolator = new AnticipateOvershootInterpolator();
				break;
	
			case 4:
				interpolator = new BounceInterpolator();
				break;
	
			case 5:
				interpolator = new CycleInterpolator(1);
				break;
	
			case 6:
				interpolator = new DecelerateInterpolator();
				break;
	
			case 7:
				interpolator = new OvershootInterpolator();
				break;
	
			case -1:
			default:
				interpolator = new LinearInterpolator();
				break;
		}
		
		// Turns the arrow 180 degrees about its centre; fillAfter keeps it turned after the
		// animation ends.
		mArrowAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		mArrowAnim.setInterpolator(interpolator);
		mArrowAnim.setDuration(duration);
		mArrowAnim.setFillAfter(true);
		
		mArrowReverseAnim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5F,	Animation.RELATIVE_TO_SELF, 0.5F);
		mArrowReverseAnim.setInterpolator(interpolator);
		mArrowReverseAnim.setDuration(duration);
		mArrowReverseAnim.setFillAfter(true);
	}

	/**
	 * Builds specs by hand for a view that has no parent yet: the height is exact if the layout
	 * params give a positive value, otherwise unspecified so the view takes its content height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
		mLastItemIndex = firstVisibleItem + visibleItemCount;
		mCount = totalItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * While a load runs, only the normal ListView handling applies, so neither the header nor the
	 * spacer can be dragged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mCanLoadMore && mFootState == FOOT_LOADING) {
			return super.onTouchEvent(event);
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recordIfNeed(event);
			break;
		case MotionEvent.ACTION_UP :
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			mIsReverse = false;
			// Acts only if the header was pulled out beyond fully hidden. Release past the
			// threshold starts a refresh, and any other pull closes. A refresh in progress stays
			// refreshing, and its animation restarts toward 0.
			if (mHeaderView.getPaddingTop() > (-1) * mHeadViewHeight) {
				if (mCanRefresh) {
					if(mHeadState == HEAD_RELEASE_TO_REFRESH) {
						mHeadState = HEAD_REFRESHING;
						onRefresh();
					} else if (mHeadState != HEAD_REFRESHING) {
						mHeadState = HEAD_REFRESH_DONE;
					}
				} else {
					mHeadState = HEAD_REFRESH_DONE;
				}
				changeHeaderViewByState();
			}
			
			// If the bounce spacer was stretched past its resting size, animate it back; in
			// pull-to-load mode that same release starts a load unless loading is disabled or a
			// refresh is in progress.
			mFootCurrentPadding = mFooterViewBounce.getPaddingBottom();
			if (mFootCurrentPadding > mFootTargetPadding) {
				mAnimationTargetFoot = mFootTargetPadding;
				// For example, padding 180 with target 30 gives a distance of 150 to animate back.
				mAnimationDistanceFoot = mFootCurrentPadding - mAnimationTargetFoot;
				mAnimationStartTimeFoot = AnimationUtils.currentAnimationTimeMillis();

				if(mCanLoadMore && mIsPullToLoad && (mFootState != FOOT_LOADING) && (!mCanRefresh || mHeadState != HEAD_REFRESHING)) {
					mFootState = FOOT_LOADING;
					onLoadMore();
					changeFootViewByState();		
				}
				
			}
			// Schedules a redraw so computeScroll runs the animations just set up.
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			recordIfNeed(event);
			if (mIsDragging) {
				int dy = (int) (event.getY() - mStartY);
				
				if (mFirstItemIndex == 0) {
					// For example, with a 120 px header starting hidden at -120, a 300 px downward
					// drag gives -120 + 150 = 30, which is at least 0 and so counts as
					// release-to-refresh.
					int paddingTop = (mHeadCurrentPadding + dy / RATIO);
					// While refreshing, the header can't shrink below padding 0 and stays visible;
					// otherwise it is clamped at fully hidden. setSelection(0) keeps the list
					// pinned to the top while the header grows.
					if(mHeadState == HEAD_REFRESHING) {
						if(paddingTop <= 0) {
							paddingTop = 0;
						} else {
							setSelection(0);
						}
					} else {
						if(paddingTop <= (-mHeadViewHeight)) {
							paddingTop = (-mHeadViewHeight);
						} else {
							setSelection(0);
						}
					}

					mHeaderView.setPadding(0, paddingTop, 0, 0);
					
					if (mCanRefresh && mHeadState != HEAD_REFRESHING) {
						if(paddingTop <= (-mHeadViewHeight)) {
							mHeadState = HEAD_IDLE;
							changeHeaderViewByState();
						} else {
							// These checks run in sequence within one move event, so a single
							// large move can go from idle to pull to release.
							if(mHeadState == HEAD_IDLE || mHeadState == HEAD_REFRESH_DONE) {
								mHeadState = HEAD_PULL_TO_REFRESH;
								changeHeaderViewByState();
							}
							if (mHeadState == HEAD_PULL_TO_REFRESH && paddingTop >= 0) {
								mHeadState = HEAD_RELEASE_TO_REFRESH;
								changeHeaderViewByState();
							}
							if (mHeadState == HEAD_RELEASE_TO_REFRESH && paddingTop < 0) {
								mHeadState = HEAD_PULL_TO_REFRESH;
								mIsReverse = true;
								changeHeaderViewByState();
							}
						}
					}
				}
				

				if (mLastItemIndex == mCount) {
					if (!mCanLoadMore || mFootState != FOOT_LOADING) {
						// The sign is negated so an upward drag grows the spacer; for example, dy
						// = -200 adds 100 px to the starting padding. The padding never goes below
						// the target.
						int paddingBottom = mFootCurrentPadding + -dy / RATIO;
						if (paddingBottom <= mFootTargetPadding) {
							paddingBottom = mFootTargetPadding;
						} else {
							setSelection(mLastItemIndex);
						}
						mFooterViewBounce.setPadding(0, 0, 0, paddingBottom);
					}
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * A drag starts only when the top or the end is visible, and the paddings are captured once
	 * per gesture. Touches elsewhere clear the drag flag, so moves in the middle of the list are
	 * ignored.
	 */
	private void recordIfNeed(MotionEvent event) {
		if ((mFirstItemIndex == 0) || (mLastItemIndex == mCount)) {
			if(!mIsDragging) {
				resetFootTargetPaddingIfNeed();
				mStartY = (int) event.getY();
				mHeadCurrentPadding = mHeaderView.getPaddingTop();
				mFootCurrentPadding = mFooterViewBounce.getPaddingBottom();

				mIsDragging = true;
			}
		}else {
			mIsDragging = false;
		}
	}
	
	/**
	 * Adds up the heights of the on-screen children other than the spacer. If they exceed the list
	 * height, the target is 0 and the spacer padding is left unchanged. Otherwise the spacer takes
	 * the gap; for example, a list of 800 with children totalling 500 gives 300.
	 */
	private void resetFootTargetPaddingIfNeed(){
		int count = getChildCount();
		int height = 0;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			if(child != mFooterViewBounce){
				height += child.getHeight();
				if (height > getHeight()) {
					mFootTargetPadding = 0;
					return;
				}
			}
		}
		mFootTargetPadding = getHeight() - height;
		mFooterViewBounce.setPadding(0, 0, 0, mFootTargetPadding);
	}

	/**
	 * Runs on each redraw. t is the elapsed fraction of DURATION, and the padding moves from
	 * target + distance toward the target as the eased fraction f goes from 0 to 1; postInvalidate
	 * keeps frames coming until t passes 1.
	 */
	public void computeScroll() {
		super.computeScroll();
		if (!mIsDragging) {
			if (mAnimationStartTimeHead != -1) {
				float t = (float)(AnimationUtils.currentAnimationTimeMillis() - mAnimationStartTimeHead) / DURATION;
				if (t <= 1.0F) {
					float f = getInterpolation(t);
					int paddingTop = mAnimationTargetHead + (int) (mAnimationDistanceHead * (1.0F - f));
					mHeaderView.setPadding(0, paddingTop, 0, 0);
					postInvalidate();
				} else {
					// At the end, a refreshing header snaps to fully shown, and a finished one
					// snaps to hidden and becomes idle.
					if(mHeadState == HEAD_REFRESHING) {
						mHeaderView.setPadding(0, 0, 0, 0);
					}
					
					if(mHeadState == HEAD_REFRESH_DONE) {
						mHeaderView.setPadding(0, -mHeadViewHeight, 0, 0);
						mHeadState = HEAD_IDLE;
					}
					mAnimationStartTimeHead = -1;
					resetFootTargetPaddingIfNeed();
				}
			}
			
			if(mAnimationStartTimeFoot != -1) {               
				float t = (float)(AnimationUtils.currentAnimationTimeMillis() - mAnimationStartTimeFoot) / DURATION;
				if (t <= 1.0F) {
					float f = getInterpolation(t);
					int paddingBottom = mAnimationTargetFoot + (int) (mAnimationDistanceFoot * (1.0F - f));
					mFooterViewBounce.setPadding(0, 0, 0, paddingBottom);
					postInvalidate();
				} else {
					mFooterViewBounce.setPadding(0, 0, 0, mFootTargetPadding);
					mAnimationStartTimeFoot = -1;
					resetFootTargetPaddingIfNeed();
				}
			}
		}
	}

	// quartic ease-out
	public float getInterpolation(float t) {
	    // 1 - (1 - t)^4; at t = 0.5 this gives 0.9375, so most of the movement happens early.
	    return (float) (1.0 - Math.pow(1.0F - t, 4.0));
	}

	/**
	 * The REFRESHING and REFRESH_DONE branches set the animation fields that computeScroll
	 * consumes; the others only update the arrow, texts and progress bar.
	 */
	private void changeHeaderViewByState() {
		switch (mHeadState) {
			case HEAD_RELEASE_TO_REFRESH:					
				mIvArrow.setVisibility(View.VISIBLE);
				mProgressBarHead.setVisibility(View.GONE);
				mTvHeadTip.setVisibility(View.VISIBLE);
				mTvLastUpdated.setVisibility(View.VISIBLE);
				mIvArrow.clearAnimation();
				mIvArrow.startAnimation(mArrowAnim);
				mTvHeadTip.setText(R.string.p2refresh_release_refresh);
				break;
	
			case HEAD_PULL_TO_REFRESH:
				mProgressBarHead.setVisibility(View.GONE);
				mTvHeadTip.setVisibility(View.VISIBLE);
				mTvLastUpdated.setVisibility(View.VISIBLE);
				mIvArrow.clearAnimation();
				mIvArrow.setVisibility(View.VISIBLE);
				
				if(mIsReverse) {
					mIsReverse = false;
					mIvArrow.clearAnimation();
					mIvArrow.startAnimation(mArrowReverseAnim);
					mTvHeadTip.setText(R.string.p2refresh_pull_to_refresh);
				} else {
					mTvHeadTip.setText(R.string.p2refresh_pull_to_refresh);
				}
				break;

	
			case HEAD_REFRESHING:
				mAnimationTargetHead = 0;
				mAnimationDistanceHead = mHeaderView.getPaddingTop() - mAnimationTargetHead;
				mAnimationStartTimeHead = AnimationUtils.currentAnimationTimeMillis();
				
				mProgressBarHead.setVisibility(View.VISIBLE);
				mIvArrow.clearAnimation();
				mIvArrow.setVisibility(View.GONE);
				mTvHeadTip.setText(R.string.p2refresh_doing_head_refresh);	
				mTvLastUpdated.setVisibility(View.VISIBLE);
				break;
	
			case HEAD_REFRESH_DONE:
				mAnimationTargetHead = -mHeadViewHeight;
				mAnimationDistanceHead = mHeaderView.getPaddingTop() - mAnimationTargetHead;
				mAnimationStartTimeHead = AnimationUtils.currentAnimationTimeMillis();
				// falls through to restore the idle look
	
			case HEAD_IDLE:
				mProgressBarHead.setVisibility(View.GONE);
				mIvArrow.clearAnimation();
				mIvArrow.setImageResource(R.drawable.download);
				mTvHeadTip.setText(R.string.p2refresh_pull_to_refresh);
				mTvLastUpdated.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Does nothing while load-more is disabled, since the footer may not be in the list.
	 */
	private void changeFootViewByState() {
		if(!mCanLoadMore) {
			return;
		}
		switch (mFootState) {
			case FOOT_CLICK_TO_LOAD:
				mTvFootTip.setText(R.string.p2refresh_click_2_load_more);
				mTvFootTip.setVisibility(View.VISIBLE);
				mProgressBarFoot.setVisibility(View.GONE);
				break;
	
			case FOOT_PULL_TO_LOAD:
				mTvFootTip.setText(R.string.p2refresh_pull_2_load_more);
				mTvFootTip.setVisibility(View.VISIBLE);
				mProgressBarFoot.setVisibility(View.GONE);
				break;
	
			case FOOT_LOADING:
				if(!mTvFootTip.getText().equals(R.string.p2refresh_doing_end_refresh)) {
					mTvFootTip.setText(R.string.p2refresh_doing_end_refresh);	
					mTvFootTip.setVisibility(View.VISIBLE);
					mProgressBarFoot.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	/**
	 * A null listener also turns the refresh feature off; a non-null one turns it on.
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
		setCanRefresh(refreshListener != null);
	}
	
	/**
	 * A null listener also turns load-more off, which removes the footer.
	 */
	public void setOnLoadListener(OnLoadMoreListener loadMoreListener) {
		mLoadMoreListener = loadMoreListener;
		setCanLoadMore(loadMoreListener != null);
	}

	private void onRefresh() {
		if(mRefreshListener != null) {
			mRefreshListener.onRefresh();
		} 
	}

	/**
	 * Stamps the last-updated time and starts the animation that closes the header.
	 */
	public void onRefreshComplete() {
		if (mIsMoveToFirstItemAfterRefresh) {
			setSelection(0);
		}
		mHeadState = HEAD_REFRESH_DONE;
		mTvLastUpdated.setText(getResources().getString(R.string.p2refresh_refresh_lasttime)
				+ Utils.getDisplayTime3(System.currentTimeMillis()));
		changeHeaderViewByState();
	}

	private void onLoadMore() {
		if(mLoadMoreListener != null) {
			mLoadMoreListener.onLoadMore();
		}
	}
	
	/**
	 * Returns the footer to whichever idle mode is active.
	 */
	public void onLoadMoreComplete() {
		if(mIsPullToLoad) {
			mFootState = FOOT_PULL_TO_LOAD;
		} else {
			mFootState = FOOT_CLICK_TO_LOAD;
		}
		changeFootViewByState();
	}

	/**
	 * Also sets the last-updated text when an adapter is attached.
	 */
	public void setAdapter(BaseAdapter adapter) {
		mTvLastUpdated.setText(getResources().getString(R.string.p2refresh_refresh_lasttime)
				+ Utils.getDisplayTime3(System.currentTimeMillis()));
		super.setAdapter(adapter);
	}

	/**
	 * A click starts a load only when no load is running and no refresh is in progress.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View view) {
			if (mCanLoadMore && mFootState != FOOT_LOADING &&
					(!mCanRefresh || mHeadState != HEAD_REFRESHING)) {
				mFootState = FOOT_LOADING;
				onLoadMore();
				changeFootViewByState();
			}			
		}
	};

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
