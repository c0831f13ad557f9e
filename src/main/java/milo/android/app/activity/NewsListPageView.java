/*
 * Shows a paged, pull-to-refresh list of news items for one module, identified by mCid.
 * Pull-to-refresh and load-more both set mIsRefresh and then call getData, which posts a request
 * on a BaseApp background task. handleResult parses the reply on the UI thread, either replacing
 * or extending mList, and then updates whether more pages can be loaded. The listeners, getData,
 * handleResult and the adapter all share mList and mIsRefresh. Tapping a row opens a detail page
 * or a web page on the root container.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.DownloadInfo;
import milo.android.app.model.News;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.ImageUtils;
import milo.android.app.utils.Utils;
import milo.android.app.widget.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListPageView extends PageViewController {
	
	private Context mContext;
	private PageViewContainer mContainerRoot;
	private PageViewContainer mContainer;
	private PullToRefreshListView mListView;
	private ArrayList<News> mList;
	private boolean mIsRefresh;
	private int mCid;
	/**
	 * Page size, sent as "k". handleResult compares the number of returned items with it: 7 items
	 * is less than 10, so load-more is turned off.
	 */
	private final int COUNT = 10;
	
	/**
	 * Any finished download redraws every row, whatever dinfo or userData hold.
	 */
	private EventHandler mEvtHandler = new EventHandler() {
		@Override
		public void onDownloadOK(DownloadInfo dinfo, Object userData) {
			mAdapter.notifyDataSetChanged();
		};
	};
	
	@Override
	public void onAttach() {
		super.onAttach();
		// Paired with the removal in onDetach, so the handler only gets events while the page is
		// attached.
		EventHandler.addEventHandler(getEvents(), mEvtHandler);
		initialData();
	}
	
	@Override
	public void onDetach() {
		EventHandler.removeEventHandler(getEvents(), mEvtHandler);
	}
	
	/**
	 * Builds a new array on each call. Both add and remove use the same single event.
	 */
	private EventHandler.Event[] getEvents() {
		return new EventHandler.Event[] { EventHandler.Event.onDownloadOK };
	}
	
	/**
	 * mList is created after setAdapter. getCount guards against null, so a layout pass that runs
	 * before then reports zero rows.
	 */
	public NewsListPageView(Context ctx, PageViewContainer containerRoot, PageViewContainer container, int cid) {
		mContainerRoot = containerRoot;
		mContainer = container;
		mContext = ctx;
		mCid = cid;
		mMainView = View.inflate(ctx, R.layout.newslist_pageview, null);
		mListView = (PullToRefreshListView) mMainView.findViewById(R.id.listview);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnLoadListener(mOnLoadMoreListener);
		mListView.setAdapter(mAdapter);
		mList = new ArrayList<News>();
	}
	
	public void goTop() {
		mListView.setSelection(0);
	}

	/**
	 * When the page is attached again with data already loaded, the rows are only rebound. With no
	 * data it calls the list view's setLoading, and no request is sent from here.
	 */
	private void initialData() {
		if (mList.size() > 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setLoading();
		}
	}
	
	/**
	 * The cursor is -1 for a refresh or an empty list. Otherwise it is the last item's timeStamp:
	 * with 10 items loaded, load-more sends mList.get(9).timeStamp.
	 */
	private void getData() {
		Bundle b = new Bundle();
		long timestamp = -1;
		if (!mIsRefresh && mList.size() > 0) {
			timestamp = mList.get(mList.size() - 1).timeStamp;
		}
		b.putLong("timestamp", timestamp);
		System.out.println("mCid = " + mCid);
		b.putInt("module", mCid);
		b.putInt("k", COUNT);
		post(Constant.URL_NEWS_LIST, b);
	}

	PullToRefreshListView.OnRefreshListener mOnRefreshListener =
	new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Must be set before getData, because getData reads it for the cursor and handleResult
			// reads it to decide whether to clear the list.
			mIsRefresh = true;
			getData();
		}
	};
	
	PullToRefreshListView.OnLoadMoreListener mOnLoadMoreListener = 
	new PullToRefreshListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// False makes the request continue from the last loaded item, and handleResult appends
			// instead of clearing.
			mIsRefresh = false;
			getData();
		}
	};
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions count the list's header rows. With one header, tapping position 3 opens
			// mList.get(2); taps on a header or past the data do nothing.
			int index = position - mListView.getHeaderViewsCount();
			if (index >= 0 && index < mList.size()) {
				News news = mList.get(index);
				// Items without a videoUrl open the detail page; the rest open a web view of that
				// URL. Both are pushed onto mContainerRoot.
				if (TextUtils.isEmpty(news.videoUrl)) {
					NewsDetailPageView pageView = new NewsDetailPageView(mContext, mContainerRoot, news);
					mContainerRoot.push(pageView);
				} else {
					WebViewPageView pageView = new WebViewPageView(mContext, mContainerRoot, news.title, news.videoUrl);
					mContainerRoot.push(pageView);
				}
			}
		}
	};
	
	/**
	 * Rows are bound straight from mList. getItem and getItemId both return the position, not the
	 * News object.
	 */
	BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once per inflated row and stored in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.newslist_pageview_item, null);
				Holder holder = new Holder();
				holder.container = convertView.findViewById(R.id.container);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_news);
				holder.ivPlay = (ImageView) convertView.findViewById(R.id.iv_play);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.container2 = convertView.findViewById(R.id.container_2);
				holder.ivLarge = (ImageView) convertView.findViewById(R.id.iv_news_large);
				holder.tvTitle2 = (TextView) convertView.findViewById(R.id.tv_title2);
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			News news = mList.get(position);
			String imageUrl = news.imageUrl;
			// In module 1, a first item that has an image uses the large layout. Each branch sets
			// the visibility of both containers because a recycled row may come from the other
			// layout.
			if (mCid == 1 && position == 0 && !TextUtils.isEmpty(imageUrl)) {
				holder.container.setVisibility(View.GONE);
				holder.container2.setVisibility(View.VISIBLE);
				ImageUtils.setURLImageView(imageUrl, FileUtils.getPicDir(), holder.ivLarge, true);
				holder.tvTitle2.setText(news.title);
			} else {
				holder.container.setVisibility(View.VISIBLE);
				holder.container2.setVisibility(View.GONE);
				if (TextUtils.isEmpty(imageUrl)) {
					holder.iv.setVisibility(View.GONE);
				} else {
					holder.iv.setVisibility(View.VISIBLE);
					// Placeholder shown until the setURLImageView call below replaces it.
					holder.iv.setImageResource(R.drawable.icon_pic);
				}
				ImageView playView = (ImageView) convertView.findViewById(R.id.iv_play);
				String videoUrl = news.videoUrl;
				if (videoUrl == null || videoUrl.length() == 0) {
					playView.setVisibility(View.GONE);
				} else {
					playView.setVisibility(View.VISIBLE);
				}
				ImageUtils.setURLImageView(imageUrl, FileUtils.getPicDir(), holder.iv, true);
				holder.tvTitle.setText(news.title);
				holder.tvTime.setText(mContext.getResources().getString(R.string.news_time, news.timeStr));
				// Title and time are marked selected when the item's id is in Global.listRead.
				boolean read = Global.listRead.contains(news.id);
				holder.tvTitle.setSelected(read);
				holder.tvTime.setSelected(read);
			}
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}
	};
	
	class Holder {
		View container;
		ImageView iv;
		ImageView ivPlay;
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
		View container2;
		ImageView ivLarge;
		TextView tvTitle2;
	}
	
	/**
	 * If an IOException occurs, retString stays null and a network error is shown. When the result
	 * arrives, both completion calls run whichever indicator was active, and the mMainView check
	 * skips all UI work once the view is gone.
	 */
	private void post(final String url, final Bundle params) {
		BaseApp.sInst.post(new BaseTask() {
			String retString;
			@Override
			public void onPostExecute() {
				if (mMainView != null) {
					mListView.onRefreshComplete();
					mListView.onLoadMoreComplete();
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
						// Reached after a parse or after a JSON failure, but not on a null reply.
						// handleResult has already read the flag by then.
						mIsRefresh = false;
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
	
	/**
	 * A code of 0 means success. A missing code becomes -1 and takes the error branch, which shows
	 * msg, or an empty string if there is none. A missing "list" throws, and the caller reports
	 * that as tip_error.
	 */
	private void handleResult(JSONObject json) throws JSONException {
		int code = json.optInt("code", -1);
		if (code == 0) {
			if (mIsRefresh) {
				mList.clear();
			}
			JSONArray array = json.getJSONArray("list");
			int count = array.length();
			for (int i = 0; i < count; ++i) {
				News news = new News();
				news.parse(array.getJSONObject(i));
				mList.add(news);
			}
			mAdapter.notifyDataSetChanged();
			// A short page turns load-more off. An exactly full page keeps it on, so the next
			// load-more may come back with fewer items or none.
			if (count < COUNT) {
				mListView.setCanLoadMore(false);
			} else {
				mListView.setCanLoadMore(true);
			}
			// Reached only on success, for example when a refresh returns nothing.
			if (mList.size() == 0) {
				Utils.toast(R.string.tip_no_news);
			}
		} else {
			String msg = json.optString("msg", "");
			Utils.toast(msg);
		}
	}

}
