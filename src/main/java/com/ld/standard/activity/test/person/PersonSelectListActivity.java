/*
 * Shows a paged, pull-to-refresh list of people from Urls.TEST_PERSON_LIST, with the current user
 * pinned first, and opens TestRecordActivity for the tapped person's rid. The isLoading field is
 * shared by the listeners, loadData and the response callback. It holds 0 when idle, 1 for a
 * reload from page 1 and 2 for a next-page load. Its value decides whether a response replaces or
 * extends mPersonList and which RefreshView completion is signalled. loadData advances pageNo
 * before each request, pageCount comes from the server's pagesTotal, and onResume starts a fresh
 * reload whenever the screen returns.
 */
package com.ld.standard.activity.test.person;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.test.TestRecordActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.CircleImageView;
import com.ld.standard.view.LoadingView;
import com.ld.standard.view.RefreshView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSelectListActivity extends BaseActivity {

	/**
	 * Starts at 1 so one page is assumed until a response supplies pagesTotal.
	 */
	private int pageCount = 1;//页面总数
	/**
	 * Last page requested; 0 means none yet, because loadData increments it before sending.
	 */
	private int pageNo = 0; //当前页数
	private int isLoading = 1; //是否在刷新数据  0：没有刷新   1：正在刷新   2 ：正在加载更多
	private CustomListAdapter mCustomListAdapter;
	private RefreshView mRefreshView;
	/**
	 * Rows backing the adapter: after a reload, entry 0 is the current user's own row and server
	 * items follow in page order.
	 */
	private List<JSONObject> mPersonList;

	public void initLayout() {
		super.initLayout();
		setContentView(R.layout.personlist_select_activity);
	}
	@Override
	public void initData() {
		super.initData();
		mPersonList = new ArrayList<>();
	}

	public void initViewController() {
		super.initViewController();
		mCustomListAdapter = new CustomListAdapter();
		mRefreshView = (RefreshView) findViewById(R.id.pull_lv);
		mRefreshView.setMoreTips("");
		mRefreshView.setMoreVisibility(View.INVISIBLE);
		mRefreshView.setAdapter(mCustomListAdapter);
		// The loading view wraps the list; tapping it, for example on the error or offline view,
		// restarts from page 1.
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of mPersonList indexes: position 0 is ignored and
				// position 3 opens entry 2.
				if(position-1 >=0) {
					int rid = mPersonList.get(position-1).optInt("rid");
					Intent intent = new Intent(PersonSelectListActivity.this, TestRecordActivity.class);
					intent.putExtra("rid",rid);
					startActivity(intent);
				}
			}
		});

		mRefreshView.setOnRefreshListener(new RefreshView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (hasInternet()) {
					// A request is already running, so the pull is just closed and no second
					// request starts.
					if (isLoading != 0) {
						mRefreshView.onRefreshComplete();
						mRefreshView.setHasMore(true);
					} else {
						isLoading = 1;
						pageNo = 0;
						loadData();
					}
				} else {
					// Offline, the pull is closed and load-more stays enabled.
					mRefreshView.onRefreshComplete();
					mRefreshView.setHasMore(true);
				}
			}
			@Override
			public void onLoadMore() {
				if (hasInternet()) {
					// Load-more only starts from idle; while a request runs the call does nothing.
					if (isLoading == 0) {
						// Stops once the last page requested reaches pageCount, for example page 3
						// when pagesTotal is 3, or at the cap of 10000 pages.
						if (pageNo < pageCount && pageNo < 100 * 100) {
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
		// Starting state for the first request made in onResume: nothing requested yet, one page
		// assumed, and the next response treated as a reload.
		pageNo = 0;
		pageCount = 1;
		isLoading = 1;
	}

	/**
	 * Closes whichever RefreshView indicator matches the running request; used when a response
	 * carries no JSON.
	 */
	private void changeRefreshView() {
		if (isLoading == 1) {
			mRefreshView.onRefreshComplete();
		} else if (isLoading == 2) {
			mRefreshView.onLoadMoreComplete();
		}
	}

	private void loadData(){
		if(hasInternet()) {
			RequestParams params = new RequestParams();
			// Pre-increment: a reload with pageNo 0 asks for page 1, and each load-more asks for
			// the page after the last one, 20 rows per page.
			params.put("pageNo", ++pageNo +"");
			params.put("pageSize", 20 + "");
			params.put("uid",PreferencesUtil.getUserPreferences("userId"));
			HttpRestClient.post(Urls.TEST_PERSON_LIST, params, new handleDataCallback());
		}else{
			// No request is sent; the offline view's click listener retries from page 1.
			mLoadingView.showInternetOffView();
		}
	}

	@Override
	public void onLeftClickListener(View v) {
		finish();
	}

	private class handleDataCallback extends JsonHttpResponseCallback {

		@Override
		public void callback(int statusCode, JSONObject json) {
			// No JSON: the pending indicator is closed and the state returns to idle before the
			// error view is shown.
			if(json == null){
				changeRefreshView();
				isLoading = 0;
				mLoadingView.showExceptionView();
			}else{
				JSONObject datas = json.optJSONObject("datas");
				// A reload clears the rows and rebuilds the self row from the stored headerImg and
				// userId before the page items are added.
				if(isLoading == 1){
					mPersonList.clear();
					JSONObject object = new JSONObject();
					try {
						object.put("nickname","我");
						object.put("headerimg",PreferencesUtil.getUserPreferences("headerImg"));
						object.put("rid",PreferencesUtil.getUserPreferences("userId"));
						mPersonList.add(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// If datas or pageItems is missing, pageCount and the rows are left as they are,
				// but the indicator is still closed and has-more is worked out again below.
				JSONArray personArray = datas != null ? datas.optJSONArray("pageItems") : null;
				if(personArray !=null){
					pageCount = datas.optInt("pagesTotal");
					for (int i = 0; i < personArray.length(); i++){
						JSONObject jsonObj = personArray.optJSONObject(i);
						mPersonList.add(jsonObj);
					}
					mCustomListAdapter.notifyDataSetChanged();
					if(isLoading == 1){
						mRefreshView.onRefreshComplete();
						// More pages remain while pageCount exceeds the page just loaded: with
						// pagesTotal 3, page 2 keeps load-more on and page 3 turns it off.
						if(pageCount > pageNo){
							mRefreshView.setHasMore(true);
						}else{
							mRefreshView.setHasMore(false);
						}
					}else if(isLoading == 2){
						mRefreshView.onLoadMoreComplete();
						if(pageCount > pageNo){
							mRefreshView.setHasMore(true);
						}else{
							mRefreshView.setHasMore(false);
						}
					}
					// Back to idle, so later pulls and load-more calls are accepted.
					isLoading = 0;
				}else {
					if(isLoading == 1){
						mRefreshView.onRefreshComplete();// 刷新完成
						if(pageCount > pageNo){
							mRefreshView.setHasMore(true);
						}else{
							mRefreshView.setHasMore(false);
						}
					}else if(isLoading == 2){
						mRefreshView.onLoadMoreComplete();// 加载更多完成
						if(pageCount > pageNo){
							mRefreshView.setHasMore(true);
						}else{
							mRefreshView.setHasMore(false);
						}
					}
					isLoading = 0;
				}

				// The tips view is shown only while the stored firstTestPerson flag is zero or
				// less; saving the flag as 1 hides it on later responses.
				int firstTestPerson = StrUtil.nullToInt(PreferencesUtil.getUserPreferences("firstTestPerson"));
				TextView tips = (TextView)findViewById(R.id.test_skin_show_tips_tv);
				if(firstTestPerson <=0){
					// The tip is pushed down 50dp for each row plus two: with 3 rows its top
					// margin is 5 × 50dp, converted to pixels.
					int heightNum = mPersonList.size() + 2;
					int margin = DipUtil.dip2px(PersonSelectListActivity.this, 50) * heightNum;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tips.getLayoutParams();
					params.setMargins(0,margin,0,0);
					tips.setLayoutParams(params);
					PreferencesUtil.saveUserPreferences("firstTestPerson","1");
					tips.setVisibility(View.VISIBLE);
				}else{
					tips.setVisibility(View.GONE);
				}
				mLoadingView.showLoadingFinishView();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// On a transport failure the error view is shown, and its click listener retries from
			// page 1.
			mLoadingView.showExceptionView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads from page 1, with the loading view up until the
		// response arrives.
		isLoading = 1;
		pageNo = 0;
		mLoadingView.showLoadingView();
		loadData();
	}

	/**
	 * ListView的Adapter
	 */
	private class CustomListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public CustomListAdapter() {
			inflater = LayoutInflater.from(PersonSelectListActivity.this);
		}

		@Override
		public int getCount() { return mPersonList.size(); }
		@Override
		public Object getItem(int position) {
			return mPersonList.get(position);
		}
		@Override
		public long getItemId(int id) { return 0; }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, so findViewById runs only when
			// a row is first inflated.
			if(view == null){
				view = inflater.inflate(R.layout.person_list_select_item, null);
				holder = new ViewHolder();
				holder.headIV = (CircleImageView) view.findViewById(R.id.image);
				holder.titleTV = (TextView) view.findViewById(R.id.title);
				holder.detailIV = (ImageView) view.findViewById(R.id.flag_btn);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			JSONObject personModel = mPersonList.get(position);
			// optString yields an empty string for a missing headerimg or nickname.
			PicassoUtil.loadImage(PersonSelectListActivity.this,personModel.optString("headerimg"),R.drawable.home_touxiang,holder.headIV);
			holder.titleTV.setText(personModel.optString("nickname"));
			return view;
		}
	}
	static class ViewHolder {
		CircleImageView headIV;
		TextView titleTV;
		ImageView detailIV;
	}
}
