/*
 * Lists a user's skin test records in a pull-to-refresh list that loads 20 records per page from
 * the server. isLoading holds the request state shared by the refresh and load-more listeners, the
 * retry tap and the response callback: 0 means idle, 1 a first-page reload that replaces the list,
 * and 2 a next-page load that appends to it. pageNo counts the pages received and pageCount holds
 * the server's total, and together they decide whether more pages exist. initData must run before
 * initViewController, because the first loadData and the adapter both use mRecordList.
 */
package com.ld.standard.activity.test;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DateUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.LoadingView;
import com.ld.standard.view.PullDownListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 皮肤测试记录
 */
public class TestRecordSkinActivity extends BaseActivity {
    private AQuery aquery;
    private PullDownListView mPullDownListView;
    private ListView mListView;
    private CustomListAdapter mCustomListAdapter;
    private TextView titleTV;

    /**
     * Records in display order; the adapter reads this list directly, so every change to it is
     * followed by notifyDataSetChanged.
     */
    private List<JSONObject> mRecordList;

    /**
     * Number of the last page received. loadData raises it before sending and both failure paths
     * lower it again, so after each reply it equals the count of pages held.
     */
    private int pageNo = 0;
    /**
     * Starts at 1 so the first load-more check can pass before any reply; it is replaced by
     * pagesTotal on each successful reply.
     */
    private int pageCount = 1;
    /**
     * Any nonzero value means a request is in flight, and new pull or load-more gestures are then
     * only closed, not acted on.
     */
    private int isLoading = 1;
    /**
     * Sent as the userId parameter; it is 0 when the intent has no "rid" extra.
     */
    private int rid;

    @Override
    public void initLayout() {
        setContentView(R.layout.test_record_skin_activity);

        aquery = new AQuery(this);

        rid = getIntent().getIntExtra("rid", 0);
    }

    @Override
    public void initData() {
        super.initData();

        mRecordList = new ArrayList<JSONObject>();
    }

    @Override
    public void initViewController() {
        mPullDownListView = (PullDownListView) findViewById(R.id.pull_lv);
        mListView = mPullDownListView.mListView;
        mCustomListAdapter = new CustomListAdapter();
        mListView.setAdapter(mCustomListAdapter);
        mPullDownListView.setAutoLoadMore(true);
        mPullDownListView.setMore(true);

        mPullDownListView.setRefreshListener(new PullDownListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasInternet()) {
                    // A request is already running, so the gesture is closed without starting
                    // another.
                    if (isLoading != 0) {
                        mPullDownListView.onRefreshComplete();
                        mPullDownListView.setMore(true);
                    } else {
                        isLoading = 1;
                        // Reset so that the pre-increment in loadData asks for page 1 again.
                        pageNo = 0;

                        // 加载数据
                        loadData();
                    }
                } else {
                    mPullDownListView.onRefreshComplete();
                    mPullDownListView.setMore(true);
                }
            }

