/*
 * Shows a login form whose checkbox states, username and optional password are restored from
 * Config, and submits the credentials to the login URL. The constructor inflates the layout and
 * restores that state, and onAttach shows the default avatar and calls login() when auto-login is
 * stored as on. login() checks both fields and passes a Bundle to post(), which runs the HTTP call
 * in a BaseTask and parses the reply afterwards through handleResult(). When the reply's code is
 * 0, the username and (if remember is ticked) the password are saved, User is filled from the JSON
 * and the page is popped.
 */
package milo.android.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.bshi.R;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.AvatarManager;
import milo.android.app.utils.Config;
import milo.android.app.utils.Config.KeyType;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.Utils;
import milo.android.app.widget.AutoRecycleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPageView extends PageViewController {

	private PageViewContainer mContainer;
	private EditText mEtUser;
	private EditText mEtPass;
	private TextView mBtnSwitch;
	private TextView mBtnLogin;
	private AutoRecycleImageView mIvAvatar;
	private TextView mCheckRemember;
	private TextView mCheckAutoLogin;
	private Context mContext;

	public LoginPageView(Context ctx, PageViewContainer container) {
		mContainer = container;
		mContext = ctx;
		mMainView = View.inflate(ctx, R.layout.login_pageview, null);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnclickListener);
		mIvAvatar = (AutoRecycleImageView) mMainView.findViewById(R.id.iv_avatar);
		boolean autoLogin = Config.get().getBool(KeyType.isAutoLogin, false);// 自动登陆
		boolean remember = Config.get().getBool(KeyType.isRememberPass, false);
		mCheckRemember = (TextView) mMainView.findViewById(R.id.checkbox);
		mCheckRemember.setOnClickListener(mOnclickListener);
		// Remember is shown ticked whenever auto-login is on, for example isAutoLogin true with
		// isRememberPass false still selects it.
		mCheckRemember.setSelected(remember || autoLogin);

		mCheckAutoLogin = (TextView) mMainView.findViewById(R.id.checkbox_2);
		mCheckAutoLogin.setOnClickListener(mOnclickListener);
		mCheckAutoLogin.setSelected(autoLogin);

		mBtnSwitch = (TextView) mMainView.findViewById(R.id.btn_switch);
		mBtnSwitch.setOnClickListener(mOnclickListener);
		mBtnSwitch.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		mBtnLogin = (TextView) mMainView.findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(mOnclickListener);

		mEtUser = (EditText) mMainView.findViewById(R.id.et_username);
		mEtUser.setText(Config.get().getString(KeyType.username));
		mEtPass = (EditText) mMainView.findViewById(R.id.et_password);
		// Only the isRememberPass flag decides whether the stored password is put back into the
		// field.
		if (remember) {
			mEtPass.setText(Config.get().getString(KeyType.password));
		}
	}

	@Override
	public void onAttach() {
		super.onAttach();
		// 加载头像
		Bitmap bmp = AvatarManager.getAvatarDefault();
		if (bmp != null) {
			mIvAvatar.setImageBitmap(bmp);
		}
		// Auto-login runs on each attach with whatever the constructor filled in; an empty
		// password just ends in the password toast.
		if (Config.get().getBool(KeyType.isAutoLogin, false)) {
			login();
		}
	}

	OnClickListener mOnclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				back();
			} else if (id == R.id.btn_switch) {
				RegisterPageView pageView = new RegisterPageView(mContext, mContainer);
				mContainer.replace(pageView, R.anim.push_in_right, R.anim.push_out_left);
			} else if (id == R.id.btn_login) {
				login();
			} else if (id == R.id.checkbox) {
				// The new state is the opposite of the clicked view's previous state; unticking
				// remember also clears auto-login in both the view and Config, so auto-login is
				// never on while remember is off.
				mCheckRemember.setSelected(!v.isSelected());
				boolean remember = mCheckRemember.isSelected();
				Config.get().setBool(KeyType.isRememberPass, remember);
				if (!remember) {
					mCheckAutoLogin.setSelected(false);
					Config.get().setBool(KeyType.isAutoLogin, false);
				}
			} else if (id == R.id.checkbox_2) {
				// Ticking auto-login forces remember on, while unticking it leaves remember as it
				// was.
				mCheckAutoLogin.setSelected(!v.isSelected());
				boolean autoLogin = mCheckAutoLogin.isSelected();
				Config.get().setBool(KeyType.isAutoLogin, autoLogin);
				if (autoLogin) {
					mCheckRemember.setSelected(true);
					Config.get().setBool(KeyType.isRememberPass, true);
				}
			}
		}
	};

	private void back() {
		mContainer.pop(R.anim.anim_none, R.anim.push_out_down);
	}

	private void login() {
		// The username is checked first, so an empty form produces one toast and no request.
		String username = mEtUser.getText().toString();
		if (TextUtils.isEmpty(username)) {
			Utils.toast(R.string.tip_error_username);
		} else {
			String pass = mEtPass.getText().toString();
			if (TextUtils.isEmpty(pass)) {
				Utils.toast(R.string.tip_error_password);
			} else {
				// The email is stored on User before the request is sent, so it is set even when
				// the login fails.
				User.getInstance().email = username;
				Bundle b = new Bundle();
				b.putString("email", username);
				// The server receives the MD5 digest of the typed password, not the typed text.
				b.putString("password", Utils.md5(pass));// 密码以 MD5 摘要提交
				post(Constant.URL_LOGIN, b);
			}
		}
	}

	private void post(String url, final Bundle params) {
		((BaseActivity) mContext).showLoading();
		BaseApp.sInst.post(new BaseTask() {

			String retString;

			@Override
			public void onPostExecute() {
				if (mMainView == null)
					return;
				((BaseActivity) mContext).dismissLoading();
				if (retString == null) {
					Utils.toast(R.string.error_net_error);
				} else {
					try {
						JSONObject json = new JSONObject(retString);
						handleResult(json);
					} catch (JSONException e) {
						e.printStackTrace();

						Utils.toast(R.string.tip_login_error);
					}
				}
			}

			@Override
			public void doInBackground() {
				try {
					// This runs off the UI thread; an IOException leaves retString null, which
					// onPostExecute reports as a network error.
					retString = HttpUtils.postHttpString(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void handleResult(final JSONObject json) {
		// The message is toasted whatever the code is, and a missing "msg" field gives an empty
		// string.
		String msg = json.optString("msg", "");
		Utils.toast(msg);
		// A missing "code" becomes -1 and counts as failure, so the page stays open.
		int code = json.optInt("code", -1);
		if (code == 0) {
			// success
			// 记录配置文件
			Config.get().setString(KeyType.username, mEtUser.getText().toString());
			// The typed password is saved only when remember is ticked, otherwise an empty string
			// is saved, which is what the constructor reads back next time.
			Config.get().setString(KeyType.password, mCheckRemember.isSelected() ? mEtPass.getText().toString() : "");

			User.getInstance().parse(json);

			// The page closes only on a successful login.
			back();
		}
	}

}
