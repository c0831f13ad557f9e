/*
 * Registration form page. One click listener sends back, register and the three user-type toggles
 * to their handlers, and setCheck keeps mType in step with a single selected toggle. register
 * validates the fields and posts email, hashed password, name and type on a background task.
 * handleResult shows the server message and, on success, stores the user and closes the page.
 */
package milo.android.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPageView extends PageViewController {
	
	private Context mContext;
	private PageViewContainer mContainer;
	/**
	 * The user type sent as user_type. Only setCheck changes it.
	 */
	private int mType = -1;
	private View mViewGroupAdd;
	private TextView mCheckTeacher;
	private TextView mCheckStudent;
	private TextView mCheckGraduate;
	
	private EditText mEtUser;
	private EditText mEtPass;
	private EditText mEtPass2;
	private EditText mEtName;
	private EditText mEtPhone;
	private EditText mEtSid;
	
	public RegisterPageView(Context ctx, PageViewContainer container) {
		mContainer = container;
		mContext = ctx;
		mMainView = View.inflate(ctx, R.layout.register_pageview, null);
		mViewGroupAdd = mMainView.findViewById(R.id.container_add2);
		mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnclickListener);
		mMainView.findViewById(R.id.btn_register).setOnClickListener(mOnclickListener);
		mEtUser = (EditText) mMainView.findViewById(R.id.et_username);
		mEtPass = (EditText) mMainView.findViewById(R.id.et_password);
		mEtPass2 = (EditText) mMainView.findViewById(R.id.et_password_confirm);
		mEtName = (EditText) mMainView.findViewById(R.id.et_name);
		mEtPhone = (EditText) mMainView.findViewById(R.id.et_added);
		mEtSid = (EditText) mMainView.findViewById(R.id.et_added2);
		
		mCheckTeacher = (TextView) mMainView.findViewById(R.id.btn_check_1);
		mCheckTeacher.setOnClickListener(mOnclickListener);
		mCheckStudent = (TextView) mMainView.findViewById(R.id.btn_check_2);
		mCheckStudent.setOnClickListener(mOnclickListener);
		mCheckGraduate = (TextView) mMainView.findViewById(R.id.btn_check_3);
		mCheckGraduate.setOnClickListener(mOnclickListener);
		
		setCheck(Constant.TYPE_TEACHER);
	}
	
	/**
	 * Returns true, so a back press always swaps this page for the login page instead of the
	 * default handling.
	 */
	@Override
	public boolean doBackPressed() {
		back();
		return true;
	}
	
	/**
	 * Uses replace, not pop, so a new LoginPageView slides in from the left.
	 */
	private void back() {
		LoginPageView pageView = new LoginPageView(mContext, mContainer);
		mContainer.replace(pageView, R.anim.push_in_left, R.anim.push_out_right);
	}
	
	View.OnClickListener mOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				back();
			} else if (id == R.id.btn_register) {
				register();
			} else if (id == R.id.btn_check_1) {
				setCheck(Constant.TYPE_TEACHER);
			} else if (id == R.id.btn_check_2) {
				setCheck(Constant.TYPE_STUDENT);
			} else if (id == R.id.btn_check_3) {
				setCheck(Constant.TYPE_GRADUATE);
			}
		}
	};
	
	/**
	 * Does nothing when the type is already set. The three known types each select exactly one
	 * toggle; any other value changes mType but leaves the toggles as they were.
	 */
	private void setCheck(int type) {
		if (mType != type) {
			mType = type;
			switch (type) {
			case Constant.TYPE_STUDENT:
				mCheckTeacher.setSelected(false);
				mCheckStudent.setSelected(true);
				mCheckGraduate.setSelected(false);
				break;
			case Constant.TYPE_TEACHER:
				mCheckTeacher.setSelected(true);
				mCheckStudent.setSelected(false);
				mCheckGraduate.setSelected(false);
				break;
			case Constant.TYPE_GRADUATE:
				mCheckTeacher.setSelected(false);
				mCheckStudent.setSelected(false);
				mCheckGraduate.setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * Stops at the first failed check and shows a toast. The checks run in order: email, both
	 * password fields, the passwords matching, then name.
	 */
	private void register() {
		String email = mEtUser.getText().toString();
		if (TextUtils.isEmpty(email)) {
			Utils.toast(R.string.tip_error_username);
			return;
		}
		String pass = mEtPass.getText().toString();
		String pass2 = mEtPass2.getText().toString();
		if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(pass2)) {
			Utils.toast(R.string.tip_error_password);
			return;
		}
		if (!pass.equals(pass2)) {
			Utils.toast(R.string.tip_error_password2);
			return;
		}
		String name = mEtName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Utils.toast(R.string.tip_error_username);
			return;
		}
		Bundle b = new Bundle();
		b.putString("email", email);
		// Only the Utils.md5 hash is sent. handleResult reads the plain text again from the field
		// if it is to be remembered.
		b.putString("password", Utils.md5(pass));
		b.putString("name", name);
		b.putInt("user_type", mType);
		post(Constant.URL_REG, b);
	}

	private void post(final String url, final Bundle params) {
		((BaseActivity)mContext).showLoading();
		BaseApp.sInst.post(new BaseTask() {
			String retString;
			@Override
			public void onPostExecute() {
				if (mMainView != null) {
					((BaseActivity)mContext).dismissLoading();
					// A null reply means the request threw an IOException in doInBackground.
					if (retString == null) {
						Utils.toast(R.string.error_net_error);
					} else {
						try {
							JSONObject json = new JSONObject(retString);
							handleResult(json);
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.toast(R.string.tip_reg_error);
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
	
	/**
	 * msg is shown for both failure and success. On code 0 it parses the user from the same JSON,
	 * saves the email as username, and saves the password only if isRememberPass is set, otherwise
	 * an empty string. It then pops the page with a slide-down.
	 */
	private void handleResult(JSONObject json) {
		String msg = json.optString("msg", "");
		Utils.toast(msg);
		int code = json.optInt("code", -1);
		if (code == 0) {
			AvatarManager.clearAvatarExcept("");
			User user = User.getInstance();
			user.parse(json);
			Config.get().setString(Config.KeyType.username, user.email);
			Config.get().setString(Config.KeyType.password,
					Config.get().getBool(Config.KeyType.isRememberPass, false) ? mEtPass.getText().toString() : "");
			mContainer.pop(R.anim.anim_none, R.anim.push_out_down);
		}
	}
	
}
