/*
 * Sends user feedback. onRightClickListener rejects empty text, shows a progress dialog and calls
 * loadData. loadData posts the text, the stored telephone as contact and the stored userId to
 * Urls.FEED_BACK. The dialog is closed on every response and when offline.
 */
package com.ld.standard.activity.wd;

import android.view.View;
import android.widget.EditText;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity{

    private EditText mContentEV;

    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.feedback_activity);
        mContentEV = (EditText)findViewById(R.id.feedback_content_ev);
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
    public void onBackPressed() {
        // Back closes the screen directly, without calling super.
        finish();
    }

    @Override
    public void onLeftClickListener(View v) {
        finish();
    }

    @Override
    public void onRightClickListener(View v) {
        // Empty text is rejected before any dialog is shown.
        if(StrUtil.nullToStr(mContentEV.getText().toString()).equals("")){
            AppManager.showToastMessageShort("至少填入反馈意见哦~~");
        }else {
            showDialog("正在提交,请稍后...", "");
            loadData();
        }
    }

    public void loadData(){
        if(hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("content", StrUtil.nullToStr(mContentEV.getText().toString()));
            // The contact comes from the stored telephone preference, not a form field; nullToStr
            // is applied to each value sent.
            params.put("contact", StrUtil.nullToStr(PreferencesUtil.getUserPreferences("telephone")));
            params.put("userId", StrUtil.nullToStr(PreferencesUtil.getUserPreferences("userId")));

            HttpRestClient.post(Urls.FEED_BACK,params,new JsonHttpResponseCallback() {

                @Override
                public void callback(int statusCode, JSONObject json) {
                    Logger.i("json--->"+json);
                    showDialogOff();
                    // A null response only closes the dialog. Result 0 shows the server's info and
                    // keeps the screen open so the text can be sent again; any other value thanks
                    // the user and closes the screen.
                    if (json != null) {
                        int result = json.optInt("result");
                        if (result == 0) {
                            AppManager.showToastMessage( json.optString("info") + "");
                        } else {
                            AppManager.showToastMessageShort("建议提交成功，感谢您的反馈");
                            finish();
                        }
                    }
                }
            });
        }else{
            // Offline, the dialog opened by onRightClickListener is closed before the error toast.
            showDialogOff();
            AppManager.showToastMessage(getString(R.string.internet_error));
        }
    }
}
