/*
 * Shows a paged news list with pull-to-refresh and load-more, and opens NewsDetailActivity with
 * the tapped item's id. Three int fields hold the paging state: isLoading is 0 when idle, 1 during
 * a first-page load or refresh and 2 during a load-more; pageNo is the last page requested;
 * pageCount is the total the server reported. Every request goes through loadData, and its
 * handleDataCallback either replaces or extends mNewsList, closes the matching indicator and sets
 * isLoading back to 0. CustomListAdapter renders rows straight from the JSON objects in mNewsList.
 */
package com.ld.standard.activity.news;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.DateUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.LoadingView;
import com.ld.standard.view.RefreshView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListActivity extends BaseActivity {

    /**
     * Raw JSON items of all loaded pages in server order; the adapter and the item click both read
     * it by index.
     */
    private List<JSONObject> mNewsList;
    private CustomListAdapter mCustomListAdapter;
    private RefreshView mRefreshView;
    /**
     * isLoading starts at 1 so refresh and load-more gestures are ignored until the first response
     * arrives; pageNo 0 means no page requested yet, because loadData increments it before
     * sending.
     */
    private int isLoading = 1, pageCount = 1, pageNo = 0;
    private int mType = 1;

    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.find_activity);
    }

    @Override
    public void initData() {
        super.initData();
        mNewsList = new ArrayList<JSONObject>();
    }

    @Override
    public void initViewController() {
        super.initViewController();

        mCustomListAdapter = new CustomListAdapter();
        mRefreshView = (RefreshView) findViewById(R.id.pull_lv);
        mRefreshView.setMoreTips("");
        mRefreshView.setAdapter(mCustomListAdapter);

        mLoadingView = new LoadingView(this, mRefreshView);
        // Tapping the loading view retries from the first page.
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingView.showLoadingView();
                // With pageNo reset to 0, loadData requests page 1, and isLoading 1 makes the
                // callback clear the list before adding.
                isLoading = 1;
                pageNo = 0;
                loadData();
            }
        });

        mRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions are one ahead of mNewsList, so position 0 maps to no entry and
                // is ignored.
                if (position - 1 >= 0) {
                    JSONObject newsModel = mNewsList.get(position - 1);
                    Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
                    intent.putExtra("newsId", newsModel.optLong("id"));
                    startActivity(intent);
                }
            }
        });

        mRefreshView.setOnRefreshListener(new RefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (hasInternet()) {
                    // A request is already pending, so the gesture only closes its own indicator
                    // and no second request starts.
                    if (isLoading != 0) {
                        mRefreshView.onRefreshComplete();
                        mRefreshView.setHasMore(true);
                    } else {
                        // A refresh restarts paging at page 1 and replaces the list.
                        isLoading = 1;
                        pageNo = 0;
                        loadData();
                    }
                } else {
                    mRefreshView.onRefreshComplete();
                    mRefreshView.setHasMore(true);
                }
            }

            @Override
            public void onLoadMore() {
                if (hasInternet()) {
                    // While a request is pending the load-more gesture is dropped without calling
                    // onLoadMoreComplete here.
                    if (isLoading == 0) {
                        // More pages exist while the last requested page is below the total; e.g.
                        // pageNo 3 with pagesTotal 3 disables load-more. The 10000 cap bounds the
                        // page counter.
                        if (pageNo < pageCount && pageNo < 10000) {
                            isLoading = 2;
                            loadData();
                        } else {
                            mRefreshView.onLoadMoreComplete();
                            mRefreshView.setHasMore(false);
                        }
                    }
                } else {
                    mRefreshView.onLoadMoreComplete();
                    mRefreshView.setHasMore(true);
                }
            }
        });

        // Paging state before the first load: page 1 is requested with isLoading 1.
        pageNo = 0;
        pageCount = 1;
        isLoading = 1;
        mLoadingView.showLoadingView();
        loadData();
    }

    public void onMakemonListener(View view) {

    }

    /**
     * Closes whichever indicator matches isLoading on paths that end without list data; with
     * isLoading 0 it closes neither.
     */
    private void changeRefreshView() {
        if (isLoading == 1) {
            mRefreshView.onRefreshComplete();
        } else if (isLoading == 2) {
            mRefreshView.onLoadMoreComplete();
        }
    }

    private void loadData() {
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            // Pre-increment makes pageNo the page being requested, e.g. 0 becomes 1 on refresh and
            // 1 becomes 2 on the first load-more.
            params.put("pageNo", "" + ++pageNo);
            params.put("pageSize", "20");
            // A new handleDataCallback per request reads the shared paging fields when the
            // response arrives, not when it was sent.
            HttpRestClient.post(Urls.NEWS_LIST, params, new handleDataCallback());
        } else {
            mLoadingView.showInternetOffView();
        }
    }

    /**
     * Handles one page of results. It appends to or replaces mNewsList depending on isLoading.
     */
    private class handleDataCallback extends JsonHttpResponseCallback {

        @Override
        public void callback(int statusCode, JSONObject response) {
            // A null response keeps the current list, closes the open indicator, returns to idle
            // and shows the exception view.
            if (response == null) {
                changeRefreshView();
                isLoading = 0;
                mLoadingView.showExceptionView();
            } else {
                JSONObject datas = response.optJSONObject("datas");
                // During a refresh the old items are dropped before this page is examined, so
                // earlier pages never mix with the new first page.
                if (isLoading == 1) {
                    mNewsList.clear();
                }

                JSONArray newsArray = datas != null ? datas.optJSONArray("pageItems") : null;
                if (newsArray != null) {
                    // Updated on every page; a missing "pagesTotal" gives 0, which disables
                    // load-more below.
                    pageCount = datas.optInt("pagesTotal");

                    for (int i = 0; i < newsArray.length(); i++) {
                        mNewsList.add(newsArray.optJSONObject(i));
                    }
                    // The adapter reads mNewsList directly, so it must be told after the items are
                    // added.
                    mCustomListAdapter.notifyDataSetChanged();
                    if (isLoading == 1) {
                        mRefreshView.onRefreshComplete();
                        // More remains when the total exceeds the page just loaded; e.g.
                        // pagesTotal 5 keeps load-more on after page 2 and turns it off after page
                        // 5.
                        if (pageCount > pageNo) {
                            mRefreshView.setHasMore(true);
                        } else {
                            mRefreshView.setHasMore(false);
                        }
                    } else if (isLoading == 2) {
                        mRefreshView.onLoadMoreComplete();
                        if (pageCount > pageNo) {
                            mRefreshView.setHasMore(true);
                        } else {
                            mRefreshView.setHasMore(false);
                        }
                    }
                    // Back to idle so the next refresh or load-more can start a request.
                    isLoading = 0;
                } else {
                    // No "pageItems": the open indicator is closed and loading returns to idle.
                    changeRefreshView();
                    isLoading = 0;
                }
                // Any non-null response ends the loading state, even one without items.
                mLoadingView.showLoadingFinishView();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            // After the superclass handling runs, a failed request replaces the list area with the
            // exception view.
            mLoadingView.showExceptionView();
        }
    }

    /**
     * Reads mNewsList directly, so notifyDataSetChanged must follow every change to that list.
     */
    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CustomListAdapter() {
            inflater = LayoutInflater.from(NewsListActivity.this);
        }

        @Override
        public int getCount() {
            return mNewsList.size();
        }

        @Override
        public Object getItem(int i) {
            return mNewsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the item click uses the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A row is inflated and its child views cached in a ViewHolder tag only when no
            // recycled view is passed in.
            if (view == null) {
                view = inflater.inflate(R.layout.news_list_item, null);
                holder = new ViewHolder();
                holder.headIV = (ImageView) view.findViewById(R.id.header_iv);
                holder.titleTV = (TextView) view.findViewById(R.id.title_tv);
                holder.contentTV = (TextView) view.findViewById(R.id.content_tv);
                holder.timeTV = (TextView) view.findViewById(R.id.time_tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JSONObject newsModel = mNewsList.get(i);
            // The placeholder replaces whatever image a recycled row last showed before the new
            // image is requested.
            holder.headIV.setImageResource(R.drawable.mlgs_img_1_def);
            PicassoUtil.loadImage(NewsListActivity.this, newsModel.optString("faceimg"), holder.headIV);
            holder.titleTV.setText(newsModel.optString("title"));

            String content = StrUtil.getContentWithoutTag(newsModel.optString("content"));
            holder.contentTV.setText(content);

            // createTime seconds are scaled to milliseconds, as on the detail screen.
            long time = newsModel.optLong("createTime") * 1000L;
            holder.timeTV.setText(DateUtil.getYMDStr(time));

            return view;
        }
    }

    /**
     * Child views of one row, kept as the row view's tag so getView skips repeated lookups.
     */
    static class ViewHolder {
        ImageView headIV;
        TextView timeTV;
        TextView contentTV;
        TextView titleTV;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLeftClickListener(View view) {
        finish();
    }

}
