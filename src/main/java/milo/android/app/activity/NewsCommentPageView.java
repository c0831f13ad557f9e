/*
 * Lists the comments of one News item in a pull-to-refresh list, loaded in pages keyed by
 * timestamp. onAttach registers for download and add-comment events and either redraws cached
 * comments or puts the list into its loading state, and onDetach unregisters. The refresh and
 * load-more listeners set mIsRefresh and call getData(), which builds the request; post() fetches
 * it in a BaseTask and handleResult() replaces or extends mList, which the adapter draws. The
 * add-comment button opens the comment editor when the user is logged in and the login page
 * otherwise.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.EventHandler.Event;
import milo.android.app.bshi.R;
import milo.android.app.model.Comment;
import milo.android.app.model.DownloadInfo;
import milo.android.app.model.News;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.ImageUtils;
import milo.android.app.utils.Utils;
import milo.android.app.widget.PullToRefreshListView;
import milo.android.app.widget.PullToRefreshListView.OnLoadMoreListener;
import milo.android.app.widget.PullToRefreshListView.OnRefreshListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCommentPageView extends PageViewController {
	private PageViewContainer mContainer;
	private Context mContext;
	private News mNews;
	/**
	 * Page size sent as "k" and compared with the number of returned comments to decide whether
	 * load-more stays enabled.
	 */
	private final int COUNT = 10;// 每页加载评论数目
	private TextView mTvTitle;
	private PullToRefreshListView mListView;
	/**
	 * True means the next successful reply replaces mList, false means it is appended; set by the
	 * listeners, read by getData() and handleResult().
	 */
	private boolean mIsRefresh;
	private ArrayList<Comment> mList;

	public NewsCommentPageView(Context ctx, PageViewContainer container, News news) {
		mContainer = container;
		mContext = ctx;
		mNews = news;
		mMainView = View.inflate(ctx, R.layout.newscomment_pageview, null);

		mTvTitle = (TextView) mMainView.findViewById(R.id.tv_title);
		mTvTitle.setText(mContext.getString(R.string.title_comment) + "-" + mNews.title);
		mTvTitle.setOnClickListener(mOnClickListener);

		mMainView.findViewById(R.id.btn_add_comment).setOnClickListener(mOnClickListener);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);

		mListView = (PullToRefreshListView) mMainView.findViewById(R.id.listview);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnLoadListener(mOnLoadMoreListener);
		mListView.setAdapter(mAdapter);

		// 初始化
		mList = new ArrayList<Comment>();
	}

	@Override
	public void onAttach() {
		super.onAttach();
		// Added on attach and removed in onDetach, so these events update the list only while the
		// page is attached.
		EventHandler.addEventHandler(getEvents(), mEvtHandler);

		initialData();
	}

	@Override
	public void onDetach() {
		EventHandler.removeEventHandler(getEvents(), mEvtHandler);
	}

	private Event[] getEvents() {
		return new Event[] { Event.onDownloadOK, Event.onAddCommentOK };
	}

	private EventHandler mEvtHandler = new EventHandler() {

		@Override
		public void onDownloadOK(DownloadInfo info, Object response) {
			// Any completed download redraws all rows.
			mAdapter.notifyDataSetChanged();
		};

		@Override
		public void onAddCommentOK(Comment comment) {
			// A newly added comment is inserted at index 0 so it appears as the first row without
			// a new request.
			mList.add(0, comment);
			mAdapter.notifyDataSetChanged();
		};
	};

	@Override
	public boolean doBackPressed() {
		// 返回上一页并消耗返回键
		back();
		return true;
	}

	/*
	 * OnClickListener
	 */
	OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				back();
			} else if (v.getId() == R.id.tv_title) {
				// Tapping the title scrolls back to the first row.
				mListView.setSelection(0);
			} else if (v.getId() == R.id.btn_add_comment) {
				// A user who is not logged in gets the login page instead and has to tap the
				// button again afterwards.
				if (User.getInstance().isLogined()) {
					NewsEditCommentPageView pageview = new NewsEditCommentPageView(mContext, mContainer, mNews);
					mContainer.push(pageview, R.anim.push_in_down, R.anim.anim_none);
				} else {
					LoginPageView pageview = new LoginPageView(mContext, mContainer);
					mContainer.push(pageview, R.anim.push_in_down, R.anim.anim_none);
				}
			}
		}
	};

	private void initialData() {
		// Cached comments are just redrawn on reattach; only an empty list marks a refresh and
		// shows the list's loading state.
		if (mList.size() > 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			mIsRefresh = true;
			mListView.setLoading();
		}
	}

	OnRefreshListener mOnRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			mIsRefresh = true;
			getData();
		}
	};

	OnLoadMoreListener mOnLoadMoreListener = new OnLoadMoreListener() {

		@Override
		public void onLoadMore() {
			mIsRefresh = false;
			getData();
		}
	};

	private void getData() {
		// 获取评论列表
		Bundle b = new Bundle();
		long timestamp = -1;
		// Load-more sends the timestamp of the last comment, for example a last timeStamp of 1500
		// sends "1500"; a refresh or an empty list sends -1.
		if (!mIsRefresh && mList.size() > 0) {// search for more
			timestamp = mList.get(mList.size() - 1).timeStamp;
		}
		b.putString("timestamp", timestamp + "");
		b.putString("news_id", mNews.id);
		b.putString("k", COUNT + "");
		post(Constant.URL_NEWS_COMMENT, b);
	}

	private void post(String url, final Bundle params) {
		BaseApp.sInst.post(new BaseTask() {

			String retString;

			@Override
			public void onPostExecute() {
				if (mMainView == null)
					return;
				// Both completion calls are made whichever action started the request, so the list
				// leaves either busy state.
				mListView.onRefreshComplete();
				mListView.onLoadMoreComplete();
				if (retString == null) {
					Utils.toast(R.string.error_net_error);
				} else {
					try {
						System.out.println("retString = "+retString);
						JSONObject json = new JSONObject(retString);
						handleResult(json);
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.toast(R.string.tip_error);
					}
					// The flag is reset only when a response arrived; after a network failure it
					// keeps its value.
					mIsRefresh = false;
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

	/**
	 * A missing "comment_list" throws JSONException, which post() catches and reports with
	 * tip_error.
	 */
	private void handleResult(JSONObject json) throws JSONException {
		int code = json.optInt("code", -1);
		if (code == 0) {
			// success
			if (mIsRefresh) {
				// Old comments are cleared only after a success code, so a failed refresh keeps
				// them.
				mList.clear();
			}
			JSONArray array = json.getJSONArray("comment_list");
			int count = array.length();
			for (int i = 0; i < count; i++) {
				Comment c = new Comment();
				c.parse(array.getJSONObject(i));
				mList.add(c);
			}

			mAdapter.notifyDataSetChanged();

			// With COUNT 10, a reply of 7 comments disables load-more, while exactly 10 keeps it
			// enabled even if nothing more exists, and the next load then returns fewer.
			if (count < COUNT) {// 数量不够，不换页
				mListView.setCanLoadMore(false);
			} else {
				mListView.setCanLoadMore(true);
			}
			// The no-comment toast appears when the list is still empty after a successful reply,
			// such as a refresh returning zero items.
			if (mList.size() == 0) {
				Utils.toast(R.string.tip_no_comment);
			}

		} else {// error
			String msg = json.optString("msg", "");
			Utils.toast(msg);
		}
	}

	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Comment; rows read mList directly.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field, including the image in both branches, is
			// set again on each call so no content from an earlier row remains.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.newscomment_pageview_item, null);
			}
			Comment c = mList.get(position);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_face);
			String imageUrl = c.imageUrl;
			// A non-empty imageUrl is treated as a path on a fixed server base; an empty one shows
			// the default head drawable.
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageUtils.setURLImageView("http://203.0.113.27:8080/" + imageUrl, FileUtils.getPicDir(), imageView, true);
			} else {
				imageView.setImageResource(R.drawable.head);
			}

			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvName.setText(c.userName);

			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			tvContent.setText(c.message);

			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			tvTime.setText(c.timeStr);
			return convertView;
		}
	};

	private void back() {
		// doBackPressed returns true after this pop, so the back key is consumed here.
		mContainer.pop();
	}
}
