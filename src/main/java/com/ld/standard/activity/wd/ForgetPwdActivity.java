/*
 * Resets a forgotten password with an SMS code, then logs the user in. The send button requests a
 * code, starts a 60-second countdown on a second button and stores the code's expiry time in that
 * button's tag. The submit button checks the inputs and that tag, then posts the phone number,
 * hashed password and code. A successful reset reply is handled as a login: the user data goes
 * into preferences and the app moves on to the test screen. The countdown timer is shared by the
 * code-request callback, its own ticks and onDestroy, which cancels it.
 */
package com.ld.standard.activity.wd;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.Logger;
import com.ld.standard.util.MD5;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPwdActivity extends BaseActivity {
	private EditText mRegYzmEt;// 验证码输入
	private EditText mRegPhoneEt;// 注册手机号码输入
	private EditText mRegPwEt;// 输入密码
	private AQuery aquery;
	//登录类型
	private String loginType = "0";
	private Button mSendBtn;//获取验证码按钮
	private Button mTimeBtn;//倒计时按钮
	private MyCountDownTimer mDownTimer;
	private JSONObject user;
	private boolean isReturn = false;
	
	@Override
	public void initLayout() {
		super.initLayout();
		this.setContentView(R.layout.forget_pw_activity);
		
		mRegYzmEt = 	(EditText) findViewById(R.id.yzm_et);//验证码
		mRegPhoneEt = (EditText) findViewById(R.id.phone_et);//手机
		mRegPwEt = (EditText) findViewById(R.id.password_et);//密码
		mTimeBtn = (Button) findViewById(R.id.timeBtn);
		mSendBtn = (Button) findViewById(R.id.sendBtn);
		
		aquery = new AQuery(this);
		
	}

	@Override
	public void initData() {
		super.initData();
		// Counts down one minute in one-second ticks; the same instance is started on each
		// successful code request and cancelled on a failed request or on destroy.
		mDownTimer = new MyCountDownTimer(60000, 1000);
		isReturn = getIntent().getBooleanExtra("isReturn", false);
	}

	@Override
	public void initViewController() {
		super.initViewController();
	}

	@Override
	public void onLeftClickListener(View v) {
		super.onLeftClickListener(v);
		finish();
	}

	/* 
	 * 获取验证码
	 * */
	public void onSendMessageClickListener(View v){
		// Checks run in order: empty phone, then phone format via StrUtil.isPhone, then the
		// button's selected state. That state stays true from a successful request until the
		// countdown finishes, so no second request can be sent while counting down.
		if(mRegPhoneEt.getText().toString().equals("")){
			AppManager.showToastMessageShort("请输入手机号码！");
		}else if(!StrUtil.isPhone(mRegPhoneEt.getText().toString())){
			AppManager.showToastMessageShort("请检查手机号码格式！");
		}else if(!((Button)v).isSelected()){
			loadDataSendMsg();
		}
	}

	/** 校验输入后调用重置密码接口*/
	public void onRegClickListener(View v){
		// Validation stops at the first failure and shows one toast. The expiry check compares the
		// tag set in loadDataSendMsg with the current time: a code requested at time T with
		// expireMin 5 has tag T + 300000 ms, so submitting after that shows the expired message.
		if(mRegPhoneEt.getText().toString().equals("")){
			AppManager.showToastMessageShort("请输入手机号码！");
		}else if(mRegYzmEt.getText().toString().equals("")){
			AppManager.showToastMessageShort("请输入验证码！");
		}else if(mRegPwEt.getText().toString().equals("")){
			AppManager.showToastMessageShort("请输入密码！");
		}else if(mRegPwEt.getText().toString().length()<6){
			AppManager.showToastMessageShort("密码至少6位!");
		}else if(StrUtil.nullToLong(mTimeBtn.getTag()) < System.currentTimeMillis()){
			AppManager.showToastMessageShort("验证码已过期,请重新获取！");
		}else {
			if (hasInternet()) {
				// The loading dialog opened here is closed by every branch of the reset callback,
				// either directly or through handleDataSave.
				showDialog("", "");
				loadDataResetPwd(mRegPhoneEt.getText().toString(), mRegPwEt.getText().toString());
			}else {
				AppManager.showToastMessage(getString(R.string.internet_error));
			}
		}
	}

	/**
	 * 重置密码请求
	 * @param telePhone
	 * @param passWord
	 */
	public void loadDataResetPwd(String telePhone, String passWord){
		loginType = "0";
		RequestParams params = new RequestParams();
		params.put("telephone", telePhone);
		// The password is sent as its MD5 hex digest, not as typed.
		params.put("password",MD5.getHexMD5(passWord));
		params.put("loginType", loginType);
		// The server checks the code that it sent to the phone.
		params.put("verifyCode", mRegYzmEt.getText().toString());

		HttpRestClient.post(Urls.RESET_PW_URL,params,new JsonHttpResponseCallback(){
			@Override
			public void callback(int statusCode, JSONObject json) {
				Logger.i("忘记密码："+(json == null ? null : json.optInt("result")));
				if (json == null) {
					showDialogOff();
				}else {
					int result = json.optInt("result");
					// A result of 0 is treated as failure and the server's info text is shown; any
					// other value is taken as success, and the reply's datas object is read as
					// login data.
					if (result == 0) {
						showDialogOff();
						AppManager.showToastMessage(""+json.optString("info"));
					}else {
						handleDataSave(json);
					}
				}
			}

		});
	}
	
	/**
	 * 保存登录的数据
	 */
	private void handleDataSave(JSONObject json) {
		// 获取返回的数据
		JSONObject datas = json.optJSONObject("datas");
		// 获取用户信息
		user = datas.optJSONObject("user");
		// 获取用户ID
		String userId = StrUtil.nullToStr(user.optInt("userId"));
		// 保存到perference
		PreferencesUtil.saveUserPreferences("birthday", StrUtil.nullToStr(user.optString("birthday")));
		PreferencesUtil.saveUserPreferences("createTime", StrUtil.nullToStr(user.optString("createTime")));
		PreferencesUtil.saveUserPreferences("telephone", StrUtil.nullToStr(user.optString("telephone")));
		PreferencesUtil.saveUserPreferences("userId", userId);
		PreferencesUtil.saveUserPreferences("token", StrUtil.nullToStr(datas.optString("token")));
		PreferencesUtil.saveUserPreferences("headerImg",StrUtil.nullToStr(user.optString("headerImg")));
		PreferencesUtil.saveUserPreferences("nickName",StrUtil.nullToStr(user.optString("nickName")));
		PreferencesUtil.saveUserPreferences("cityName",StrUtil.nullToStr(user.optString("cityName")));
		// age and gender are stored as decimal strings from optInt, which gives 0 when the field
		// is missing or not a number.
		PreferencesUtil.saveUserPreferences("age",user.optInt("age")+"");
		PreferencesUtil.saveUserPreferences("gender",user.optInt("gender")+"");
		// Stores the loginType fixed to "0" in loadDataResetPwd; "1" under login marks the user as
		// signed in.
		PreferencesUtil.saveUserPreferences("loginType", loginType);
		PreferencesUtil.saveUserPreferences("login", "1");
		// All preferences are written before handleLoginResult leaves this screen, so the next
		// screen can read them.
		WSApplication.registerXG();
		showDialogOff();
		handleLoginResult();

	}
	
	/**
	 * 获取验证码
	 */
	public void loadDataSendMsg(){
		RequestParams params = new RequestParams();
		params.put("type","2");
		params.put("telephone",mRegPhoneEt.getText().toString());
		HttpRestClient.post(Urls.GET_MESSAGE_CODE,params,new JsonHttpResponseCallback(){
			@Override
			public void callback(int statusCode, JSONObject json) {
				Logger.i("发短信："+(json == null ? null : json.optInt("result")));
				// On a missing reply, a result of 0 or no datas object, the countdown is cancelled
				// and the label reset to 60S; the send button stays unselected, so another request
				// is allowed.
				if(json==null){
					mDownTimer.cancel();
					mTimeBtn.setText("60S");
					AppManager.showToastMessage("获取验证码失败");
				}else{
					int result = json.optInt("result");
					JSONObject datas = json.optJSONObject("datas");
					if(result==0||datas==null){
						mDownTimer.cancel();
						mTimeBtn.setText("60S");
						AppManager.showToastMessage(""+json.optString("info"));
					}else{
						// On success the countdown starts and the send button is marked selected,
						// which blocks further requests until onFinish clears it.
						mDownTimer.start();
						mSendBtn.setBackgroundResource(R.drawable.register_btn_again_selector);
						mSendBtn.setSelected(true);

						// expireMin is in minutes and is turned into an absolute millisecond
						// deadline, e.g. expireMin 10 gives now + 600000 ms. This deadline is
						// separate from the 60-second countdown.
						long time = System.currentTimeMillis() + 60000 * StrUtil.nullToLong(datas.opt("expireMin"));

						mTimeBtn.setTag(time);
					}
				}

			}

		});
	}

	/**
	 * 登录结果
	 */
	private void handleLoginResult() {
		// 跳转到检测界面
		Intent intent = new Intent(this,TestSkinUitrasonicActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only drives the time button's label and the send button's selected state; the code's expiry
	 * lives in the time button's tag, not here.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mTimeBtn.setText("60S");
			mSendBtn.setSelected(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, truncated: 42750 ms remaining shows 42S.
			mTimeBtn.setText((millisUntilFinished / 1000) + "S");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from touching the views of a destroyed activity.
		mDownTimer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog is dismissed before the default back handling, so a dialog opened for a
			// pending request is not left showing.
			showDialogOff();
		}
		return super.onKeyDown(keyCode, event);
	}
}
