/*
 * Shows the detail of one cosmetic test: the batchNumber from the launching intent is posted with
 * the stored userId. When the reply carries a nonzero result and a datas object, initView fills
 * the part, name and function labels, two circular gauges and a summary sentence from it.
 * initLayout must run before initViewController, since loadData needs batchNumber and initView
 * needs mScreenWidth and aquery. The LoadingView wraps the scroll view and switches between
 * loading, error, offline and finished states, and tapping it repeats loadData.
 */
package com.ld.standard.activity.test;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Constants;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.view.CircularProgressBar;
import com.ld.standard.view.LoadingView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 护肤品测试详情
 */
public class TestRecordCosmDetailActivity extends BaseActivity {
    private AQuery aquery;
    private ScrollView mScrollView;
    /**
     * Latest datas object from the server; it is null until a reply arrives and is overwritten by
     * every reply that has json, even a failed one, so initView must only run right after the
     * success check.
     */
    private JSONObject datas;
    /**
     * Defaults to 0 when the intent has no "batchNumber" extra, and is sent to the server as a
     * string.
     */
    private int batchNumber;
    private int mScreenWidth;

    /**
     * Set in initView and true only when testFunction is 1; it picks the water or oil colours and
     * icons.
     */
    private boolean isWater;
    private String functionStr;
    /**
     * Part name taken from Constants.TEST_PART; it stays null when testPart is 0 or absent.
     */
    private String testPart;

