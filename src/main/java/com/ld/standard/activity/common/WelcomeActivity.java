/*
 * Shows the welcome layout and posts to the welcome URL. When the result is 1, it puts the datas
 * string into the bottom text view. The screen finishes itself 1.5 seconds after initData, whether
 * or not the request has returned.
 */
package com.ld.standard.activity.common;

import android.content.Intent;
import android.os.Handler;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.StrUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.welcome_activity);
    }

    @Override
    public void initData() {
        super.initData();
        // The 1,500 ms delay sets how long the welcome screen stays visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }

    @Override
    public void initViewController() {
        super.initViewController();
        loadData();
    }

    /**
     * 数据请求
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        HttpRestClient.post(Urls.WELCOME_URL, params, new JsonHttpResponseCallback() {
            @Override
            public void callback(int statusCode, JSONObject response) {
                // The bottom text changes only when the server returns result 1.
                if (response.optInt("result") == 1) {

                    aquery.id(R.id.bottom_tv).getTextView().setText(StrUtil.nullToStr(response.optString("datas")));

                }

            }
        });
    }

    /**
     * 启动主界面
     */
    private void goIndex() {
        // Opens TestSkinUitrasonicActivity and closes this screen, so back navigation does not
        // return to it.
        Intent intent = new Intent(this, TestSkinUitrasonicActivity.class);
        startActivity(intent);
        finish();
    }

}