            @Override
            public void onLoadMore() {
                if (hasInternet()) {
                    if (isLoading != 0) {
                        mPullDownListView.onLoadMoreComplete();
                        mPullDownListView.setMore(true);
                    } else {
                        // Loads more only while pages remain, with 10000 as a hard ceiling; for
                        // example, once page 3 of 3 has arrived, the footer is turned off instead.
                        if (pageNo < pageCount && pageNo < 10000) {
                            isLoading = 2;

                            // 加载数据
                            loadData();
                        } else {
                            mPullDownListView.onLoadMoreComplete();
                            mPullDownListView.setMore(false);
                        }
                    }
                } else {
                    mPullDownListView.onLoadMoreComplete();
                    mPullDownListView.setMore(true);
                }
            }
        });

        mLoadingView = new LoadingView(this, mPullDownListView);
        mLoadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the first page
                pageNo = 0;
                isLoading = 1;
                loadData();
            }
        });

        // The first load counts as a refresh, so the list is cleared and page 1 is requested.
        pageNo = 0;
        isLoading = 1;

        loadData();
    }

    public void loadData() {
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId", rid);
            // Pre-increment: with pageNo at 2 this sends "3". pageNo only advances when a request
            // is actually sent, and steps back when it fails.
            params.put("pageNo", "" + (++pageNo));
            params.put("pageSize", "20");

            HttpRestClient.post(Urls.TEST_RECORD_SKIN_DATA_URL, params, new JsonHttpResponseCallback() {
                @Override
                public void callback(int statusCode, JSONObject json) {
                    if (json == null) {
                        mLoadingView.showExceptionView();
                        changeRefreshView();
                        isLoading = 0;
                        // Undoes the pre-increment so the same page is requested again on the next
                        // attempt.
                        pageNo--;
                    } else {
                        int result = json.optInt("result");
                        JSONObject datas = json.optJSONObject("datas");
                        if (result != 0 && datas != null) {
                            // A refresh replaces the list, while a load more appends to it.
                            if (isLoading == 1) {
                                mRecordList.clear();
                            }

                            JSONArray recordArray = datas.optJSONArray("pageItems");
                            // pagesTotal defaults to 0 when absent, which makes the checks below
                            // report that no more pages exist.
                            pageCount = datas.optInt("pagesTotal");

                            if (recordArray != null) {
                                for (int i = 0; i < recordArray.length(); i++) {
                                    mRecordList.add(recordArray.optJSONObject(i));
                                }
                            }
                            mCustomListAdapter.notifyDataSetChanged();

                            if (isLoading == 1) {
                                mPullDownListView.onRefreshComplete();
                                // pageNo is the page just received: at 2 of 5 more pages remain,
                                // and at 5 of 5 the footer is turned off.
                                if (pageCount > pageNo) {
                                    mPullDownListView.setMore(true);
                                } else {
                                    mPullDownListView.setMore(false);
                                }
                            } else if (isLoading == 2) {
                                mPullDownListView.onLoadMoreComplete();
                                if (pageCount > pageNo) {
                                    mPullDownListView.setMore(true);
                                } else {
                                    mPullDownListView.setMore(false);
                                }
                            }

                            // Returns to idle only after the matching gesture has been closed
                            // above.
                            isLoading = 0;
                            if (mRecordList.size() > 0) {
                                mLoadingView.showLoadingFinishView();
                            } else {
                                // An empty list after a successful reply shows the no-tests
                                // message in place of the list.
                                mLoadingView.showMsgView("您还没有进行测试");
                            }
                        } else {
                            AppManager.showToastMessage("" + json.optString("info"));

                            mLoadingView.showExceptionView();
                            changeRefreshView();
                            isLoading = 0;
                            pageNo--;
                        }
                    }
                }
            });
        } else if (mRecordList.size() == 0) {
            mLoadingView.showInternetOffView();
        }

    }

    /**
     * Closes whichever gesture started the failed request; it must run before isLoading is reset
     * to 0, or neither branch fires.
     */
    private void changeRefreshView() {
        if (isLoading == 1) {
            mPullDownListView.onRefreshComplete();
        } else if (isLoading == 2) {
            mPullDownListView.onLoadMoreComplete();
        }
    }

    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CustomListAdapter() {
            inflater = LayoutInflater.from(TestRecordSkinActivity.this);
        }

        @Override
        public int getCount() {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Rows use the cosmetic item layout, and their views are cached in a ViewHolder
                // tag so recycled rows skip the lookups.
                convertView = inflater.inflate(R.layout.test_record_cosm_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTV = (TextView) convertView.findViewById(R.id.title_tv);
                viewHolder.timeTV = (TextView) convertView.findViewById(R.id.time_tv);
                viewHolder.descTV = (TextView) convertView.findViewById(R.id.part_tv);

                viewHolder.result1TV = (TextView) convertView.findViewById(R.id.test_skin_result_t_tv);
                viewHolder.result1_water_TV = (TextView) convertView.findViewById(R.id.test_skin_result_t_water_tv);
                viewHolder.result1_oil_TV = (TextView) convertView.findViewById(R.id.test_skin_result_t_oil_tv);
                viewHolder.result2TV = (TextView) convertView.findViewById(R.id.test_skin_result_u_tv);
                viewHolder.result2_water_TV = (TextView) convertView.findViewById(R.id.test_skin_result_u_water_tv);
                viewHolder.result2_oil_TV = (TextView) convertView.findViewById(R.id.test_skin_result_u_oil_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject record = mRecordList.get(position);
            String skin = record.optString("skinTexture");
            viewHolder.titleTV.setText(Html.fromHtml("肤质：" + StrUtil.nullToStr(skin)));
            // createTime is read as seconds and multiplied by 1000 to give milliseconds; the 1000L
            // keeps the product in long arithmetic.
            long time = StrUtil.nullToLong(record.optString("createTime")) * 1000L;
            viewHolder.timeTV.setText(DateUtil.getYMDStr(time));

            viewHolder.result1TV.setText("" + record.optString("tsymptom"));
            // optLong gives 0 for a missing field, so an absent reading shows as 0%.
            viewHolder.result1_water_TV.setText("水分" + record.optLong("tmoisture") + "%");
            viewHolder.result1_oil_TV.setText("油分" + (int) record.optLong("toil") + "%");
            viewHolder.result2TV.setText("" + record.optString("usymptom"));
            viewHolder.result2_water_TV.setText("水分" + (int) record.optLong("umoisture") + "%");
            viewHolder.result2_oil_TV.setText("油分" + (int) record.optLong("uoil") + "%");

            return convertView;
        }
    }

    /**
     * Holds one row's views so that getView looks them up only once per inflated row.
     */
    static class ViewHolder {
        TextView titleTV, timeTV;
        TextView descTV;

        TextView result1TV, result2TV;
        TextView result1_water_TV, result1_oil_TV;
        TextView result2_water_TV, result2_oil_TV;
    }
}
