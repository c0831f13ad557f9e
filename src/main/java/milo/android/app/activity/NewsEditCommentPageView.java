/*
 * Comment editor page: send() rejects empty text, otherwise posts the user id, news id and message
 * in the background and keeps the message. On a zero code it toasts, pops itself with a
 * slide-down, and broadcasts onAddCommentOK with a Comment built from the current user and the
 * kept message, which the detail page counts. Any other code toasts the server's message and
 * leaves the page open.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.bshi.R;
import milo.android.app.model.Comment;
import milo.android.app.model.News;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsEditCommentPageView extends PageViewController {
	
	private PageViewContainer mContainer;
	private Context mContext;
	private News mNews;
	
	private EditText mEtDetail;
	/**
	 * Set in send() right after the request is queued, so handleResult can build the broadcast
	 * Comment from it.
	 */
	private String mMsg;
	
	public NewsEditCommentPageView(Context ctx,PageViewContainer container,News news){
		mContainer = container;
		mContext = ctx;
		mNews = news;

		mMainView = View.inflate(ctx,R.layout.news_edit_comment_pageview, null);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnClickListener);
		mMainView.findViewById(R.id.btn_ok).setOnClickListener(mOnClickListener);
		mEtDetail = (EditText)mMainView.findViewById(R.id.et_comment);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_back){
				back();
			}else if(v.getId() == R.id.btn_ok){
				send();
			}
		}
	};		
	
	@Override
	public boolean doBackPressed() {
		back();
		// Always reports the back press as handled, since back() pops unconditionally.
		return true;	
	}
	
	private void back(){
		// No enter animation for the page below; this page leaves by sliding down.
		mContainer.pop(R.anim.anim_none, R.anim.push_out_down);
	}
	
	private void send(){
		String msg = mEtDetail.getText().toString();
		// Empty text shows the hint toast and sends nothing.
		if(TextUtils.isEmpty(msg)){
			Utils.toast(R.string.hint_comment_detail);
		}else {
			Bundle b = new Bundle();
			b.putString("user_id", User.getInstance().id);
			b.putString("news_id", mNews.id);
			b.putString("msg", msg);
			post(Constant.URL_SEND_COMMENT, b);
			mMsg = msg;
		}
	}
	
	private void post(final String url, final Bundle params) {
		((BaseActivity) mContext).showLoading();
		BaseApp.sInst.post(new BaseTask() {
			String retString;
			@Override
			public void onPostExecute() {
				// The loading indicator is dismissed only when mMainView is not null; retString
				// stays null if postHttpString throws IOException.
				if (mMainView != null) {
					((BaseActivity) mContext).dismissLoading();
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
		// A missing code defaults to -1, treated as failure.
		int code = json.optInt("code", -1);
		if (code == 0) {// ok
			Utils.toast(R.string.toast_comment_success);
			// The page is popped before the event is sent, so listeners get the broadcast after
			// this page has left.
			back();
			//notify news comment success
			Comment comment = new Comment();
			User user = User.getInstance();
			comment.userId = user.id;
			comment.userName = user.nickName;
			comment.imageUrl = user.avatar;
			comment.message = mMsg;
			// The time is a fixed "just now" string, not a server timestamp.
			comment.timeStr = mContext.getString(R.string.just_now);
			EventHandler.notifyEvent(EventHandler.Event.onAddCommentOK, comment);
		} else {
			String msg = json.optString("msg", "");
			Utils.toast(msg);
		}
	}
}
