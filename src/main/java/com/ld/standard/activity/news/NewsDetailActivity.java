/*
 * Shows one news item fetched from the server by the "newsId" long extra of the current intent.
 * initLayout sets the content view and a LoadingView over the scroll view, initData looks up the
 * body and time views, and initViewController creates the AQuery helper and starts the first load,
 * so they must run in that order. loadData posts the id, and its callback either fills the title,
 * date and body or switches the LoadingView to the exception or offline state. A new intent
 * delivered to a running instance replaces the stored one and reloads.
 */
package com.ld.standard.activity.news;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseFragmentActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.DateUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.ImgTxtView;
import com.ld.standard.view.LoadingView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class NewsDetailActivity extends BaseFragmentActivity {

    /**
     * Created in initViewController and used by the response callback to set the title, so no load
     * may start before it exists.
     */
    private AQuery mAquery;
    private TextView timeTV;
    private ImgTxtView descTV;
    private ScrollView mScrollView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent() in loadData reads the latest extras instead of
        // those from the first launch, and loads that news.
        setIntent(intent);
        mLoadingView.showLoadingView();
        loadData();
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.news_detail_activity);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mLoadingView = new LoadingView(this, mScrollView);
    }

    @Override
    public void initData() {
        descTV = (ImgTxtView) findViewById(R.id.content_tv);
        timeTV = (TextView) findViewById(R.id.time_tv);
    }

    @Override
    public void initViewController() {
        mAquery = new AQuery(this);
        mLoadingView.showLoadingView();
        loadData();
    }

    @Override
    public void onLeftClickListener(View view) {
        finish();
    }

    @Override
    public void onRightClickListener(View view) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void loadData() {
        showDialogOff();
        if (this.hasInternet()) {
            RequestParams mParams = new RequestParams();
            Intent mIntent = this.getIntent();
            // When the extra is missing the request is sent with id 0.
            mParams.put("newsId", mIntent.getLongExtra("newsId", 0));
            HttpRestClient.post(Urls.NEWS_INFO, mParams, new JsonHttpResponseCallback() {
                @Override
                public void callback(int statusCode, JSONObject response) {
                    if (response == null) {
                        mLoadingView.showExceptionView();
                    } else {
                        // optInt gives 0 when "result" is absent or not a number, so a missing
                        // flag fails the same way as an explicit 0.
                        int result = response.optInt("result");
                        JSONObject datas = response.optJSONObject("datas");
                        if (result == 0 || datas == null) {
                            mLoadingView.showExceptionView();
                        } else {
                            mAquery.id(R.id.title_tv).text(StrUtil.nullToStr(datas.optString("title")));

                            // createTime is read as seconds and scaled to milliseconds for
                            // DateUtil, e.g. 60 becomes 60000.
                            long time = datas.optLong("createTime") * 1000L;
                            timeTV.setText(DateUtil.getYMDStr(time));

                            String content = StrUtil.nullToStr(datas.optString("content"));
                            descTV.setContent(content);
                            // The finished view is shown only after title, date and body are all
                            // set.
                            mLoadingView.showLoadingFinishView();
                        }
                    }
                }
            });
        } else {
            // No request is sent while offline, so no callback will later change this view.
            mLoadingView.showInternetOffView();
        }
    }

}
