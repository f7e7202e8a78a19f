/*
 * Shows one product fetched by the "productId" long extra of the launching intent. initLayout sets
 * the content view and a LoadingView over the scroll view, initData finds the description view,
 * and initViewController creates the AQuery helper and starts the single load, so they must run in
 * that order. The response callback fills the title, a screen-width image, the price line and the
 * description, or switches to the exception view; with no connection the offline view is shown
 * instead.
 */
package com.ld.standard.activity.news;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseFragmentActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.ImgTxtView;
import com.ld.standard.view.LoadingView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ProductDetailActivity extends BaseFragmentActivity {

    private AQuery mAquery;
    private ScrollView mScrollView;
    private ImgTxtView descTV;

    @Override
    public void initLayout() {
        setContentView(R.layout.product_detail_activity);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mLoadingView = new LoadingView(this, mScrollView);
    }

    @Override
    public void initData() {
        descTV = (ImgTxtView) findViewById(R.id.content_tv);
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

    public void loadData() {
        if (hasInternet()) {
            RequestParams mParams = new RequestParams();
            Intent mIntent = this.getIntent();
            // When the extra is missing the request is sent with id 0.
            mParams.put("productId", mIntent.getLongExtra("productId", 0));
            HttpRestClient.post(Urls.PRODUCT_INFO, mParams, new JsonHttpResponseCallback() {
                @Override
                public void callback(int statusCode, JSONObject response) {
                    if (response == null) {
                        mLoadingView.showExceptionView();
                    } else {
                        // A missing or non-numeric "result" reads as 0 and is handled as a
                        // failure.
                        int result = response.optInt("result");
                        JSONObject datas = response.optJSONObject("datas");
                        if (result == 0 || datas == null) {
                            mLoadingView.showExceptionView();
                        } else {
                            mAquery.id(R.id.title_tv).text(StrUtil.nullToStr(datas.opt("title")));

                            // Image fills the screen width minus margins, with a 5:3 aspect ratio
                            ImageView iconIV = mAquery.id(R.id.image).getImageView();
                            int width = getResources().getDisplayMetrics().widthPixels - DipUtil.dip2px(ProductDetailActivity.this, 20);
                            iconIV.getLayoutParams().width = width;
                            // Worked example: on a screen 1080 pixels wide where 20dp is 60
                            // pixels, width is 1020 and height is 1020 / 5.0 * 3 = 612; the cast
                            // truncates any fraction.
                            iconIV.getLayoutParams().height = (int) (width / 5.0 * 3);
                            // The size is set on the layout params before the image load begins.
                            PicassoUtil.loadImage(ProductDetailActivity.this, datas.optString("faceimg"), iconIV);

                            String price = datas.optString("price");
                            // optString returns an empty string for a missing price, so the label
                            // then shows no number between its fixed parts.
                            mAquery.id(R.id.price_tv).text("价格：" + price + "元");

                            // The profile text holds literal backslash sequences: backslash-r
                            // pairs are removed and backslash-n pairs become real line breaks, so
                            // the typed text a\r\nb ends up as a, a line break, then b.
                            String content = StrUtil.nullToStr(datas.optString("profile")).replace("\\r", "").replace("\\n", "\n");
                            descTV.setTextColor(getResources().getColor(R.color.white));
                            descTV.setContent(content);
                            mLoadingView.showLoadingFinishView();
                        }
                    }
                }
            });
        } else {
            // With no connection no request is sent and the offline view stays until the screen is
            // reopened.
            mLoadingView.showInternetOffView();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
