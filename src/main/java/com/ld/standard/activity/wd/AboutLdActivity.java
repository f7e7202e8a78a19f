/*
 * Loads an about page into a WebView in two steps. loadData posts to Urls.ABOUT_URL, and a result
 * of 1 puts the page address in datas; that address is kept in url and loaded after
 * HttpRestClient.formatUrl. CustomWebViewClient drives the LoadingView from page events, and the
 * LoadingView's click listener retries either the address fetch or the page load.
 */
package com.ld.standard.activity.wd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.LoadingView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AboutLdActivity extends BaseActivity{

    private WebView mWebView;
    /**
     * Address from the last successful fetch; it stays null until then.
     */
    private String url;

    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.about_ld_activity);
    }

    @Override
    public void initData() {
        super.initData();

    }

    @Override
    public void onLeftClickListener(View v) {
        super.onLeftClickListener(v);
        finish();
    }

    @Override
    public void initViewController() {
        super.initViewController();
        mWebView = (WebView)findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new CustomWebViewClient());
        // A cached copy is used when one exists, even if stale, and the network is used otherwise.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //下载
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the WebView; the URL goes to whichever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // The loading view covers the WebView and switches between loading, error and finished
        // states.
        mLoadingView = new LoadingView(this, mWebView);
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadingView.showLoadingView();
                // Without the page's url the request for it is made again.
                if (url == null) {
                    loadData();
                } else {
                    mWebView.loadUrl(HttpRestClient.formatUrl(url));
                }
            }
        });
        // The first address fetch starts as soon as the views are set up.
        loadData();
    }

    private void loadData(){
        RequestParams params = new RequestParams();
        HttpRestClient.post(Urls.ABOUT_URL,params, new JsonHttpResponseCallback() {
            @Override
            public void callback(int statusCode, JSONObject response) {
                // Any other result, or no JSON at all, shows the error view and leaves url
                // unchanged.
                if(response != null && response.optInt("result") == 1) {
                    url = StrUtil.nullToStr( response.optString("datas"));
                    mWebView.loadUrl(HttpRestClient.formatUrl(url));
                } else {
                    mLoadingView.showExceptionView();
                }
            }
        });
    }

    private class CustomWebViewClient extends WebViewClient {
        // Set by an error while a page loads, so that its finish keeps the error view.
        private boolean failed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link followed inside the page is passed through formatUrl and loaded in this
            // same WebView; returning true stops the default handling.
            view.loadUrl(HttpRestClient.formatUrl(url));
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!failed) {
                mLoadingView.showLoadingFinishView();
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page clears the flag, so an earlier error does not hide a later successful
            // load.
            failed = false;
            mLoadingView.showLoadingView();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failed = true;
            mLoadingView.showExceptionView();
        }
    }

}
