/*
 * Lists a user's cosmetic test records in a pull-to-refresh list and opens a detail screen for the
 * tapped record. initViewController wires up the list, the refresh and retry handlers, and then
 * calls loadData. loadData posts the next page number and, on success, adds that page's JSON items
 * to mRecordList before notifying CustomListAdapter. The shared fields pageNo, pageCount and
 * isLoading track paging and the state of the refresh gesture. Each row shows before and after
 * percentages as animated circular bars together with a sentence about the change. mRecordList is
 * created in initData and must exist before loadData or the adapter runs.
 */
package com.ld.standard.activity.test;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.TestConfig;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DateUtil;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.CircularProgressBar;
import com.ld.standard.view.LoadingView;
import com.ld.standard.view.RefreshView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 化妆品检测记录
 * Package：com.ld.standard.activity.test
 */
public class TestRecordCosmActivity extends BaseActivity {

    private CustomListAdapter mCustomListAdapter;
    /**
     * Holds the most recently started bar animation; each call to the four-argument animate
     * replaces it.
     */
    private ObjectAnimator mProgressBarAnimator;

    private RefreshView mPullDownListView;
    private AQuery aquery;
    /**
     * Rows shown by the adapter in the order the server sent them; cleared only when a reply
     * arrives while isLoading is 1.
     */
    private List<JSONObject> mRecordList;

    /**
     * Last page requested. loadData increments it before sending, so resetting it to 0 makes the
     * next request ask for page 1.
     */
    private int pageNo = 0;
    /**
     * pagesTotal from the last successful reply, compared with pageNo to decide whether the list
     * shows that more pages exist.
     */
    private int pageCount = 1;
    /**
     * Load state: 1 marks a fresh load that replaces the list, 0 is idle, and 2 is handled as
     * load-more in the reply code. It starts at 1, so refresh gestures are ended at once until the
     * first reply has been handled.
     */
    private int isLoading = 1;
    private int rid;

    @Override
    public void initLayout() {

        setContentView(R.layout.test_record_cosm_activity);
        aquery = new AQuery(this);

        // Read here so it is set before initViewController sends the first request.
        rid = getIntent().getIntExtra("rid", 0);
    }

