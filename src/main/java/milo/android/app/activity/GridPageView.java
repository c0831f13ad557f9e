/*
 * Shows a three-column-sized grid of shortcut icons with titles. Tapping a shortcut opens its web
 * address through an ACTION_VIEW intent. The icon, title and URL arrays are read by the same
 * position. The adapter supplies the cells and the click listener resolves the link. Entries with
 * an empty URL are shown but do nothing when tapped.
 */
package milo.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;

public class GridPageView extends PageViewController {

	/**
	 * iconIds, titles and urls are parallel arrays of 11 entries each, matched by index. getCount
	 * uses only iconIds.length, so adding or removing a shortcut needs the same change in all
	 * three arrays, or lookups past the end of the shorter array will throw.
	 */
	private final int[] iconIds = new int[] { R.drawable.btn_notice, R.drawable.btn_jz, R.drawable.btn_pic, R.drawable.btn_ren, R.drawable.btn_jshi, R.drawable.btn_paper,
			R.drawable.btn_wb, R.drawable.btn_wx, R.drawable.btn_history, R.drawable.btn_zxs, R.drawable.btn_cz };

	private final String[] titles = new String[] { "师大快讯", "讲座信息", "京师图库", "京师学人", "京师视界", "手机报", "官方微博", "官方微信", "校历查询", "教室查询", "成绩查询" };

	/**
	 * Positions 2 and 5 hold empty strings, which the click listener treats as having no link.
	 */
	private final String[] urls = new String[] { "http://www.bnu.edu.cn/bsdkx/index.html", "http://www.bnu.edu.cn/xzdt/index.html", "",
			"http://read.douban.com/people/49884010/?icn=from_author_block", "http://news.bnu.edu.cn/spkj/", "", "http://weibo.com/lovebnu",
			"http://weixin.sogou.com/gzh?openid=oIWsFtwcqc8F1tKXjaSc5lyW4rVo", "http://jwc.bnu.edu.cn/xl/2014_20152xndyxqjxgzap/index.htm",
			"http://172.22.80.41:8080/bnujw/public/dykb.kxjsi.html", "http://172.22.80.41:8080/bnujw/cas/login.action" };

	private GridView gridView;
	private Context mContext;

	private PageViewContainer mContainerRoot;
	private PageViewContainer mContainer;

	public GridPageView(Context ctx, PageViewContainer containerRoot, PageViewContainer container, int sid) {
		mContainerRoot = containerRoot;
		mContainer = container;
		mContext = ctx;
		mMainView = View.inflate(ctx, R.layout.grid_pageview, null);
		gridView = (GridView) mMainView.findViewById(R.id.gridview);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(mOnItemClickListener);
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("press " + position);
			// entries without a URL open nothing
			if (!urls[position].equals("")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The modulo has no effect for in-range positions. For example, position 4 gives 4
				// % 11 = 4, the same index already checked above.
				Uri content_url = Uri.parse(urls[position % urls.length]);
				intent.setData(content_url);
				// The URL is handed to whatever installed app handles ACTION_VIEW for it.
				mContext.startActivity(intent);
			}
		}
	};

	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return iconIds.length;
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
		public View getView(int position, View contentView, ViewGroup parent) {
			if (contentView == null) {
				// A recycled cell is reused as it is, and only its size, icon and title are reset
				// below.
				contentView = View.inflate(mContext, R.layout.grid_pageview_item, null);
			}
			// Each cell is made square at a third of the grid's current width. For example, a 720
			// px wide grid gives 240 x 240 cells. The size is recomputed on every bind.
			int wh = gridView.getWidth() / 3;
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(wh, wh);
			contentView.setLayoutParams(param);
			ImageView imageView = (ImageView) contentView.findViewById(R.id.imageview);
			imageView.setImageResource(iconIds[position]);
			TextView textView = (TextView) contentView.findViewById(R.id.textview);
			textView.setText(titles[position]);
			return contentView;
		}
	};

}
