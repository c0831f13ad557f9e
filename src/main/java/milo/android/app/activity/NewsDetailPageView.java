/*
 * Shows one news item inside a page container: marks it read, fills title, content and image when
 * attached, and fetches body, author and comment count from the server only when the content is
 * still empty. An event handler registered in the constructor reloads the image when its download
 * finishes and bumps the comment badge when a comment is added elsewhere; back() unregisters it
 * before popping. An operation list pushes the comment editor or the comment list, and touching
 * the scroll view hides that list with an animation that mIsAnimating keeps from overlapping.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.Comment;
import milo.android.app.model.DownloadInfo;
import milo.android.app.model.News;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.ImageUtils;
import milo.android.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailPageView extends PageViewController {

	private PageViewContainer mContainer;
	private Context mContext;

	private TextView mTvContent,mTvSource,mTvTime,mTvCount;
	private News mNews;
	private ImageView mImageView;
	private ListView mListViewOp;
	private Adapter mAdapter;
	private String[] mOps;
	/**
	 * Set true by an animation's start callback and false at its end, so showOperation and
	 * hideOperation ignore calls while either animation runs.
	 */
	private boolean mIsAnimating = false;
	
	public NewsDetailPageView(Context ctx, PageViewContainer container,
			News news,int from) {

		mContainer = container;
		mContext = ctx;
		mNews = news;

		// The contains check keeps the same id from being added twice when a news item is opened
		// again.
		if(!Global.listRead.contains(news.id)){
			Global.listRead.add(news.id);
		}
		
		mMainView = View.inflate(ctx, R.layout.newsdetail_pageview, null);
		mMainView.findViewById(R.id.scrollview).setOnTouchListener(mOnTouchListener);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);
		mMainView.findViewById(R.id.btn_more).setOnClickListener(mOnClickListener);
	
		mImageView = (ImageView) mMainView.findViewById(R.id.iv_news_image);
		mTvContent = (TextView) mMainView.findViewById(R.id.tv_news_content);
		mTvSource = (TextView) mMainView.findViewById(R.id.tv_news_source);
		mTvTime = (TextView) mMainView.findViewById(R.id.tv_news_time);
		mTvCount = (TextView) mMainView.findViewById(R.id.tv_count);
		setCount(mNews.count);
		mListViewOp = (ListView) mMainView.findViewById(R.id.listview_op);
		mOps = mContext.getResources().getStringArray(R.array.op_newsdetail);
		mAdapter = new Adapter();
		mListViewOp.setAdapter(mAdapter);
		mListViewOp.setOnItemClickListener(mOnItemClickListener);
		
		// Stays registered until back() removes it, so both events keep updating this page while
		// it is in the container.
		EventHandler.addEventHandler(getEvents(), mEvtHandler);
	}

	public NewsDetailPageView(Context ctx, PageViewContainer container,
			News news) {

		// Delegates with a from value of 0.
		this(ctx,container,news,0);
	}
	
	public void onAttach() {
		super.onAttach();
		initialData();
	}

	public void onDetach() {
	}

	private EventHandler.Event[] getEvents() {
		return new EventHandler.Event[] { 
				EventHandler.Event.onDownloadOK,
				EventHandler.Event.onAddCommentOK,
				};
	}

	private EventHandler mEvtHandler = new EventHandler() {

		@Override
		public void onDownloadOK(DownloadInfo info, Object ret) {
			// Download events arrive for every URL, so only the one matching this item's image
			// triggers a reload of the image view.
			if (info.url.equals(mNews.imageUrl)) {
				ImageUtils.setURLImageView(mNews.imageUrl,
						mImageView);
			}
		}

		@Override
		public void onAddCommentOK(Comment comment) {
			// Updates the shared News object as well as the badge, so other pages holding the same
			// object see the new count.
			++ mNews.count;
			setCount(mNews.count);
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				back();
				
			}else if (v.getId() == R.id.btn_more) {
				NewsCommentPageView pageview = new NewsCommentPageView(mContext,mContainer,mNews);
				mContainer.push(pageview);
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// The list is hidden at once, without the animation, before a page is pushed.
			mListViewOp.setVisibility(View.GONE);
			if(position == 0){
				NewsEditCommentPageView pageview = new NewsEditCommentPageView(mContext,mContainer,mNews);
				// The editor slides in from above; its own back() pops with the matching
				// push_out_down animation.
				mContainer.push(pageview,R.anim.push_in_down,R.anim.anim_none);
			}else if(position == 1) {
				NewsCommentPageView pageview = new NewsCommentPageView(mContext,mContainer,mNews);
				mContainer.push(pageview);
			}
		}
	};

	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mListViewOp.isShown()) {
				hideOperation();
			}
			// Returning false lets the scroll view still receive the touch, so scrolling works
			// while the list is being hidden.
			return false;
		}
	};

	@Override
	public boolean doBackPressed() {
		return back();
	}

	private void initialData() {
		TextView tvTitle = (TextView) mMainView
				.findViewById(R.id.tv_news_title);
		tvTitle.setText(mNews.title);
		TextView tvContent = (TextView) mMainView
				.findViewById(R.id.tv_news_content);
		tvContent.setText(mNews.content);

		// An empty or null URL hides the image view instead of attempting a load.
		if (TextUtils.isEmpty(mNews.imageUrl)) {
			mImageView.setVisibility(View.GONE);
		} else {
			ImageUtils.setURLImageView(mNews.imageUrl,
					mImageView);
		}

		// Content already present means the News object came filled, so no request is made.
		if (TextUtils.isEmpty(mNews.content)) {
			getData();
		}
	}

	private void setCount(int count){
		// Caps the badge at three characters: 5 gives "5", 42 gives "42", 150 gives "99+".
		String countStr = count + "";
		if(count > 99){
			countStr = "99+";
		}
		// shorter text gets a larger font
		float textSize = (float) (7.0 + 3.0/countStr.length()); 
		mTvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		mTvCount.setText(countStr);
		// Posted so it runs after the view is laid out with the new text; measured width and
		// height are valid only then.
		mTvCount.post(new Runnable() {

			@Override
			public void run() {
				// Using the larger measured side for both width and height makes the badge square.
				int size = Math.max(mTvCount.getMeasuredWidth(), mTvCount.getMeasuredHeight());
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvCount.getLayoutParams();
				if(params == null){
					params = new RelativeLayout.LayoutParams(size,size);
				}else {
					params.width = size;
					params.height = size;
				}
				mTvCount.setLayoutParams(params);
			}
		});
	}
	
	private void getData() {
		Bundle b = new Bundle();
		b.putString("news_id", mNews.id);
		post(Constant.URL_NEWS_DETAIL, b);
	}
	
	private void post(final String url, final Bundle params) {
		((BaseActivity) mContext).showLoading();
		BaseApp.sInst.post(new BaseTask() {
			String retString;
			@Override
			public void onPostExecute() {
				if (mMainView != null) {
					((BaseActivity) mContext).dismissLoading();
					// retString stays null when postHttpString throws IOException, which is
					// reported as a network error.
					if (retString == null) {
						Utils.toast(R.string.error_net_error);
					} else {
						try {
							JSONObject json = new JSONObject(retString);
							handleResult(json);
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.toast(R.string.tip_error);
						}
					}
				}
			}

			@Override
			public void doInBackground() {
				try {
					retString = HttpUtils.postHttpString(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void handleResult(JSONObject json) throws JSONException {
		// A missing code defaults to -1 and so takes the error branch.
		int code = json.optInt("code", -1);
		if (code == 0) {// ok
			mNews.content = json.optString("body");
			mNews.author = json.optString("author");
			// A missing comment_count yields 0, which replaces the previous count.
			mNews.count = json.optInt("comment_count");
			mTvContent.setText(mNews.content);
			mTvSource.setText(mContext.getResources().getString(R.string.news_source,mNews.author));
			mTvTime.setText(mContext.getResources().getString(R.string.news_time,mNews.timeStr));
			setCount(mNews.count);
		} else {
			// With no msg field an empty string is toasted.
			String msg = json.optString("msg", "");
			Utils.toast(msg);
		}
	}
	
	private boolean back() {
		// The handler is removed first, whether or not a page is popped.
		EventHandler.removeEventHandler(getEvents(), mEvtHandler);
		boolean ret;
		// With only this page in the container nothing is popped and false is returned, leaving
		// the back press unhandled.
		if (mContainer.getViewCount() > 1) {
			mContainer.pop();
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	private void showOperation() {
		if (!mIsAnimating && !mListViewOp.isShown()) {
			AnimationSet animIn = new AnimationSet(true);
			// Slides in from half of the list's own height below its place to its final position
			// while fading in.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f);
			AlphaAnimation aa = new AlphaAnimation(0f, 1f);
			animIn.addAnimation(ta);
			animIn.addAnimation(aa);
			animIn.setDuration(350);
			animIn.setInterpolator(new DecelerateInterpolator());
			animIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;
				}
			});
			// The list must be visible before startAnimation, or the animation would not be drawn.
			mListViewOp.setVisibility(View.VISIBLE);
			mListViewOp.startAnimation(animIn);
		}
	}

	private void hideOperation() {
		if (!mIsAnimating && mListViewOp.isShown()) {
			AnimationSet animOut = new AnimationSet(true);
			// Slides down by half the list's own height while fading out; the reverse of
			// showOperation.
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation aa = new AlphaAnimation(1f, 0f);
			animOut.addAnimation(ta);
			animOut.addAnimation(aa);
			animOut.setDuration(350);
			animOut.setInterpolator(new DecelerateInterpolator());
			animOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;
					mListViewOp.setVisibility(View.GONE);
				}
			});
			// Kept visible during the fade; it becomes GONE only in onAnimationEnd.
			mListViewOp.setVisibility(View.VISIBLE);
			mListViewOp.startAnimation(animOut);
		}
	}

	/**
	 * One row per string in mOps, each showing its string in tv_op; getItem returns the position
	 * and every id is 0.
	 */
	private class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mOps.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, inflating a new row only when
			// convertView is null.
			if (convertView == null) {
				convertView = View
						.inflate(mContext,
								R.layout.newsdetail_pageview_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_op);
			tv.setText(mOps[position]);
			return convertView;
		}
	};

}
