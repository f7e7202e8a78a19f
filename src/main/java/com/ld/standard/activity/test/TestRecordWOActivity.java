/*
 * Shows one page of moisture and oil test records for one body part and one user, filtered by a
 * chosen time period and by how many periods back from the current one to look. initData fixes the
 * part and the user from the intent. initViewController wires the list, the loading view and the
 * refresh callbacks, then simulates a tap on the first period button, which sends the first
 * request. The period and offset handlers reset the offset or page state and call loadData, whose
 * callback refills skinWaterTestList and notifies CustomListAdapter. isLoading is set to 1 before
 * each request and back to 0 when a response arrives, and pull-to-refresh checks it.
 */
package com.ld.standard.activity.test;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.TestConfig;
import com.ld.standard.config.Urls;
import com.ld.standard.model.SkinTestHistory;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.LoadingView;
import com.ld.standard.view.RefreshView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestRecordWOActivity extends BaseActivity {

    /**
     * Query helper created in initLayout; only the title is set through it, while the other view
     * lookups go through the inherited aquery.
     */
    private AQuery mAQuery;
    /** 部位，取值 0~2 */
    private int mPart = 1;
    /** 记录时间段，取值为时间段按钮的下标 */
    private int mTimePeriod = -1;
    /** 向前偏移的时间段数 */
    private int mTimeOfset = 0;
    private RefreshView mRefreshView;

    /**
     * Rows shown by CustomListAdapter. They are cleared and refilled only when a response carries
     * a moList array, so a failed request leaves the previous rows on screen.
     */
    private List<SkinTestHistory> skinWaterTestList = new ArrayList<SkinTestHistory>();
    private CustomListAdapter mCustomListAdapter;
    /**
     * 1 while a request is in flight, 0 once a response callback has run; onRefresh only starts a
     * new request when it is 0.
     */
    private int isLoading = 1;
    private int pageCount = 1;
    private int pageNo = 0; // 当前加载的页数
    /**
     * User id from the "rid" extra (0 when the extra is absent), sent to the server as userId.
     */
    private int rid;

    @Override
    public void initLayout() {
        super.initLayout();
        setContentView(R.layout.test_record_wo_activity);
        mAQuery = new AQuery(this);
    }

    @Override
    public void initData() {
        super.initData();
        // The part defaults to 1 when the extra is missing; values outside 0..2 close the screen.
        mPart = getIntent().getIntExtra("part", 1);
        rid = getIntent().getIntExtra("rid", 0);
        if (mPart < 0 || mPart > 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void initViewController() {
        super.initViewController();

        // mPart indexes TestConfig.PARTS directly and relies on the 0..2 range checked in
        // initData.
        mAQuery.id(R.id.title_tv).text(TestConfig.PARTS[mPart]);

        inflater = LayoutInflater.from(this);
        mCustomListAdapter = new CustomListAdapter();
        mRefreshView = (RefreshView) findViewById(R.id.pull_lv);
        mRefreshView.setAdapter(mCustomListAdapter);

        // The loading view overlays mRefreshView. Tapping it acts as a retry and restarts from
        // page 0.
        mLoadingView = new LoadingView(this, mRefreshView);
        mLoadingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLoadingView.showLoadingView();
                isLoading = 1;
                pageNo = 0;
                loadData();
            }
        });

        mRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });

        mRefreshView.setOnRefreshListener(new RefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull only restarts loading when the device is online and no request is
                // running. In every other case the indicator is just closed so it does not keep
                // spinning.
                if (hasInternet()) {
                    if (isLoading == 0) {
                        isLoading = 1;
                        pageNo = 0;
                        loadData();
                    } else {
                        mRefreshView.onRefreshComplete();
                        mRefreshView.setHasMore(true);
                    }
                } else {
                    mRefreshView.onRefreshComplete();
                    mRefreshView.setHasMore(true);
                }
            }

            @Override
            public void onLoadMore() {

                // Records arrive as a single page, so load-more finishes at once and turns further
                // loading off.
                mRefreshView.onLoadMoreComplete();
                mRefreshView.setHasMore(false);
            }
        });
        isLoading = 1;
        pageNo = 0;
        pageCount = 1;

        // mTimePeriod starts at -1, so passing the first button skips the early return in
        // onTimePartListener, selects period 0 and sends the first request.
        Button mpartbtn1 = aquery.id(R.id.mpartbtn1).getButton();
        onTimePartListener(mpartbtn1);
    }

    @Override
    public void onLeftClickListener(View v) {
        finish();
    }

    public void onRefreshClickListener(View v) {
        if (hasInternet()) {
            loadData();
        } else {
            AppManager.showToastMessageShort(getString(R.string.internet_error));
        }
    }

    /**
     * Selects the tapped period button, deselects the other two and reloads from offset 0. Tapping
     * the button that is already selected returns before showDialog, so no duplicate request is
     * sent.
     */
    public void onTimePartListener(View v) {

        Button mpartbtn1 = aquery.id(R.id.mpartbtn1).getButton();
        Button mpartbtn2 = aquery.id(R.id.mpartbtn2).getButton();
        Button mpartbtn3 = aquery.id(R.id.mpartbtn3).getButton();
        View[] periodBtns = {mpartbtn1, mpartbtn2, mpartbtn3};
        for (int i = 0; i < periodBtns.length; i++) {

            if (v == periodBtns[i]) {
                if (mTimePeriod == i) {
                    return;
                }
                periodBtns[i].setSelected(true);
                mTimePeriod = i;
            } else {
                periodBtns[i].setSelected(false);
            }
        }

        showDialog();
        mTimeOfset = 0;
        refreshRecordData();
    }

    /**
     * Back moves one period further into the past (offset +1) and next moves one period toward the
     * present (offset -1). Example: at offset 0, next gives -1, which is reset to 0 with no
     * request; at offset 2, back gives 3 and reloads.
     */
    public void onOffsetTimeListener(View v) {

        ImageView mBackBtn = aquery.id(R.id.back_btn).getImageView();
        ImageView mNextBtn = aquery.id(R.id.next_btn).getImageView();
        if (v == mBackBtn) {
            mTimeOfset++;
        } else if (v == mNextBtn) {
            mTimeOfset--;
        }

        if (mTimeOfset >= 0) {
            showDialog();
            refreshRecordData();
        } else {
            // 不能偏移到当前时间段之后
            mTimeOfset = 0;
        }
    }

    /** 刷新列表数据 */
    private void refreshRecordData() {
        // Callers change the period or offset first; this then marks a request as running and
        // starts again from page 0.
        isLoading = 1;
        pageNo = 0;
        loadData();
    }

    public void loadData() {

        if (hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId", rid);
            // mPart is 0-based on the device, so for example mPart 0 is sent as "1".
            params.put("part", "" + (mPart + 1));// 服务器上从1开始
            // period is the selected button index (0..2), and offset counts periods back from the
            // current one.
            params.put("period", mTimePeriod);
            params.put("offset", mTimeOfset);

            HttpRestClient.post(Urls.TEST_RECORD_WO_DATA_URL, params, new JsonHttpResponseCallback() {

                @Override
                public void callback(int statusCode, JSONObject json) {
                    // The progress dialog and the refresh indicator are closed and loading returns
                    // to idle before any branch, so every response, including a null one, ends it.
                    showDialogOff();
                    mRefreshView.onRefreshComplete();
                    isLoading = 0;
                    if (json == null) {
                        mLoadingView.showExceptionView();
                    } else {
                        int result = json.optInt("result");
                        JSONObject datasObject = json.optJSONObject("datas");
                        // A non-zero result together with a datas object counts as success.
                        // Anything else shows the server's info text as a toast and switches to
                        // the exception view.
                        if (result != 0 && datasObject != null) {

                            aquery.id(R.id.time_tv).text(StrUtil.nullToStr(datasObject
                                    .optString("date")));
                            JSONArray moListArray = datasObject.optJSONArray("moList");
                            if (moListArray != null) {
                                // Existing rows are dropped before the new ones are added, so each
                                // response replaces the list rather than appending to it.
                                skinWaterTestList.clear();
                                if (moListArray != null) {
                                    for (int i = 0; i < moListArray.length(); i++) {
                                        JSONObject jsonObject = moListArray.optJSONObject(i);
                                        SkinTestHistory history = new SkinTestHistory();
                                        // A null entry in moList still yields a row with hasData
                                        // false and no scores or time set, so the row count always
                                        // equals the array length.
                                        history.setHasData(false);
                                        if (jsonObject != null) {
                                            history.setHasData(true);
                                            history.setMoistureTestScores(jsonObject
                                                    .optInt("moistureScore"));
                                            history.setOilTestScores(jsonObject.optInt("oilScore"));
                                            history.setCreateTime(jsonObject
                                                    .optString("createTime"));
                                        }
                                        skinWaterTestList.add(history);
                                    }
                                    mCustomListAdapter.notifyDataSetChanged();
                                }
                            }
                            // The empty-state message depends on the server's count field, not on
                            // the number of rows parsed above.
                            int count = datasObject.optInt("count");
                            if (count > 0) {
                                mLoadingView.showLoadingFinishView();
                            } else {
                                mLoadingView.showMsgView("本时段内无测试记录");
                            }
                        } else {
                            AppManager.showToastMessage("" + json.optString("info"));
                            mLoadingView.showExceptionView();
                        }
                    }
                }
            });
        } else {
            // When offline, the dialog is closed and the user sees a toast and the exception view,
            // which can be tapped to retry.
            showDialogOff();
            AppManager.showToastMessage(getString(R.string.internet_error));
            mLoadingView.showExceptionView();
        }
    }

    /**
     * Caches a row's four text views in the row view's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {

        TextView titleTV;// 标题
        TextView timeTV;// 时间
        TextView waterValueTV;// 水份测试数据
        TextView oilValueTV;// 油份分析数据
    }

    /** 列表适配器 */
    private class CustomListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CustomListAdapter() {

            inflater = LayoutInflater.from(TestRecordWOActivity.this);

        }

        @Override
        public int getCount() {
            return skinWaterTestList.size();
        }

        @Override
        public Object getItem(int position) {
            return skinWaterTestList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0, so rows can only be told apart by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // A new row is inflated only when the list offers no recycled view; otherwise the
            // holder stored in the recycled view's tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.test_history_wo_item, null);
                holder = new ViewHolder();
                holder.titleTV = (TextView) convertView.findViewById(R.id.title_tv);
                holder.timeTV = (TextView) convertView.findViewById(R.id.time_tv);
                holder.waterValueTV = (TextView) convertView.findViewById(R.id.waterValue);
                holder.oilValueTV = (TextView) convertView.findViewById(R.id.oilValue);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SkinTestHistory history = skinWaterTestList.get(position);
            int wScore = history.getMoistureTestScores();
            int oScore = history.getOilTestScores();
            holder.waterValueTV.setText("水分：" + wScore + "%");
            holder.oilValueTV.setText("油分：" + oScore + "%");
            holder.timeTV.setText(history.getCreateTime());

            // TestConfig computes the title from both scores and the current part, so the same
            // scores can give a different title for a different part.
            holder.titleTV.setText(TestConfig.getSymptomOfMoistureOilTest(wScore, oScore, mPart));

            return convertView;
        }
    }
}
