/*
 * Drives the account screens end to end against the local test server: logging in and out,
 * registering, editing the profile and avatar, and writing a news comment. Each test starts a
 * fresh server and a freshly reset device, then launches the app. It works through page taps and
 * typed text. It then checks toasts, the User singleton, stored Config values and the page on top,
 * and, through serverLogin or a direct comment query, what the server kept.
 */
package milo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import milo.android.app.activity.HomePageView;
import milo.android.app.activity.LoginPageView;
import milo.android.app.activity.NewsEditCommentPageView;
import milo.android.app.activity.UserInfoPageView;
import milo.android.app.base.Constant;
import milo.android.app.bshi.R;
import milo.android.app.model.User;
import milo.android.app.utils.AvatarManager;
import milo.android.app.utils.Config;
import milo.android.app.utils.Config.KeyType;
import milo.android.app.utils.HttpUtils;
import milo.android.app.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * The account that loginDemo signs in with, using the password 123456.
	 */
	private static final String DEMO = "demo@example.com";

	/**
	 * Runs once after all tests, while setUp starts the server again before each one.
	 */
	@AfterClass
	public static void stopServer() {
		Server.stop();
	}

	private Activity activity;

	/** A fresh server for each test, as the tests change its users and comments. */
	@Before
	public void setUp() throws Exception {
		Server.start();
		Device.prepare();
		activity = Device.launch(null);
	}

	/**
	 * Looked up afresh on every call, because a tap may push or pop a page.
	 */
	private View page() {
		return Device.page(activity).getView();
	}

	private void type(int id, String text) {
		((EditText) page().findViewById(id)).setText(text);
	}

	private void tap(int id) {
		Device.tap(page().findViewById(id));
	}

	/**
	 * Fills the login page and taps login without waiting; callers wait for the result they
	 * expect.
	 */
	private void login(String email, String password) {
		tap(R.id.btn_user);
		assertTrue(Device.page(activity) instanceof LoginPageView);
		type(R.id.et_username, email);
		type(R.id.et_password, password);
		tap(R.id.btn_login);
	}

	private void loginDemo() {
		login(DEMO, "123456");
		// Login completes through background work, so the looper runs until the user is logged in;
		// the extra idle lets the login page close.
		Device.waitFor(() -> User.getInstance().isLogined());
		Device.idle(800);
	}

	/**
	 * Sends the password as its MD5 and calls the server directly, outside the app; the JSON
	 * answer carries the stored user fields and a code.
	 */
	private static JSONObject serverLogin(String email, String password) throws Exception {
		Bundle b = new Bundle();
		b.putString("email", email);
		b.putString("password", Utils.md5(password));
		return new JSONObject(HttpUtils.postHttpString(Constant.URL_LOGIN, b));
	}

	@Test
	public void loginSendsTheMd5SavesTheUserAndClosesThenTheUserButtonOpensUserInfo() throws Exception {
		loginDemo();
		assertEquals("登录成功", Device.toast());
		assertEquals("演示用户", User.getInstance().nickName);
		assertEquals(DEMO, Config.get().getString(KeyType.username));
		// After this login the name is stored but the password is stored as empty text.
		assertEquals("", Config.get().getString(KeyType.password));
		assertTrue(Device.page(activity) instanceof HomePageView);

		tap(R.id.btn_user);
		assertTrue(Device.page(activity) instanceof UserInfoPageView);
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersRefusal() throws Exception {
		// Each empty field is refused with a toast before any request is made, so the User email
		// stays empty.
		login("", "123456");
		assertEquals("请输入用户名", Device.toast());
		type(R.id.et_username, DEMO);
		type(R.id.et_password, "");
		tap(R.id.btn_login);
		assertEquals("请输入密码", Device.toast());
		assertEquals("", User.getInstance().email);

		// A wrong password reaches the server, so the refusal arrives later and has to be waited
		// for.
		type(R.id.et_password, "wrong");
		tap(R.id.btn_login);
		Device.waitFor(() -> "用户名或密码错误".equals(Device.toast()));
		assertFalse(User.getInstance().isLogined());
		assertTrue(Device.page(activity) instanceof LoginPageView);
	}

	@Test
	public void rememberPasswordFillsItAndAutoLoginLogsInWhenTheLoginPageOpens() throws Exception {
		// A saved name and password plus the remember flag make the login page fill its fields
		// when it opens.
		Config.get().setString(KeyType.username, DEMO);
		Config.get().setString(KeyType.password, "123456");
		Config.get().setBool(KeyType.isRememberPass, true);
		tap(R.id.btn_user);
		assertEquals("123456", ((EditText) page().findViewById(R.id.et_password)).getText().toString());
		// Tapping the second checkbox selects the first one and turns auto-login on in Config.
		tap(R.id.checkbox_2);
		assertTrue(page().findViewById(R.id.checkbox).isSelected());
		assertTrue(Config.get().getBool(KeyType.isAutoLogin, false));
		// Leaving and reopening the login page with auto-login on logs in without a tap.
		tap(R.id.btn_back);

		tap(R.id.btn_user);
		Device.waitFor(() -> User.getInstance().isLogined());
	}

	@Test
	public void registerChecksEachFieldAndLogsTheNewUserIn() throws Exception {
		tap(R.id.btn_user);
		tap(R.id.btn_switch);
		// The form is checked field by field in order; once the two passwords match, an empty
		// et_name brings back the same toast as an empty user name.
		tap(R.id.btn_register);
		assertEquals("请输入用户名", Device.toast());
		type(R.id.et_username, "new@example.com");
		tap(R.id.btn_register);
		assertEquals("请输入密码", Device.toast());
		type(R.id.et_password, "abc");
		type(R.id.et_password_confirm, "abd");
		tap(R.id.btn_register);
		assertEquals("两次输入的密码不一致", Device.toast());
		type(R.id.et_password_confirm, "abc");
		tap(R.id.btn_register);
		assertEquals("请输入用户名", Device.toast());

		type(R.id.et_name, "新同学");
		// The third type button is stored as user type 2, as the assertion after registering
		// shows.
		tap(R.id.btn_check_3);
		assertTrue(page().findViewById(R.id.btn_check_3).isSelected());
		tap(R.id.btn_register);
		Device.waitFor(() -> User.getInstance().isLogined());
		Device.idle(800);
		assertEquals(2, User.getInstance().type);
		assertEquals("新同学", User.getInstance().nickName);
		assertEquals("", Config.get().getString(KeyType.password));
		assertTrue(Device.page(activity) instanceof HomePageView);
		// Code 0 from a direct login shows the server stored the new account with this password.
		assertEquals(0, serverLogin("new@example.com", "abc").getInt("code"));
	}

	@Test
	public void registerShowsTheServersRefusalOfATakenEmail() throws Exception {
		tap(R.id.btn_user);
		tap(R.id.btn_switch);
		type(R.id.et_username, DEMO);
		type(R.id.et_password, "x");
		type(R.id.et_password_confirm, "x");
		type(R.id.et_name, "重复");
		tap(R.id.btn_register);
		// The email is already taken, so the refusal comes from the server, not from the form.
		Device.waitFor(() -> "该邮箱已被注册".equals(Device.toast()));
		assertFalse(User.getInstance().isLogined());
	}

	@Test
	public void userInfoDownloadsTheServersAvatarAndSavesItUnderTheNameItLooksUp() throws Exception {
		loginDemo();
		tap(R.id.btn_user);
		assertEquals(DEMO, ((TextView) page().findViewById(R.id.tv_username)).getText().toString());
		ImageView avatar = (ImageView) page().findViewById(R.id.iv_avatar);
		// Waits for the downloaded avatar, 64 pixels wide, to replace what was shown; the file
		// then lies under the path AvatarManager gives for the user's avatar name.
		Device.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
		assertTrue(new File(AvatarManager.getAvatarPath(User.getInstance().avatar)).length() > 0);
	}

	@Test
	public void userInfoSavesTheFieldsAndUploadsAPickedAvatarThenLogsOut() throws Exception {
		loginDemo();
		tap(R.id.btn_user);

		ImageView avatar = (ImageView) page().findViewById(R.id.iv_avatar);
		Drawable before = avatar.getDrawable();
		// The avatar tap starts a pick for content; the result is fed back as if a picture had
		// been chosen, which must change the drawable at once.
		tap(R.id.iv_avatar);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertNotSame(before, avatar.getDrawable());

		type(R.id.et_name, "改名");
		type(R.id.et_added, "13800000000");
		type(R.id.et_added2, "2024001");
		((RadioGroup) page().findViewById(R.id.rg_sex)).check(R.id.rb_female);
		tap(R.id.btn_check_1);
		tap(R.id.btn_ok);
		Device.waitFor(() -> "修改成功".equals(Device.toast()));
		User user = User.getInstance();
		assertEquals("改名", user.nickName);
		assertEquals(1, user.gender);
		assertEquals(1, user.type);
		// A fresh login on the server shows which fields were saved there; an avatar path starting
		// with avatar/ shows the upload arrived.
		JSONObject stored = serverLogin(DEMO, "123456");
		assertEquals("改名", stored.getString("name"));
		assertEquals("13800000000", stored.getString("phone"));
		assertEquals("2024001", stored.getString("sid"));
		assertEquals(1, stored.getInt("gender"));
		assertTrue(stored.getString("avatar_url").startsWith("avatar/"));

		// Lets the profile page's closing transition end before the next tap.
		Device.idle(800);
		tap(R.id.btn_user);
		tap(R.id.btn_logout);
		assertFalse(User.getInstance().isLogined());
		// Logging out also turns auto-login off.
		assertFalse(Config.get().getBool(KeyType.isAutoLogin, true));
		assertTrue(Device.page(activity) instanceof HomePageView);
	}

	@Test
	public void userInfoHidesTheStudentIdForTheThirdType() throws Exception {
		loginDemo();
		tap(R.id.btn_user);
		// Type 3 hides the student-id row, and type 2 shows it again.
		tap(R.id.btn_check_3);
		assertEquals(View.GONE, page().findViewById(R.id.container_add2).getVisibility());
		tap(R.id.btn_check_2);
		assertEquals(View.VISIBLE, page().findViewById(R.id.container_add2).getVisibility());
	}

	/**
	 * Opens the news tab, then the given item's detail, then its comment list; the list position
	 * item + 1 skips one leading row. It waits until the detail shows its comment count before
	 * tapping btn_more.
	 */
	private ListView openComments(int item) {
		Device.tap(activity.findViewById(R.id.menu_1));
		ListView news = (ListView) activity.findViewById(R.id.listview);
		Device.waitFor(() -> news.getAdapter().getCount() > 3);
		news.performItemClick(null, item + 1, item + 1);
		Device.idle(1000);
		Device.waitFor(() -> ((TextView) page().findViewById(R.id.tv_count)).getText().length() > 0);
		tap(R.id.btn_more);
		return (ListView) page().findViewById(R.id.listview);
	}

	@Test
	public void addingACommentLoggedOutOpensTheLoginPage() throws Exception {
		openComments(1);
		// When logged out, the add button leads to the login page instead of the editor.
		tap(R.id.btn_add_comment);
		assertTrue(Device.page(activity) instanceof LoginPageView);
	}

	@Test
	public void aWrittenCommentComesFirstAndRaisesTheDetailsCount() throws Exception {
		loginDemo();
		ListView comments = openComments(0);
		// Waits until more than ten comments are listed before writing one.
		Device.waitFor(() -> comments.getAdapter().getCount() > 10);
		tap(R.id.btn_add_comment);
		assertTrue(Device.page(activity) instanceof NewsEditCommentPageView);
		// An empty comment is refused before any request is made.
		tap(R.id.btn_ok);
		assertEquals("请输入评论内容", Device.toast());

		type(R.id.et_comment, "我也去看看");
		tap(R.id.btn_ok);
		Device.waitFor(() -> "评论成功".equals(Device.toast()));
		Device.idle(800);
		// The new comment appears at adapter position 1, right under the first row.
		assertEquals("我也去看看", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.tv_content)).getText().toString());
		Device.tap(page().findViewById(R.id.btn_back));
		// Back on the detail page, the count has gone from 12 to 13.
		assertEquals("13", ((TextView) page().findViewById(R.id.tv_count)).getText().toString());

		Bundle b = new Bundle();
		// A direct query with timestamp -1 for n101; its first entry must be the new comment,
		// under the demo user's name.
		b.putString("timestamp", "-1");
		b.putString("news_id", "n101");
		b.putString("k", "1");
		JSONObject newest = new JSONObject(HttpUtils.postHttpString(Constant.URL_NEWS_COMMENT, b)).getJSONArray("comment_list").getJSONObject(0);
		assertEquals("我也去看看", newest.getString("comment_msg"));
		assertEquals("演示用户", newest.getString("name"));
	}
}
