/*
 * Robolectric tests drive the account screens through their views against the stub server from
 * AppTestBase. They check the server's records, the saved user preferences, toasts and started
 * screens. Each test starts on the home screen and taps its right button. That reaches login when
 * no user is stored, or the personal centre after loggedIn(). Answers from the server arrive
 * asynchronously and are awaited with waitFor. Refusals made before any request are read straight
 * after the click.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.ld.standard.activity.common.LoginActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.wd.AboutLdActivity;
import com.ld.standard.activity.wd.ChangePwdActivity;
import com.ld.standard.activity.wd.FeedBackActivity;
import com.ld.standard.activity.wd.ForgetPwdActivity;
import com.ld.standard.activity.wd.PersonalActivity;
import com.ld.standard.activity.wd.PersonalEditInfoActivity;
import com.ld.standard.util.MD5;
import com.ld.standard.util.PreferencesUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Log in, register, forgot password, the personal centre and its screens. */
public class AccountTest extends AppTestBase {

	/**
	 * getNextStartedActivity pops whatever home started while being set up, so a later next(home)
	 * sees only the screen that the test's tap opens.
	 */
	private TestSkinUitrasonicActivity home() {
		TestSkinUitrasonicActivity home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity();
		return home;
	}

	private LoginActivity loginScreen() throws Exception {
		TestSkinUitrasonicActivity home = home();
		// The right-button handler is called directly with a null view.
		home.onRightClickListener(null);
		return next(home);
	}

