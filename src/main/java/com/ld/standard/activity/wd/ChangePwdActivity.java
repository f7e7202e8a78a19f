/*
 * Lets the signed-in user change their password. onRightClickListener checks the three fields and,
 * when they pass, calls loadData. loadData posts the stored user id and MD5 hex digests of the old
 * and new passwords to Urls.MODIFY_PW_URL. A result of zero shows the server's info text; any
 * other result reports success and closes the screen.
 */
package com.ld.standard.activity.wd;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.MD5;
import com.ld.standard.util.PreferencesUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {

    private EditText mOldPwdET,mNewPwd1ET,mNewPwd2ET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.change_pwd_activity);
        // The fields are looked up right after setContentView so that the click handler can read
        // them.
        mOldPwdET = (EditText)findViewById(R.id.oldPwd_et);
        mNewPwd1ET = (EditText)findViewById(R.id.newPwd1_et);
        mNewPwd2ET = (EditText)findViewById(R.id.newPwd2_et);
    }

    @Override
    public void initData() {
        super.initData();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onRightClickListener(View v) {
        // The checks run in order and stop at the first failure: old password empty, new password
        // empty, confirmation empty, then a mismatch. Only exact equality passes, so spaces count.
        if (mOldPwdET.getText().toString().equals("")) {
            AppManager.showToastMessageShort("请输入旧密码");
        } else if (mNewPwd1ET.getText().toString().equals("")){
            AppManager.showToastMessageShort("请输入新密码");
        } else if (mNewPwd2ET.getText().toString().equals("")){
            AppManager.showToastMessageShort("请再次输入新密码");
        } else if (!mNewPwd1ET.getText().toString() .equals(mNewPwd2ET.getText().toString())) {
            AppManager.showToastMessageShort("新密码不一致");
        }else{
            loadData();
        }
    }

    public void loadData() {
        if (this.hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId",PreferencesUtil.getUserPreferences("userId"));
            params.put("oldPassword", MD5.getHexMD5(mOldPwdET.getText().toString()));
            // Only the first new-password field is sent; the confirmation serves only the match
            // check.
            params.put("password", MD5.getHexMD5(mNewPwd1ET.getText().toString()));
            HttpRestClient.post(Urls.MODIFY_PW_URL, params, new JsonHttpResponseCallback() {
                @Override
                public void callback(int statusCode, JSONObject json) {
                    // The dialog is dismissed for every response, including a null one, which
                    // shows no message.
                    showDialogOff();
                    if (json != null) {
                        int result = json.optInt("result");
                        // 0 means the change was rejected and the server's info is shown; any
                        // other value counts as success.
                        if (result == 0) {
                            AppManager.showToastMessage( json.optString("info") + "");
                        } else {
                            AppManager.showToastMessage("修改成功！");
                            finish();
                        }
                    }
                }
            });
        } else {
            AppManager.showToastMessage(getString(R.string.internet_error));
            showDialogOff();
        }
    }
}
