/*
 * Page controller for editing the logged-in user's profile: it fills the form from the User
 * singleton, lets the user pick role, sex and a new avatar, and posts changes on a background
 * task. While attached it listens for download events; setAvatar shows a cached avatar or queues a
 * download that onDownloadOK later displays. Avatar picking goes through the hosting activity,
 * which must forward onActivityResult here. The picked bitmap is uploaded with the form, and on a
 * success code the form values and avatar are copied into User before the page pops.
 */
package milo.android.app.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import milo.android.app.base.BaseApp;
import milo.android.app.base.BaseTask;
import milo.android.app.base.Constant;
import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;
import milo.android.app.model.DownloadInfo;
import milo.android.app.model.User;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;
import milo.android.app.utils.AvatarManager;
import milo.android.app.utils.Config;
import milo.android.app.utils.FileUtils;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.ImageUtils;
import milo.android.app.utils.Utils;
import milo.android.app.widget.AutoRecycleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoPageView extends PageViewController {
    private Context mContext;
    private TextView mCheckTeacher;
    private TextView mCheckStudent;
    private TextView mCheckGraduate;
    private PageViewContainer mContainer;
    private RadioGroup mRbSex;
    private EditText mEtName;
    private EditText mEtPhone;
    private EditText mEtSid;
    private View mViewGroupAdd;
    private AutoRecycleImageView mIvAvatar;
    /**
     * Starts at -1 so the constructor's setCheck(user.type) passes the change check and applies
     * the selection, unless user.type is itself -1.
     */
    private int mType = -1;
    /**
     * Avatar picked in onActivityResult; null until then. When set and not recycled, post uploads
     * it and handleResult saves it locally.
     */
    private Bitmap mBitmap;

    public UserInfoPageView(Context ctx, PageViewContainer container) {
        mContainer = container;
        mContext = ctx;
        mMainView = View.inflate(ctx, R.layout.userinfo_pageview, null);
        mViewGroupAdd = mMainView.findViewById(R.id.container_add2);
        mMainView.findViewById(R.id.btn_back).setOnClickListener(mOnclickListener);
        mMainView.findViewById(R.id.btn_ok).setOnClickListener(mOnclickListener);
        mMainView.findViewById(R.id.btn_logout).setOnClickListener(mOnclickListener);

        User user = User.getInstance();

        TextView tvUsername = (TextView) mMainView.findViewById(R.id.tv_username);
        tvUsername.setText(user.email);
        mIvAvatar = (AutoRecycleImageView) mMainView.findViewById(R.id.iv_avatar);
        mIvAvatar.setOnClickListener(mOnclickListener);

        mRbSex = (RadioGroup) mMainView.findViewById(R.id.rg_sex);
        // Gender 0 maps to the male button and any other value to female; updateInfo and
        // handleResult use the same mapping in reverse (male gives 0, otherwise 1).
        if (user.gender == 0) {
            mRbSex.check(R.id.rb_male);
        } else {
            mRbSex.check(R.id.rb_female);
        }

        mEtName = (EditText) mMainView.findViewById(R.id.et_name);
        mEtName.setText(user.nickName);
        mEtPhone = (EditText) mMainView.findViewById(R.id.et_added);
        mEtPhone.setText(user.phoneNumber);
        mEtSid = (EditText) mMainView.findViewById(R.id.et_added2);
        mEtSid.setText(user.sid);
        mCheckTeacher = (TextView) mMainView.findViewById(R.id.btn_check_1);
        mCheckTeacher.setOnClickListener(mOnclickListener);
        mCheckStudent = (TextView) mMainView.findViewById(R.id.btn_check_2);
        mCheckStudent.setOnClickListener(mOnclickListener);
        mCheckGraduate = (TextView) mMainView.findViewById(R.id.btn_check_3);
        mCheckGraduate.setOnClickListener(mOnclickListener);
        // Must run after the three check views and mViewGroupAdd are looked up, since setCheck
        // touches all of them.
        setCheck(user.type);

    }

    @Override
    public void onAttach() {
        super.onAttach();
        // Registration here is paired with removal in onDetach, so download events reach this page
        // only while it is attached; setAvatar runs after registering so a download it queues is
        // observed.
        EventHandler.addEventHandler(getEvents(), mEventHandler);
        setAvatar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventHandler.removeEventHandler(getEvents(), mEventHandler);
    }

    @Override
    public boolean doBackPressed() {
        back();
        return true;
    }

    /**
     * The same event set is used for both adding and removing the handler.
     */
    private EventHandler.Event[] getEvents() {
        return new EventHandler.Event[] { EventHandler.Event.onDownloadOK, EventHandler.Event.onDownloadFailed };
    }

    private EventHandler mEventHandler = new EventHandler() {

        @Override
        public void onDownloadOK(DownloadInfo info, Object ret) {
            if (mMainView == null) {
                return;
            }
            // Reacts only to the download whose URL is built from the current avatar name the same
            // way setAvatar builds it; other downloads are ignored. After showing the bitmap it
            // keeps the file just written and clears other avatar files.
            if (info.url.equals("http://203.0.113.27:8080/" + User.getInstance().avatar)) {
                Bitmap bmp = AvatarManager.getAvatarByName(User.getInstance().avatar);
                if (bmp != null) {
                    mIvAvatar.setImageBitmap(bmp);
                    AvatarManager.clearAvatarExcept(info.filePath);
                }
            }
        }

        @Override
        public void onDownloadFailed(DownloadInfo info) {
            if (mMainView == null) {
                return;
            }
        }
    };

    View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                back();
            } else if (id == R.id.btn_ok) {
                updateInfo();
            } else if (id == R.id.btn_logout) {
                // Logout marks the user for re-login and turns off auto-login before logging out
                // and popping the page.
                User.getInstance().isReLogin = true;
                Config.get().setBool(Config.KeyType.isAutoLogin, false);
                User.getInstance().logout();
                back();
            } else if (id == R.id.iv_avatar) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) mContext).startActivityForResult(intent, 1);
            } else if (id == R.id.btn_check_1) {
                setCheck(Constant.TYPE_TEACHER);
            } else if (id == R.id.btn_check_2) {
                setCheck(Constant.TYPE_STUDENT);
            } else if (id == R.id.btn_check_3) {
                setCheck(Constant.TYPE_GRADUATE);
            }
        }
    };

    private void back() {
        // Pops with no enter animation and a push-out-down exit.
        mContainer.pop(R.anim.anim_none, R.anim.push_out_down);
    }

    /**
     * A null or empty avatar name does nothing. A cached bitmap is shown directly; otherwise the
     * default image is shown as a placeholder and a download to AvatarManager's path is queued,
     * which onDownloadOK picks up.
     */
    private void setAvatar() {
        String url = User.getInstance().avatar;
        if (!TextUtils.isEmpty(url)) {
            Bitmap bmp = AvatarManager.getAvatarByName(url);
            if (bmp != null) {
                mIvAvatar.setImageBitmap(bmp);
            } else {
                bmp = AvatarManager.getAvatarDefault();
                if (bmp != null) {
                    mIvAvatar.setImageBitmap(bmp);
                }
                DownloadInfo dInfo = new DownloadInfo();
                dInfo.url = "http://203.0.113.27:8080/" + url;
                dInfo.filePath = AvatarManager.getAvatarPath(url);
                BaseApp.sInst.doDownload(dInfo);
            }
        }
    }

    private void setCheck(int type) {
        // Tapping the already selected type does nothing. Teachers and students show
        // mViewGroupAdd, graduates hide it. An unknown type still updates mType but changes no
        // views.
        if (mType != type) {
            mType = type;
            switch (type) {
            case Constant.TYPE_STUDENT:
                mCheckTeacher.setSelected(false);
                mCheckStudent.setSelected(true);
                mCheckGraduate.setSelected(false);
                mViewGroupAdd.setVisibility(View.VISIBLE);
                break;
            case Constant.TYPE_TEACHER:
                mCheckTeacher.setSelected(true);
                mCheckStudent.setSelected(false);
                mCheckGraduate.setSelected(false);
                mViewGroupAdd.setVisibility(View.VISIBLE);
                break;
            case Constant.TYPE_GRADUATE:
                mCheckTeacher.setSelected(false);
                mCheckStudent.setSelected(false);
                mCheckGraduate.setSelected(true);
                mViewGroupAdd.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * A name is required. Phone and sid are sent only when non-empty, so an empty field is left
     * out rather than sent blank.
     */
    private void updateInfo() {
        String name = mEtName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Utils.toast(R.string.tip_error_username);
            return;
        }
        Bundle b = new Bundle();
        b.putString("user_id", User.getInstance().id);
        b.putString("name", name);
        String phone = mEtPhone.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            b.putString("phone", phone);
        }
        String sid = mEtSid.getText().toString();
        if (!TextUtils.isEmpty(sid)) {
            b.putString("sid", sid);
        }

        b.putInt("gender", mRbSex.getCheckedRadioButtonId() == R.id.rb_male ? 0 : 1);
        post(Constant.URL_UPDATE, b);
    }

    /**
     * Shows the loading indicator on the hosting BaseActivity, which the context must be. The
     * network call runs in doInBackground and the result is handled in onPostExecute. retString
     * stays null on any exception, which is reported as a network error.
     */
    private void post(final String url, final Bundle params) {
        ((BaseActivity) mContext).showLoading();
        BaseApp.sInst.post(new BaseTask() {
            String retString;

            @Override
            public void onPostExecute() {
                if (mMainView == null) {
                    return;
                }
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

            @Override
            public void doInBackground() {
                try {
                    // With a picked avatar the bitmap is written to a temp file and sent as the
                    // "avatar_image" part of a file post; otherwise a plain form post is made.
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        String path = ImageUtils.saveFile(mBitmap, FileUtils.getTempDir() + File.separator + "temp_avatar");
                        retString = HttpUtils.doPostWithFile(url, params, "avatar_image", new File(path));
                    } else {
                        retString = HttpUtils.postHttpString(url, params);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The msg toast is always shown; a missing msg throws JSONException, which the caller turns
     * into the generic error toast. optInt returns 0 when code is absent, so a reply without a
     * code counts as success. On success, empty name, phone or sid fields keep the user's old
     * values.
     */
    private void handleResult(JSONObject json) throws JSONException {
        String msg = json.getString("msg");
        Utils.toast(msg);
        int code = json.optInt("code");
        if (code == 0) {
            User user = User.getInstance();
            try {
                if(mBitmap != null && !mBitmap.isRecycled()) {
                    user.avatar = "temp.jpg";
                    AvatarManager.saveAvatar(mBitmap, user.avatar);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String name = mEtName.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                user.nickName = name;
            }
            user.gender = mRbSex.getCheckedRadioButtonId() == R.id.rb_male ? 0 : 1;
            user.type = mType;
            String phone = mEtPhone.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                user.phoneNumber = phone;
            }
            String sid = mEtSid.getText().toString();
            if (!TextUtils.isEmpty(sid)) {
                user.sid = sid;
            }
            back();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the avatar picker's request code 1 with RESULT_OK is handled; a cancelled pick
        // leaves mBitmap unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                ContentResolver resolver = mContext.getContentResolver();
                Uri uri = data.getData();
                mBitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                // Shrinks against a third of the screen width, e.g. 360 when Global.sWidth is
                // 1080, before showing and later uploading it.
                mBitmap = ImageUtils.shrinkBitmap(mBitmap, Global.sWidth/3);
                mIvAvatar.setImageBitmap(mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