	@Test
	public void logInChecksThePasswordSavesTheUserAndRegistersPush() throws Exception {
		// The password is hashed here as the app sends it. The returned user object carries the
		// server's id and nickname, which are checked against the preferences below.
		JSONObject user = register("13800000002", MD5.getHexMD5("secret1")).getJSONObject("datas").getJSONObject("user");
		LoginActivity login = loginScreen();
		type(login, R.id.login_phone_et, "13800000002");
		type(login, R.id.login_password_et, "wrong-1");
		click(login, R.id.login_btn);
		// The refusal comes from the server, so the test waits for its toast and then checks that
		// the screen stayed open.
		waitFor(() -> "手机号或密码错误".equals(toast()));
		assertFalse(login.isFinishing());

		type(login, R.id.login_password_et, "secret1");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		assertEquals("1", PreferencesUtil.getUserPreferences("login"));
		assertEquals(user.getInt("userId") + "", PreferencesUtil.getUserPreferences("userId"));
		assertEquals(user.getString("nickName"), PreferencesUtil.getUserPreferences("nickName"));
		assertEquals("13800000002", PreferencesUtil.getUserPreferences("telephone"));
		// Push registration is checked through the broadcasts Robolectric recorded. One must carry
		// the register action and an account equal to the user id.
		boolean registered = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			registered |= XGPushBaseReceiver.ACTION_REGISTER.equals(intent.getAction())
					&& (user.getInt("userId") + "").equals(intent.getStringExtra("account"));
		}
		assertTrue(registered);
	}

	@Test
	public void logInRefusesEmptyFields() throws Exception {
		LoginActivity login = loginScreen();
		// Empty fields are refused before any request, so each toast is read at once.
		click(login, R.id.login_btn);
		assertEquals("请输入手机号码！", toast());
		type(login, R.id.login_phone_et, "13800000002");
		click(login, R.id.login_btn);
		assertEquals("请输入密码！", toast());
	}

	/**
	 * Registration is a panel inside LoginActivity. The test takes a tag on timeBtn as the sign
	 * that the code was sent.
	 */
	private LoginActivity registerScreenWithCode(String phone) throws Exception {
		LoginActivity login = loginScreen();
		click(login, R.id.login_register);
		assertEquals(View.VISIBLE, login.findViewById(R.id.reg_rly).getVisibility());
		type(login, R.id.phone_et, phone);
		click(login, R.id.sendBtn);
		waitFor(() -> login.findViewById(R.id.timeBtn).getTag() != null);
		return login;
	}

	@Test
	public void registerSendsACodeCountsDownChecksItAndLogsIn() throws Exception {
		LoginActivity login = registerScreenWithCode("13800000003");
		// While counting down, the send button is selected. After 2 s the label reads 50 to 59
		// seconds, for example 58S.
		assertTrue(login.findViewById(R.id.sendBtn).isSelected());
		idle(2000);
		assertTrue(text(login, R.id.timeBtn).matches("5[0-9]S"));

		// The code is read from the stub server's record of sent codes, as a user would read the
		// text message.
		type(login, R.id.yzm_et, server.sentCodes.get("13800000003"));
		type(login, R.id.password_et, "secret1");
		click(login, R.id.reg_btn);
		waitFor(login::isFinishing);
		JSONObject user = server.userByPhone("13800000003");
		// The server stores the MD5 hex of the password, which shows that the app hashes it before
		// sending.
		assertEquals(MD5.getHexMD5("secret1"), user.getString("password"));
		assertEquals(user.getInt("userId") + "", PreferencesUtil.getUserPreferences("userId"));
		assertEquals("1", PreferencesUtil.getUserPreferences("login"));
	}

	@Test
	public void registerRefusesAKnownPhoneABadPhoneAShortPasswordAWrongAndAnExpiredCode() throws Exception {
		// The password here does not matter; the phone number only needs to be known to the
		// server.
		register("13800000004", "x");
		LoginActivity login = loginScreen();
		click(login, R.id.login_register);
		// A 7-digit number is refused locally, with no request.
		type(login, R.id.phone_et, "1380000");
		click(login, R.id.sendBtn);
		assertEquals("请检查手机号码格式！", toast());
		type(login, R.id.phone_et, "13800000004");
		click(login, R.id.sendBtn);
		waitFor(() -> "该手机号已注册".equals(toast()));
		// After the server's refusal the button is not selected, so no countdown started.
		assertFalse(login.findViewById(R.id.sendBtn).isSelected());

		LoginActivity fresh = registerScreenWithCode("13800000005");
		String code = server.sentCodes.get("13800000005");
		type(fresh, R.id.yzm_et, code);
		// A 5-character password is refused before the code is checked.
		type(fresh, R.id.password_et, "12345");
		click(fresh, R.id.reg_btn);
		assertEquals("密码至少6位!", toast());
		type(fresh, R.id.password_et, "123456");
		// Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
		// otherwise 000000.
		type(fresh, R.id.yzm_et, code.equals("000000") ? "111111" : "000000");
		click(fresh, R.id.reg_btn);
		waitFor(() -> "验证码错误！".equals(toast()));

		// With an expiry of 0 minutes, new codes expire at once. Idling 61 s ends the countdown so
		// the button can send again, and the tag change shows the new send landed.
		server.content.put("codeExpireMin", 0);
		idle(61000);
		assertFalse(fresh.findViewById(R.id.sendBtn).isSelected());
		Object sentAt = fresh.findViewById(R.id.timeBtn).getTag();
		click(fresh, R.id.sendBtn);
		waitFor(() -> !sentAt.equals(fresh.findViewById(R.id.timeBtn).getTag()));
		type(fresh, R.id.yzm_et, server.sentCodes.get("13800000005"));
		// Real time must pass the code's send moment. The toast is read without waiting, so the
		// expiry is caught before any request, and no user is created.
		Thread.sleep(5);
		click(fresh, R.id.reg_btn);
		assertEquals("验证码已过期,请重新获取！", toast());
		assertEquals(null, server.userByPhone("13800000005"));

		// A code that the server fails to send leaves the send button usable again.
		idle(61000);
		// Keeps the expired code so the wait below can tell when the server recorded a new one.
		// settle then lets the app's answer land before the button is checked.
		String expired = server.sentCodes.get("13800000005");
		server.content.remove("codeExpireMin");
		click(fresh, R.id.sendBtn);
		waitFor(() -> !expired.equals(server.sentCodes.get("13800000005")));
		settle();
		assertFalse(fresh.findViewById(R.id.sendBtn).isSelected());
	}

	@Test
	public void forgotPasswordSetsTheNewPasswordAndLogsInToHome() throws Exception {
		// The account exists with the old hash, so the check below shows that the server replaced
		// it.
		register("13800000006", MD5.getHexMD5("old-secret"));
		LoginActivity login = loginScreen();
		click(login, R.id.login_wj);
		ForgetPwdActivity forget = next(login);
		type(forget, R.id.phone_et, "13800000006");
		click(forget, R.id.sendBtn);
		waitFor(() -> forget.findViewById(R.id.timeBtn).getTag() != null);
		type(forget, R.id.yzm_et, server.sentCodes.get("13800000006"));
		type(forget, R.id.password_et, "new-secret");
		click(forget, R.id.reg_btn);
		waitFor(forget::isFinishing);
		assertEquals(MD5.getHexMD5("new-secret"), server.userByPhone("13800000006").getString("password"));
		assertEquals("1", PreferencesUtil.getUserPreferences("login"));
		// After the reset the app logs in and opens the home screen.
		assertEquals(TestSkinUitrasonicActivity.class.getName(),
				shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * With a user stored, home's right button opens the personal centre instead of login.
	 */
	private PersonalActivity personalCentre() throws Exception {
		loggedIn("13800000007");
		TestSkinUitrasonicActivity home = home();
		home.onRightClickListener(null);
		return next(home);
	}

	/**
	 * The centre's rows are found by view tag. The tests use "1" nickname, "2" password, "3"
	 * feedback, "4" cache and "5" about.
	 */
	private static void item(Activity activity, String tag) {
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	@Test
	public void personalCentreShowsTheUserClearsTheCacheAndLogsOut() throws Exception {
		PersonalActivity centre = personalCentre();
		// The stub server's default nickname ends in the phone's last four digits: 13800000007
		// gives 0007.
		assertEquals("用户0007", text(centre, R.id.account_info_info_nc));
		assertEquals("未填写", text(centre, R.id.account_info_info_gxqm));
		assertEquals("V1.0", text(centre, R.id.about_version_tv));
		// 4096 bytes are written to the cache folder so that clearing it has something to remove.
		// The label then reads 0.0B.
		try (FileOutputStream out = new FileOutputStream(new File(centre.getCacheDir(), "page.cache"))) {
			out.write(new byte[4096]);
		}
		item(centre, "4");
		assertEquals("0.0B", text(centre, R.id.account_info_info_address));

		click(centre, R.id.account_info_info_out_btn);
		assertTrue(centre.isFinishing());
		// Logging out leaves empty strings, not missing values, in the preferences.
		assertEquals("", PreferencesUtil.getUserPreferences("login"));
		assertEquals("", PreferencesUtil.getUserPreferences("userId"));
	}

	@Test
	public void avatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
		// The camera flow needs mounted external storage and a host media provider under the
		// "media" authority.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hostMediaStore();
		PersonalActivity centre = personalCentre();
		click(centre, R.id.acc_header_iv);
		assertEquals(View.VISIBLE, centre.findViewById(R.id.topic_takephoto_select).getVisibility());
		click(centre, R.id.takephoto_btn);
		// The first call answers the camera intent and the second the crop intent. Each writes the
		// sample picture to the intent's EXTRA_OUTPUT.
		Intent camera = playPictureApp(centre, "stubs/server/images/news.png");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Intent crop = playPictureApp(centre, "stubs/server/images/news.png");
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The upload is done once the headerImg preference is set. The bytes the server holds must
		// equal the file at the camera's output path.
		waitFor(() -> !PreferencesUtil.getUserPreferences("headerImg").isEmpty());
		String name = PreferencesUtil.getUserPreferences("headerImg");
		assertEquals(name, server.userByPhone("13800000007").getString("headerImg"));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), server.images.get(name)));
		assertEquals(View.GONE, centre.findViewById(R.id.topic_takephoto_select).getVisibility());
		// Waits until the avatar view shows a bitmap 64 pixels wide.
		waitFor(() -> bitmapWidth(centre, R.id.acc_header_iv) == 64);
	}

	@Test
	public void nicknameIsSavedOnTheServerAndLocallyAndEmptyIsRefused() throws Exception {
		PersonalActivity centre = personalCentre();
		item(centre, "1");
		PersonalEditInfoActivity edit = next(centre);
		assertEquals("用户0007", text(edit, R.id.pl_et));
		// An empty nickname is refused locally, before any request.
		type(edit, R.id.pl_et, "");
		click(edit, R.id.right);
		assertEquals("请填写内容哟", toast());
		type(edit, R.id.pl_et, "小美");
		click(edit, R.id.right);
		waitFor(edit::isFinishing);
		assertEquals("小美", server.userByPhone("13800000007").getString("nickName"));
		assertEquals("小美", PreferencesUtil.getUserPreferences("nickName"));
	}

	@Test
	public void changePasswordChecksTheOldOneOnTheServerAndTheTwoNewOnes() throws Exception {
		PersonalActivity centre = personalCentre();
		item(centre, "2");
		ChangePwdActivity change = next(centre);
		// The old password is required first. Two different new ones are refused locally. A wrong
		// old one is refused by the server, so only that toast is awaited.
		click(change, R.id.right);
		assertEquals("请输入旧密码", toast());
		type(change, R.id.oldPwd_et, "secret1");
		type(change, R.id.newPwd1_et, "newpass1");
		type(change, R.id.newPwd2_et, "newpass2");
		click(change, R.id.right);
		assertEquals("新密码不一致", toast());
		type(change, R.id.oldPwd_et, "wrong");
		type(change, R.id.newPwd2_et, "newpass1");
		click(change, R.id.right);
		waitFor(() -> "旧密码错误".equals(toast()));
		// "secret1" is the password that loggedIn() registered.
		type(change, R.id.oldPwd_et, "secret1");
		click(change, R.id.right);
		waitFor(change::isFinishing);
		assertEquals(MD5.getHexMD5("newpass1"), server.userByPhone("13800000007").getString("password"));
	}

	@Test
	public void feedbackIsStoredAndEmptyIsRefused() throws Exception {
		PersonalActivity centre = personalCentre();
		item(centre, "3");
		FeedBackActivity feedback = next(centre);
		click(feedback, R.id.right);
		assertEquals("至少填入反馈意见哦~~", toast());
		type(feedback, R.id.feedback_content_ev, "希望增加更多部位");
		click(feedback, R.id.right);
		waitFor(feedback::isFinishing);
		assertEquals("希望增加更多部位", server.feedbacks.get(0).getString("content"));
		// The contact sent with the feedback is the telephone stored at login.
		assertEquals("13800000007", server.feedbacks.get(0).getString("contact"));
	}

	@Test
	public void aboutPageLoadsTheServersAboutUrl() throws Exception {
		PersonalActivity centre = personalCentre();
		item(centre, "5");
		AboutLdActivity about = next(centre);
		WebView web = (WebView) about.findViewById(R.id.webView);
		// The web view must load the stub server's base URL followed by about.html.
		waitFor(() -> (server.url() + "about.html").equals(shadowOf(web).getLastLoadedUrl()));
		assertNotNull(web);
	}
}