    @Override
    public void initLayout() {
        setContentView(R.layout.test_record_cosm_detail_activity);

        // Screen width in pixels, kept for sizing the two gauge boxes in initView.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        aquery = new AQuery(this);
        batchNumber = getIntent().getIntExtra("batchNumber", 0);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initViewController() {
        // 界面初始化
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mLoadingView = new LoadingView(this, mScrollView);
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        loadData();
    }

    public void initView() {
        // optInt returns 0 for a missing key, so both 0 and an absent part show "~"; any positive
        // value is used directly as an index into Constants.TEST_PART.
        if (datas.optInt("testPart") > 0) {
            aquery.id(R.id.part_tv).text("部位：" + Constants.TEST_PART[datas.optInt("testPart")]);
            testPart = Constants.TEST_PART[datas.optInt("testPart")];
        } else {
            aquery.id(R.id.part_tv).text("部位：~");
        }
        aquery.id(R.id.name_tv).text("名称：" + datas.optString("cosmeticName"));
        if (datas.optInt("testFunction") > 0) {
            aquery.id(R.id.function_tv).text("功效：" + Constants.TEST_FUNCTION[datas.optInt("testFunction")]);
        } else {
            aquery.id(R.id.function_tv).text("功效：~");
        }

        // Only testFunction 1 is treated as moisture; every other value, including 0 or a missing
        // key, falls to oil.
        if (datas.optInt("testFunction") == 1) {
            isWater = true;
            functionStr = "水分";
        } else {
            isWater = false;
            functionStr = "油分";
        }

        CircularProgressBar beforeProgressView = (CircularProgressBar) findViewById(R.id.before_progress_bar);
        CircularProgressBar afterProgressView = (CircularProgressBar) findViewById(R.id.after_progress_bar);

        // Splits the screen width, less 78 dip of margins, between two square boxes. For example,
        // on a 1080 px screen where 78 dip comes to 234 px, each side is (1080 - 234) / 2 = 423
        // px.
        int progressWidth = (mScreenWidth - DipUtil.dip2px(this, 78)) / 2;
        RelativeLayout beforeProgressRLY = (RelativeLayout) findViewById(R.id.before_progress_rly);
        LinearLayout.LayoutParams beforeProgressRLYParams = new LinearLayout.LayoutParams(progressWidth, progressWidth);
        beforeProgressRLY.setLayoutParams(beforeProgressRLYParams);
        RelativeLayout afterProgressRLY = (RelativeLayout) findViewById(R.id.after_progress_rly);
        // Both boxes share one params object, so they always get the same size.
        afterProgressRLY.setLayoutParams(beforeProgressRLYParams);

        TextView beforeProgressTV = (TextView) findViewById(R.id.test_cos_before_progress_tv);
        ImageView beforeProgressIV = (ImageView) findViewById(R.id.test_cos_before_progress_iv);
        TextView beforeTV = (TextView) findViewById(R.id.test_cos_before_tv);
        TextView afterProgressTV = (TextView) findViewById(R.id.test_cos_after_progress_tv);
        ImageView afterProgressIV = (ImageView) findViewById(R.id.test_cos_after_progress_iv);
        TextView afterTV = (TextView) findViewById(R.id.test_cos_after_tv);

        if (!isWater) {
            beforeProgressView.setProgressColor(getResources().getColor(R.color.oil));
            afterProgressView.setProgressColor(getResources().getColor(R.color.oil));
            beforeProgressTV.setTextColor(getResources().getColor(R.color.oil));
            afterProgressTV.setTextColor(getResources().getColor(R.color.oil));

            beforeProgressIV.setImageResource(R.drawable.test_wo_icon_oil);
            afterProgressIV.setImageResource(R.drawable.test_wo_icon_oil);
        } else {
            beforeProgressView.setProgressColor(getResources().getColor(R.color.water));
            afterProgressView.setProgressColor(getResources().getColor(R.color.water));
            beforeProgressTV.setTextColor(getResources().getColor(R.color.water));
            afterProgressTV.setTextColor(getResources().getColor(R.color.water));

            beforeProgressIV.setImageResource(R.drawable.test_wo_icon_water);
            afterProgressIV.setImageResource(R.drawable.test_wo_icon_water);
        }

        beforeProgressTV.setText(functionStr + ":" + datas.optInt("value1") + "%");
        afterProgressTV.setText(functionStr + ":" + datas.optInt("value2") + "%");
        beforeTV.setText("护肤前" + functionStr);
        afterTV.setText("护肤后" + functionStr);
        // The gauge takes a fraction rather than a percent: a value1 of 45 becomes 0.45.
        beforeProgressView.setProgress(datas.optInt("value1") / 100.0f);
        afterProgressView.setProgress(datas.optInt("value2") / 100.0f);

        TextView testResultTV = (TextView) findViewById(R.id.test_cos_result_tv);
        // After minus before: a value1 of 45 and a value2 of 60 give 15, shown as "15%水分"; a drop
        // produces a negative number in the same sentence.
        int valueChange = datas.optInt("value2") - datas.optInt("value1");
        testResultTV.setText(Html.fromHtml("护肤前和护肤后的测试数据对比分析" + "   " + "<font color='#fc5780'>" + datas.optString("cosmeticName") + "</font> " +
                "为你的肌肤增加了" + " <font color='#fc5780'>" + valueChange + "%" + functionStr + "</font>"));
    }

    public void loadData() {
        // Without a connection no request is sent and the offline view is shown instead.
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId", PreferencesUtil.getUserPreferences("userId"));
            params.put("batchNumber", "" + batchNumber);

            HttpRestClient.post(Urls.TEST_RECORD_COSMETIC_DETAIL_DATA_URL, params, new JsonHttpResponseCallback() {
                @Override
                public void callback(int statusCode, JSONObject json) {
                    // A null json is treated as a failed request, and tapping the error view
                    // retries.
                    if (json == null) {
                        mLoadingView.showExceptionView();
                    } else {
                        int result = json.optInt("result");
                        datas = json.optJSONObject("datas");
                        // Both a nonzero result and a datas object are needed; otherwise the
                        // server's info text is toasted and the error view is shown.
                        if (result != 0 && datas != null) {
                            initView();

                            mLoadingView.showLoadingFinishView();
                        } else {
                            AppManager.showToastMessage("" + json.optString("info"));
                            mLoadingView.showExceptionView();
                        }
                    }
                }
            });
        } else {
            mLoadingView.showInternetOffView();
        }
    }
}
