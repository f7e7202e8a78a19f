/*
 * Lists the user's test persons as a paged pull-to-refresh list, with an entry for the current
 * user put first. Retry, refresh, load-more and onResume all go through loadData, which advances
 * pageNo and posts to the list URL. handleDataCallback appends the returned rows, records
 * pageCount, closes the active indicator and sets isLoading back to 0. isLoading is the shared
 * mode flag: refresh and load-more do nothing while a request is in flight. Tapping a row saves
 * that person's name, image and id in preferences and closes the screen; the row's detail icon
 * opens PersonDetailActivity.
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

public class PersonListActivity extends BaseActivity {

	/**
	 * Rows backing the adapter, in display order; after a first-page load, index 0 is the
	 * current-user entry.
	 */
	private List<JSONObject> mPersonList;
	private CustomListAdapter mCustomListAdapter;
	/**
	 * Request mode: 0 idle, 1 first page or refresh, 2 load more.
	 */
	private int isLoading = 1;
	/**
	 * Total pages from the last reply's "pagesTotal"; compared with pageNo to decide whether more
	 * pages remain.
	 */
	private int pageCount = 1;
	/**
	 * Last page requested; loadData increments it before sending, so after a reset to 0 the
	 * request asks for page 1.
	 */
	private int pageNo = 0;
	private RefreshView mRefreshView;

	@Override
	public void initLayout() {

		super.initLayout();

		setContentView(R.layout.personlist_activity);
		
	}
	
	@Override
	public void initData() {
		super.initData();

		mPersonList = new ArrayList<JSONObject>();

	}
	
	@Override
	public void initViewController() {
		super.initViewController();

		mCustomListAdapter = new CustomListAdapter();

		mRefreshView = (RefreshView) findViewById(R.id.pull_lv);
		mRefreshView.setMoreTips("");
		mRefreshView.setMoreVisibility(View.INVISIBLE);
		mRefreshView.setAdapter(mCustomListAdapter);
		
		mLoadingView = new LoadingView(this, mRefreshView);
		// Retry from the error or offline view restarts at page 1 in refresh mode.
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

				// View position 0 is not a data row here, so position 1 maps to mPersonList index
				// 0, the current-user entry.
				if (position - 1 >= 0) {

					JSONObject personModel = mPersonList.get(position - 1);

					PreferencesUtil.saveUserPreferences("selectedTestPersonName",personModel.optString("nickname"));
					PreferencesUtil.saveUserPreferences("selectedTestPersonImg",personModel.optString("headerimg"));
					PreferencesUtil.saveUserPreferences("selectedTestPersonID",""+personModel.optInt("rid"));

					finish();

				}

			}
		});

		mRefreshView.setOnRefreshListener(new RefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (hasInternet()) {
					// A refresh while another request is running just closes the header, so
					// requests never overlap.
					if (isLoading != 0) {
						mRefreshView.onRefreshComplete();
						mRefreshView.setHasMore(true);
					} else {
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
					if (isLoading == 0) {
						// Loads the next page only when idle and pages remain; for example, pageNo
						// 2 with pageCount 2 closes the footer and reports no more pages.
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
		
		// Initial state; the first request is made by onResume.
		pageNo = 0;
		pageCount = 1;
		isLoading = 1;

	}

	public void onAddPersonListener(View v) {

		Intent intent = new Intent(this, PersonCreateActivity.class);
		intent.putExtra("currentType",PersonCreateActivity.PERSONTYPEADD);
		startActivity(intent);

	}

	/**
	 * Closes whichever indicator matches the mode of the request that just ended.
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
			// Pre-increment: pageNo 0 sends "1", pageNo 1 sends "2". The offline branch leaves
			// pageNo unchanged.
			params.put("pageNo", "" + ++pageNo);
			params.put("pageSize", "20");
			params.put("uid",PreferencesUtil.getUserPreferences("userId"));
			HttpRestClient.post(Urls.TEST_PERSON_LIST, params, new handleDataCallback());
		} else {
			mLoadingView.showInternetOffView();
		}
	}

	@Override
	public void onLeftClickListener(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each return to this screen reloads from page 1, so a person added through
		// onAddPersonListener appears.
		isLoading = 1;
		pageNo = 0;
		mLoadingView.showLoadingView();
		loadData();

	}

	/**
	 * Row views cached in the convertView tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		CircleImageView headIV;
		TextView titleTV;
		ImageView detailIV;
	}

	/**
	 * Reads mPersonList directly, so notifyDataSetChanged must follow every change to it.
	 */
	private class CustomListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CustomListAdapter() {
			inflater = LayoutInflater.from(PersonListActivity.this);
		}

		@Override
		public int getCount() {
			return mPersonList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPersonList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.person_list_item, null);
				holder = new ViewHolder();
				holder.headIV = (CircleImageView) convertView.findViewById(R.id.image);
				holder.titleTV = (TextView) convertView.findViewById(R.id.title);
				holder.detailIV = (ImageView) convertView.findViewById(R.id.flag_btn);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject personModel = mPersonList.get(position);

			PicassoUtil.loadImage(PersonListActivity.this,personModel.optString("headerimg"),R.drawable.home_touxiang,holder.headIV);

			holder.titleTV.setText(personModel.optString("nickname"));

			final int personId = personModel.optInt("rid");

			// The listener is set again on every bind, so a recycled row opens the person now
			// shown in it, not the one it first held.
			holder.detailIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PersonListActivity.this, PersonDetailActivity.class);
					intent.putExtra("rid", personId);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}

	private class handleDataCallback extends JsonHttpResponseCallback {

		@Override
		public void callback(int statusCode, JSONObject data) {

			if (data == null) {
				// Back to idle so a later refresh or load-more can run again, and the failed page
				// is asked for again.
				changeRefreshView();
				isLoading = 0;
				pageNo--;
				mLoadingView.showExceptionView();
			} else {
				JSONObject jsonData = data.optJSONObject("datas");

				// The list is cleared when the reply arrives, not when the request starts, so old
				// rows stay visible until page 1 comes back.
				if (isLoading == 1) {
					mPersonList.clear();

					// The current user is always listed first
					JSONObject jsonObject = new JSONObject();

					try {
						jsonObject.put("nickname","\u6211");
						jsonObject.put("headerimg",PreferencesUtil.getUserPreferences("headerImg"));
						// The current-user entry uses the stored user id as its rid, and that id
						// is what a tap on it saves.
						jsonObject.put("rid",PreferencesUtil.getUserPreferences("userId"));
						mPersonList.add(jsonObject);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// Without "pageItems", pageCount keeps its old value, but the indicator is still
				// closed and the mode reset so that later requests can run.
				JSONArray jsonArray = jsonData != null ? jsonData.optJSONArray("pageItems") : null;

				if (jsonArray != null) {
					int length = jsonArray.length();
					pageCount = jsonData.optInt("pagesTotal");
					for (int i = 0; i < length; i++) {
						JSONObject eachJson = jsonArray.optJSONObject(i);
						mPersonList.add(eachJson);
					}

					if (isLoading == 1) {
						mRefreshView.onRefreshComplete();
						// For example, with pagesTotal 3, page 1 leaves "more" on, while after
						// page 3 the check 3 > 3 fails and "more" turns off.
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
					isLoading = 0;

				} else {
					if (isLoading == 1) {
						mRefreshView.onRefreshComplete();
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
					isLoading = 0;
				}

				mCustomListAdapter.notifyDataSetChanged();

				// The tip is shown only while this stored value converts to 0 or less; saving "1"
				// below keeps it from showing again.
				int firstTestPerson = StrUtil.nullToInt(PreferencesUtil.getUserPreferences("firstTestPerson"));

				final TextView tipsView = (TextView)findViewById(R.id.test_skin_show_tips_tv);

				if(firstTestPerson <= 0){

					// Place the one-time tip below the list rows
					int topTips = DipUtil.dip2px(PersonListActivity.this, 50) * (mPersonList.size() + 2);
					// Needs the tip's parent to be a RelativeLayout. For example, with 3 entries
					// the margin is 50dp × 5 = 250dp, converted to pixels.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipsView.getLayoutParams();
					layoutParams.setMargins(0,topTips,0,0);
					tipsView.setLayoutParams(layoutParams);

					PreferencesUtil.saveUserPreferences("firstTestPerson", "1");
					tipsView.setVisibility(View.VISIBLE);


				}else{

					tipsView.setVisibility(View.GONE);

				}

				// Clears the loading overlay once a reply has been handled.
				mLoadingView.showLoadingFinishView();

			}

		}

		/**
		 * Transport failures show the retry view, and retrying starts again from page 1.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			mLoadingView.showExceptionView();
		}
	}

}