    @Override
    public void initViewController() {
        mPullDownListView = (RefreshView) findViewById(R.id.pull_lv);
        mCustomListAdapter = new CustomListAdapter();
        mPullDownListView.setAdapter(mCustomListAdapter);
        mPullDownListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Position 0 is the list header, so row n is mRecordList entry n-1.
                        if (position - 1 >= 0) {
                            Intent intent = new Intent(TestRecordCosmActivity.this, TestRecordCosmDetailActivity.class);
                            // A record without batchNumber sends 0.
                            intent.putExtra("batchNumber", mRecordList.get(position - 1).optInt("batchNumber"));
                            startActivity(intent);
                        }
                    }
                });
        mPullDownListView.setOnRefreshListener(new RefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (hasInternet()) {
                    // A refresh gesture during an unfinished load is closed straight away instead
                    // of starting a second request.
                    if (isLoading != 0) {
                        mPullDownListView.onRefreshComplete();
                        mPullDownListView.setHasMore(true);
                        return;
                    }

                    // Resetting both fields makes loadData fetch page 1 and replace the rows.
                    isLoading = 1;
                    pageNo = 0;
                    loadData();
                } else {
                    mPullDownListView.onRefreshComplete();
                    mPullDownListView.setHasMore(true);
                }
            }

            @Override
            public void onLoadMore() {
                // Load-more never sends a request; it ends the gesture and reports that no more
                // items exist.
                mPullDownListView.onLoadMoreComplete();
                mPullDownListView.setHasMore(false);
            }

        });

        // mLoadingView is inherited and wraps the list, so it can show loading, empty, error or
        // offline states in its place.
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

        // The first load uses the same reset as a refresh.
        pageNo = 0;
        isLoading = 1;
        loadData();
    }

    public void loadData() {
        // Sends userId, the incremented page number and a fixed page size of 20. Example: after a
        // reset pageNo is 0, so the request asks for page 1 and pageNo becomes 1.
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId", rid);
            params.put("pageNo", "" + (++pageNo));
            params.put("pageSize", "20");
            HttpRestClient.post(Urls.TEST_RECORD_COSMETIC_DATA_URL, params,
                    new JsonHttpResponseCallback() {

                        @Override
                        public void callback(int code, JSONObject response) {

                            // A null reply shows the error view, ends any pending gesture and
                            // returns to idle so a later refresh or retry can run; both of those
                            // reset pageNo first.
                            if (response == null) {
                                mLoadingView.showExceptionView();
                                changeRefreshView();
                                isLoading = 0;
                                return;
                            }
                            int result = response.optInt("result");
                            JSONObject datas = response.optJSONObject("datas");
                            if (result != 0 && datas != null) {
                                // Only a fresh load clears old rows; a reply handled as load-more
                                // is appended.
                                if (isLoading == 1) {
                                    mRecordList.clear();
                                }

                                JSONArray jsonArray = datas.optJSONArray("pageItems");
                                // A missing pagesTotal gives 0, so the list reports no further
                                // pages.
                                pageCount = datas.optInt("pagesTotal");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mRecordList.add(jsonArray
                                                .optJSONObject(i));
                                    }
                                }
                                mCustomListAdapter.notifyDataSetChanged();

                                if (isLoading == 1) {
                                    mPullDownListView.onRefreshComplete();
                                    // Example: pagesTotal 3 after page 1 gives 3 > 1, so more
                                    // pages are shown as available; after page 3 the check is
                                    // false.
                                    if (pageCount > pageNo) {
                                        mPullDownListView
                                                .setHasMore(true);
                                    } else {
                                        mPullDownListView
                                                .setHasMore(false);
                                    }
                                } else if (isLoading == 2) {
                                    mPullDownListView.onLoadMoreComplete();
                                    if (pageCount > pageNo) {
                                        mPullDownListView
                                                .setHasMore(true);
                                    } else {
                                        mPullDownListView
                                                .setHasMore(false);
                                    }
                                }
                                // Back to idle so refresh gestures start a request again.
                                isLoading = 0;

                                // An empty result after a successful reply shows the not-tested
                                // message instead of the list.
                                if (mRecordList.size() > 0) {
                                    mLoadingView.showLoadingFinishView();
                                } else {
                                    mLoadingView
                                            .showMsgView("您还没有进行测试");
                                }

                            } else {
                                // A zero result or missing datas shows the server's info text,
                                // then the error view, and returns to idle.
                                AppManager
                                        .showToastMessage(""
                                                + response
                                                .optString("info"));

                                mLoadingView.showExceptionView();
                                changeRefreshView();
                                isLoading = 0;
                            }
                        }

                    });
        } else {
            // Offline, no request is sent and pageNo is not advanced; the offline view replaces
            // the list only when no rows are loaded, otherwise the existing rows stay visible.
            if (mRecordList.size() == 0) {
                mLoadingView.showInternetOffView();
            }
        }
    }

    /**
     * Ends whichever gesture isLoading says is pending, so it must be called before isLoading is
     * reset to 0, after which it does nothing.
     */
    private void changeRefreshView() {
        if (isLoading == 1) {
            mPullDownListView.onRefreshComplete();
        } else if (isLoading == 2) {
            mPullDownListView.onLoadMoreComplete();
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Created here because loadData and every adapter method read this list.
        mRecordList = new ArrayList<JSONObject>();
    }

    /**
     * Caches a row's views so a recycled convertView skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView titleTV;
        TextView timeTV;
        TextView resultTV;
        TextView partTV;
        TextView desc1TV;
        TextView desc2TV;
        TextView waterValueTV;
        TextView oilValueTV;
        CircularProgressBar waterBar;
        CircularProgressBar oilBar;

    }

    /**
     * Reads mRecordList directly on every call, so changes appear once notifyDataSetChanged is
     * called.
     */
    private class CustomListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CustomListAdapter() {
            inflater = LayoutInflater.from(TestRecordCosmActivity.this);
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
            // Ids are not used; the click handler reads the record by its position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // New rows are inflated and their bar stroke width is set to 10dp converted to pixels
            // once; recycled rows reuse the holder stored in the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.test_history_cosm_item, null);

                holder = new ViewHolder();
                holder.titleTV = (TextView) convertView.findViewById(R.id.title_tv);
                holder.timeTV = (TextView) convertView.findViewById(R.id.time_tv);
                holder.resultTV = (TextView) convertView.findViewById(R.id.test_cos_result_tv);
                holder.waterValueTV = (TextView) convertView.findViewById(R.id.waterValue);
                holder.oilValueTV = (TextView) convertView.findViewById(R.id.oilValue);
                holder.partTV = (TextView) convertView.findViewById(R.id.part_tv);
                holder.desc1TV = (TextView) convertView.findViewById(R.id.desc1_tv);
                holder.desc2TV = (TextView) convertView.findViewById(R.id.desc2_tv);
                holder.waterBar = (CircularProgressBar) convertView
                        .findViewById(R.id.water_progress_bar);
                holder.oilBar = (CircularProgressBar) convertView
                        .findViewById(R.id.oil_progress_bar);

                holder.waterBar.setCircleStrokeWidth(DipUtil.dip2px(
                        TestRecordCosmActivity.this, 10));
                holder.oilBar.setCircleStrokeWidth(DipUtil.dip2px(
                        TestRecordCosmActivity.this, 10));

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // This position is 0-based into mRecordList, unlike the click handler's position,
            // which counts the header.
            JSONObject jsonObject = mRecordList.get(position);

            String cosmeticName = jsonObject.optString("cosmeticName");
            String function = "";
            // createTime is in seconds and is turned into milliseconds. For example, "12" becomes
            // 12000. A missing value gives 0.
            long createTime = StrUtil.nullToLong(jsonObject.optString("createTime")) * 1000;
            int testFunction = jsonObject.optInt("testFunction");
            boolean isWater = false;
            String realValueStr;
            int valueBefore = jsonObject.optInt("value1");
            int valueAfter = jsonObject.optInt("value2");
            int realValue;

            holder.titleTV.setText(cosmeticName);
            // The server's part codes are 1-based; TestConfig.PARTS is 0-based.
            int part = jsonObject.optInt("testPart") - 1;
            // Codes outside 1..3, including a missing testPart that becomes -1, leave partTV
            // unchanged.
            if (part >= 0 && part <= 2) {
                holder.partTV.setText(Html.fromHtml("测试部位：<font color='#ff5971'>"
                        + TestConfig.PARTS[part] + "</font>"));
            }
            holder.timeTV.setText(DateUtil.getYMDStr(createTime));

            // testFunction 1 is a moisture test and 2 an oil test; any other value leaves function
            // empty and follows the oil branch below.
            if (testFunction == 1) {
                isWater = true;
                function = "水分";
            } else if (testFunction == 2) {
                function = "油分";
            }

            holder.desc1TV.setText("护肤前" + function);
            holder.desc2TV.setText("护肤后" + function);

            // Values are percentages, so dividing by 100 gives the bar's 0..1 progress, for
            // example 45 becomes 0.45 over 1000 ms; waterBar always shows the before value and
            // oilBar the after value.
            animate(holder.waterBar, null, (float) valueBefore / 100, 1000);
            animate(holder.oilBar, null, (float) valueAfter / 100, 1000);

            holder.waterValueTV.setText("" + valueBefore + "%");
            holder.oilValueTV.setText("" + valueAfter + "%");


            // A positive difference selects the increase word and a negative one the decrease
            // word. Example: before 40 and after 55 give 15, shown as an increase of 15%.
            realValue = valueAfter - valueBefore;

            if (realValue > 0) {  // 增加
                realValueStr = "增加";

            } else if (realValue < 0) { // 减少
                realValueStr = "减少";

            } else {
                realValueStr = null;
            }
            // Moisture rows use the no-added-moisture sentence when nothing changed and colour
            // both bars with the water colour; all other rows use oil wording and the oil colour.
            if (isWater) {
                if (realValue == 0) {
                    holder.resultTV.setText(Html
                            .fromHtml("<font color='#ff5971'>" + cosmeticName
                                    + "</font> 没有为您的肌肤增加水分"
                            ));

                } else {
                    holder.resultTV
                            .setText(Html.fromHtml("<font color='#ff5971'>"
                                    + cosmeticName + "</font> 为你的肌肤"
                                    + realValueStr + "了 <font color='#fc5780'>"
                                    + Math.abs(realValue) + "%" + function
                                    + "</font>"));
                    holder.resultTV.setText(Html.fromHtml("<font color='#ff5971'>" + cosmeticName + "</font> 为你的肌肤"
                                    + realValueStr + "了" + function + Math.abs(realValue) + "%"
                    ));

                }

                holder.waterBar.setProgressColor(getResources().getColor(
                        R.color.water));
                holder.oilBar.setProgressColor(getResources().getColor(
                        R.color.water));
            } else {
                if (realValue == 0) {
                    holder.resultTV.setText(Html
                            .fromHtml("<font color='#ff5971'>" + cosmeticName
                                    + "</font> 没有为您的肌肤减少油分"
                            ));

                } else {
                    holder.resultTV.setText(Html.fromHtml("<font color='#ff5971'>"
                                    + cosmeticName + "</font> 为你的肌肤"
                                    + realValueStr + "了" + function + Math.abs(realValue) + "%"
                    ));

                }
                holder.waterBar.setProgressColor(getResources().getColor(
                        R.color.oil));
                holder.oilBar.setProgressColor(getResources().getColor(
                        R.color.oil));
            }

            return convertView;
        }

    }

    /**
     * Picks a random target between 0 and 2 and a 3000 ms duration, then hands both to the
     * four-argument overload.
     */
    private void animate(final CircularProgressBar progressBar,
                         final Animator.AnimatorListener listener) {
        final float progress = (float) (Math.random() * 2d);
        int duration = 3000;

        animate(progressBar, listener, progress, duration);
    }

    /**
     * On Honeycomb and later, animates the bar's progress property to the target value; on older
     * platforms it sets the value at once.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animate(final CircularProgressBar progressBar,
                         final Animator.AnimatorListener listener, final float progress, final int duration) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With a single value, ObjectAnimator starts from the property's current value, which
            // it reads through the bar's progress getter.
            mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
            mProgressBarAnimator.setDuration(duration);

            mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(final Animator animation) {
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Sets the exact target value once the animation ends.
                    progressBar.setProgress(progress);
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {
                }

                @Override
                public void onAnimationStart(final Animator animation) {
                }
            });
            // An optional caller listener is added next to the internal one rather than replacing
            // it.
            if (listener != null) {
                mProgressBarAnimator.addListener(listener);
            }
            mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    // Each frame passes the animated value to the bar.
                    progressBar.setProgress((Float) animation.getAnimatedValue());
                }
            });
            mProgressBarAnimator.start();
        } else {
            progressBar.setProgress(progress);
        }
    }

}
