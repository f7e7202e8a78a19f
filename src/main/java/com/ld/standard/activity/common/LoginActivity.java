/*
 * Runs phone-number login and registration on one screen, switching between a login panel and a
 * registration panel. Registration first posts the number to the register endpoint as a check,
 * then requests an SMS code, starts a 60-second countdown and stores the code's expiry time as a
 * tag on the time button. Login and registration both post the MD5 hex digest of the password.
 * When either response has a non-zero result, handleDataSave stores the user fields in
 * preferences, registers with WSApplication and finishes the activity. loginType and request
 * survive recreation through the saved-state bundle.
 */
package com.ld.standard.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.wd.ForgetPwdActivity;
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

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    /**
     * Fields for the login panel (phone, password) and the registration panel (code, phone,
     * password), plus the countdown label and send buttons; all are bound in initLayout and stay
     * null until then.
     */
    private EditText mLoginPhoneEt, mLoginPwEt, mRegYzmEt, mRegPhoneEt, mRegPwEt;
    private Button mTimeBtn, mSendBtn;
    /**
     * Created in initData, so it must run before any send click or onDestroy.
     */
    private MyCountDownTimer mDownTimer;

    /**
     * Login mode sent to the server and saved to preferences: loadDataLogin sets it to "0" and
     * loadDataReg sets it to "4" just before posting.
     */
    private String loginType = "0";

    /**
     * Read from the launching intent's isReturn extra; when true, a successful login sets
     * RESULT_OK before finishing.
     */
    private boolean isReturn = false;

    /**
     * Only saved to and restored from the instance-state bundle here.
     */
    private int request = 0;

    /**
     * The datas.user object from the last successful login or registration response.
     */
    private JSONObject user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved loginType replaces the field only while the field still holds the default "0";
        // the saved request value is restored in every case.
        if (savedInstanceState != null) {
            if (StrUtil.nullToStr(loginType).equals("0")) {
                loginType = savedInstanceState.getString("loginType");
            }
            request = savedInstanceState.getInt("request");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the two keys that onCreate and onRestoreInstanceState read back.
        savedInstanceState.putString("loginType", loginType);
        savedInstanceState.putInt("request", request);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (StrUtil.nullToStr(loginType).equals("0")) {
                loginType = savedInstanceState.getString("loginType");
            }
            request = savedInstanceState.getInt("request");
        }
    }


    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.login_activity);
        mLoginPhoneEt = (EditText) findViewById(R.id.login_phone_et);
        mLoginPwEt = (EditText) findViewById(R.id.login_password_et);

        mRegYzmEt = (EditText) findViewById(R.id.yzm_et);
        mRegPhoneEt = (EditText) findViewById(R.id.phone_et);
        mRegPwEt = (EditText) findViewById(R.id.password_et);
        mTimeBtn = (Button) findViewById(R.id.timeBtn);
        mSendBtn = (Button) findViewById(R.id.sendBtn);
        aquery = new AQuery(this);

    }

    @Override
    public void initData() {
        super.initData();
        // 60,000 ms in total with a 1,000 ms interval; onTick shows whole remaining seconds, so
        // 59,999 ms displays as 59S.
        mDownTimer = new MyCountDownTimer(1000 * 60, 1000);
        isReturn = getIntent().getBooleanExtra("isReturn", false);
    }

    @Override
    public void initViewController() {
        super.initViewController();
    }

    @Override
    public void onLeftClickListener(View v) {
        // Returns from the registration panel to the login panel by swapping the two layouts'
        // visibility.
        aquery.id(R.id.login_rly).visibility(View.VISIBLE);
        aquery.id(R.id.reg_rly).visibility(View.GONE);

    }

    /**
     * 注册
     *
     * @param v
     */
    public void onRegisterClickListener(View v) {
        // Hides the login layout and shows the registration layout; both stay in the same
        // activity.
        aquery.id(R.id.login_rly).visibility(View.GONE);
        aquery.id(R.id.reg_rly).visibility(View.VISIBLE);

    }

    /**
     * 忘记密码
     *
     * @param v
     */
    public void onForgetPwClickListener(View v) {

        Intent intent = new Intent(this, ForgetPwdActivity.class);
        startActivity(intent);

    }

    public void onSendMessageClickListener(View v) {
        // Checks run in order: the number is non-empty, then it passes StrUtil.isPhone, then the
        // clicked button must not be selected. The send button stays selected while the countdown
        // runs, so repeat taps start no new request.
        if (mRegPhoneEt.getText().toString().equals("")) {
            AppManager.showToastMessageShort("请输入手机号码！");
        } else {
            if (!StrUtil.isPhone(mRegPhoneEt.getText().toString())) {
                AppManager.showToastMessageShort("请检查手机号码格式！");
            } else {
                if (!((Button) v).isSelected()) {
                    loadPhoneIsExist();
                }
            }
        }
    }

    /**
     * 注册点击事件
     *
     * @param v
     */
    public void onRegClickListener(View v) {

        // Checks run in order: phone, code and password are non-empty, the password has at least 6
        // characters, and the SMS code has not expired; only then is the request sent.
        if (mRegPhoneEt.getText().toString().equals("")) {
            AppManager.showToastMessageShort("请输入手机号码！");
        } else {
            if (mRegYzmEt.getText().toString().equals("")) {
                AppManager.showToastMessageShort("请输入验证码！");
            } else {
                if (mRegPwEt.getText().toString().equals("")) {
                    AppManager.showToastMessageShort("请输入密码！");
                } else if (mRegPwEt.getText().toString().length() < 6) {
                    AppManager.showToastMessageShort("密码至少6位!");
                } else if (StrUtil.nullToLong(mTimeBtn.getTag()) < System.currentTimeMillis()) {
                    AppManager.showToastMessageShort("验证码已过期,请重新获取！");
                } else {
                    if (hasInternet()) {
                        // The progress dialog opened here is closed by handleDataRegCallback or by
                        // handleLoginResult.
                        showDialog("", "");
                        loadDataReg(mRegPhoneEt.getText().toString(), mRegPwEt.getText().toString());
                    } else {
                        AppManager.showToastMessage(getString(R.string.internet_error));
                    }
                }
            }
        }
    }

    /**
     * 点击登录事件
     *
     * @param v
     */
    public void onLoginClickListener(View v) {

        if (mLoginPhoneEt.getText().toString().equals("")) {
            AppManager.showToastMessageShort("请输入手机号码！");
        } else {
            if (mLoginPwEt.getText().toString().equals("")) {
                AppManager.showToastMessageShort("请输入密码！");
            } else {
                if (hasInternet()) {
                    // The request is posted before the dialog is shown; handleDataLoginCallback
                    // dismisses the dialog.
                    loadDataLogin(mLoginPhoneEt.getText().toString(), mLoginPwEt.getText().toString());
                    showDialog("", "");
                } else {
                    AppManager.showToastMessage(getString(R.string.internet_error));
                }
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存用户登录信息
     */
    private void handleDataSave(JSONObject json) {
        // Reads datas.user and stores each field as a string preference. Age and gender are read
        // with optInt, so a missing value is stored as "0".
        user = json.optJSONObject("datas").optJSONObject("user");
        String userId = StrUtil.nullToStr(user.optInt("userId"));

        PreferencesUtil.saveUserPreferences("birthday", StrUtil.nullToStr(user.optString("birthday")));
        PreferencesUtil.saveUserPreferences("createTime", StrUtil.nullToStr(user.optString("createTime")));
        PreferencesUtil.saveUserPreferences("userId", userId);
        PreferencesUtil.saveUserPreferences("token", StrUtil.nullToStr(user.optString("token")));
        PreferencesUtil.saveUserPreferences("headerImg", StrUtil.nullToStr(user.optString("headerImg")));
        PreferencesUtil.saveUserPreferences("nickName", StrUtil.nullToStr(user.optString("nickName")));
        PreferencesUtil.saveUserPreferences("cityName", StrUtil.nullToStr(user.optString("cityName")));
        PreferencesUtil.saveUserPreferences("age", user.optInt("age") + "");
        PreferencesUtil.saveUserPreferences("gender", user.optInt("gender") + "");
        // Records which path logged the user in ("0" for login, "4" for registration) and sets the
        // login flag to "1".
        PreferencesUtil.saveUserPreferences("loginType", loginType);
        PreferencesUtil.saveUserPreferences("login", "1");

        // XG registration runs only after every preference has been written, and it is followed by
        // closing the screen.
        WSApplication.registerXG();
        handleLoginResult();
    }

    private void handleLoginResult() {
        showDialogOff();

        // The result is set only for callers that asked for it through isReturn; the activity
        // finishes in both cases.
        if (isReturn) {
            setResult(RESULT_OK);
        }
        finish();
    }


    /**
     * 校验手机号后请求短信
     */
    private void loadPhoneIsExist() {
        // Posts the number with type "-1" as a check. Result 1 triggers the SMS request, starts
        // the countdown and switches the send button to its selected "again" background; any other
        // result shows the server's info text.
        showDialog("", "");
        RequestParams params = new RequestParams();
        params.put("telephone", mRegPhoneEt.getText().toString());
        params.put("type", "-1");
        HttpRestClient.post(Urls.REGISTER_URL, params, new JsonHttpResponseCallback() {
            @Override
            public void callback(int statusCode, JSONObject response) {
                showDialogOff();
                if (response == null) {
                    AppManager.showToastMessage("获取验证码失败");
                } else if (response.optInt("result") == 1) {
                    loadDataSendMsg();
                    mDownTimer.start();
                    mSendBtn.setBackgroundResource(R.drawable.register_btn_again_selector);
                    mSendBtn.setSelected(true);
                } else {
                    AppManager.showToastMessage("" + response.optString("info"));
                }
            }
        });
    }

    /**
     * 点击登录请求
     */
    public void loadDataLogin(String telePhone, String passWord) {
        // Marks this as a normal login ("0"); the password is sent as its hex MD5 digest.
        loginType = "0";
        RequestParams params = new RequestParams();
        params.put("telephone", telePhone);
        params.put("password", MD5.getHexMD5(passWord));
        params.put("loginType", loginType);
        HttpRestClient.post(Urls.LOGIN_URL, params, new handleDataLoginCallback());
    }

    /**
     * 点击注册请求
     */
    public void loadDataReg(String telePhone, String passWord) {
        // Registration uses loginType "4" and the same hashing, and its successful response is
        // handled the same way as a login.
        loginType = "4";
        RequestParams params = new RequestParams();
        params.put("telephone", telePhone);
        params.put("password", MD5.getHexMD5(passWord));
        params.put("loginType", loginType);
        // The server checks the code that it sent to the phone.
        params.put("verifyCode", mRegYzmEt.getText().toString());
        HttpRestClient.post(Urls.REGISTER_URL, params, new handleDataRegCallback());
    }



    /**
     * 请求短信
     */
    public void loadDataSendMsg() {
        RequestParams params = new RequestParams();
        // Type "1" asks the server to send the code SMS; the callback records the expiry time or
        // resets the countdown.
        params.put("type", "1");
        params.put("telephone", mRegPhoneEt.getText().toString());
        HttpRestClient.post(Urls.GET_MESSAGE_CODE, params, new handleDataSendMsgCallback());

    }

    /**
     * 发送短信返回
     */
    private class handleDataSendMsgCallback extends JsonHttpResponseCallback {
        /**
         * A null response, result 0 or missing datas cancels the countdown, resets the label to
         * 60S and deselects the send button so the user can retry. Otherwise the expiry is set to
         * now plus expireMin minutes, in milliseconds.
         */
        @Override
        public void callback(int statusCode, JSONObject json) {
            Logger.i("发短信：" + (json == null ? null : json.optInt("result")));
            if (json == null) {
                mDownTimer.cancel();
                mTimeBtn.setText("60S");
                mSendBtn.setSelected(false);
            } else {
                int result = json.optInt("result");
                JSONObject datas = json.optJSONObject("datas");
                if (result == 0 || datas == null) {
                    mDownTimer.cancel();
                    mTimeBtn.setText("60S");
                    mSendBtn.setSelected(false);
                    AppManager.showToastMessage("" + json.optString("info"));
                } else {
                    mTimeBtn.setTag(System.currentTimeMillis() + (1000 * 60 * StrUtil.nullToLong(datas.opt("expireMin"))));
                }
            }
        }

        /**
         * On a network failure, the label is reset to 60S and the send button is deselected so
         * another code can be requested.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            mTimeBtn.setText("60S");
            mSendBtn.setSelected(false);
        }
    }

    /**
     * 点击登录请求返回
     */
    private class handleDataLoginCallback extends JsonHttpResponseCallback {
        /**
         * The dialog is dismissed first. For any non-null response, the typed phone number is
         * saved before the result is checked. Result 0 shows the server's info text, and any other
         * value is treated as success.
         */
        @Override
        public void callback(int statusCode, JSONObject json) {
            Logger.i("登录：" + (json == null ? null : json.optInt("result")));
            showDialogOff();
            if (json == null) {
                showDialogOff();
                AppManager.showToastMessage("登录失败");
            } else {
                int result = json.optInt("result");
                PreferencesUtil.saveUserPreferences("telephone", mLoginPhoneEt.getText().toString());
                if (result == 0) {
                    showDialogOff();
                    AppManager.showToastMessage("" + json.optString("info"));
                } else {
                    handleDataSave(json);
                }
            }
        }
    }

    /**
     * 点击注册请求返回
     */
    private class handleDataRegCallback extends JsonHttpResponseCallback {
        @Override
        public void callback(int statusCode, JSONObject json) {
            // The label is reset to 60S whatever the response. A null response only closes the
            // dialog, result 0 shows the server's info text, and any other result saves the user
            // as a login does.
            mTimeBtn.setText("60S");
            if (json == null) {
                showDialogOff();
            } else {
                int result = json.optInt("result");
                PreferencesUtil.saveUserPreferences("telephone", mRegPhoneEt.getText().toString());
                if (result == 0) {
                    showDialogOff();
                    AppManager.showToastMessage("" + json.optString("info"));
                } else {
                    handleDataSave(json);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key dismisses any open progress dialog before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialogOff();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish no longer update the views after the activity
        // is destroyed.
        mDownTimer.cancel();
    }

    /**
     * Created in initLayout and used to switch the login and registration panels' visibility.
     */
    private AQuery aquery;

    /**
     * 1. 定时完成后的回调onFinish();
     * 2. 定时过程中回调onTick(long millisUntilFinished)
     */
    class MyCountDownTimer extends CountDownTimer {
        /**
         * Takes the total duration and the tick interval in milliseconds; initData passes 60,000
         * and 1,000.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        //计时完毕时触发
        public void onFinish() {
            // When the countdown ends, the label returns to 60S and the send button is deselected,
            // which makes the send click active again.
            mTimeBtn.setText("60S");
            mSendBtn.setSelected(false);
        }

        @Override
        //计时过程显示
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so 45,500 ms remaining displays as 45S.
            mTimeBtn.setText((millisUntilFinished / 1000) + "S");

        }

    }
}
