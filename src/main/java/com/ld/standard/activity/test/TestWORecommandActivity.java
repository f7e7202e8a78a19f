/*
 * Builds a product recommendation screen from a JSON array passed in the "listString" intent
 * extra. initViewController parses the extra into mProductList, then initContentLY appends views
 * to contentLY: for each group, a title row, then rows of two product cells, each row followed by
 * a spacer. Tapping a filled cell opens ProductDetailActivity with that product's id and this
 * activity's "navImg" extra. initData must run before initViewController, because the list it
 * creates is filled there.
 */
package com.ld.standard.activity.test;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.news.ProductDetailActivity;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DipUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试穿模块推荐界面
 */
public class TestWORecommandActivity extends BaseActivity {
	/**
	 * Top-level array entries, one per titled group; each may carry a "list" array of products.
	 */
	private List<JSONObject> mProductList;
	private String listString;
	/**
	 * Container that receives every generated view, in the order they are built.
	 */
	private LinearLayout contentLY;

	@Override
	/**
	 * 初始化布局
	 */
	public void initLayout() {
		super.initLayout();
		setContentView(R.layout.test_wo_recommand_activity);
	}

	@Override
	/**
	 * 初始化数据
	 */
	public void initData() {
		super.initData();
		mProductList = new ArrayList<JSONObject>();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	/**
	 * 初始化视图
	 */
	public void initViewController() {
		super.initViewController();
		contentLY = (LinearLayout) findViewById(R.id.pull_lv);
		listString = getIntent().getStringExtra("listString");
		// A missing or empty extra and a JSON parse failure show the same toast and render
		// nothing.
		if (listString != null && listString.length() > 0) {
			JSONArray productArray = null;
			try {
				productArray = new JSONArray(listString);
			} catch (JSONException e) {
				AppManager.showToast("暂无产品推荐");
				return;
			}
			for (int i = 0; i < productArray.length(); i++) {
				JSONObject object = productArray.optJSONObject(i);
				mProductList.add(object);
			}
			initContentLY();
		} else {
			AppManager.showToast("暂无产品推荐");
		}
	}

	/**
	 * Walks mProductList in order, so groups and their rows appear on screen in array order;
	 * relies on contentLY already being found.
	 */
	private void initContentLY() {
		for (int i = 0; i < mProductList.size(); i++) {
			JSONObject serialProduct = mProductList.get(i);
			TextView titleView = new TextView(this);
			titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			titleView.setPadding(DipUtil.dip2px(this, 20), DipUtil.dip2px(this, 10), DipUtil.dip2px(this, 10),
					DipUtil.dip2px(this, 10));
			titleView.setTextColor(getResources().getColor(R.color.white));
			titleView.setTextSize(18);
			titleView.setText(serialProduct.optString("suitname"));
			contentLY.addView(titleView);
			JSONArray products = serialProduct.optJSONArray("list");
			if (products != null && products.length() > 0) {
				// two products per row
				int rows = products.length() / 2 + products.length() % 2;
				for (int k = 0; k < rows; k++) {
					View subItem = inflater.inflate(R.layout.test_wo_recommand_item, null);
					contentLY.addView(subItem);
					aquery = new AQuery(subItem);
					// Row k shows products k*2 on the left and k*2+1 on the right.
					int index = k * 2;
					JSONObject product1 = products.optJSONObject(index);
					if (product1 != null) {
						String title = product1.optString("title");
						aquery.id(R.id.title1_tv).text(title);
						PicassoUtil.loadImage(this, product1.optString("faceimg"), aquery.id(R.id.img1_iv).getImageView());
						RelativeLayout rll1 = (RelativeLayout) subItem.findViewById(R.id.rll1);
						// Copied into a final local so the click listener captures this cell's id;
						// optLong yields 0 when "id" is absent.
						final long productId = product1.optLong("id");
						rll1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(TestWORecommandActivity.this, ProductDetailActivity.class);
								intent.putExtra("productId", productId);
								// navImg is read from this activity's own intent at click time and
								// passed through unchanged.
								intent.putExtra("navImg", getIntent().getStringExtra("navImg"));
								startActivity(intent);
							}
						});
					}
					RelativeLayout rll2 = (RelativeLayout) subItem.findViewById(R.id.rll2);
					// With an odd count the last row has no right product (index 5 is not below 5
					// in the example), so the cell is made INVISIBLE, keeping its space in the
					// row.
					if ((index + 1) < products.length()) {
						JSONObject product2 = products.optJSONObject(index + 1);
						if (product2 != null) {
							String title = product2.optString("title");
							aquery.id(R.id.title2_tv).text(title);
							PicassoUtil.loadImage(this, product2.optString("faceimg"), aquery.id(R.id.img2_iv).getImageView());

							final long productId = product2.optLong("id");
							rll2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(TestWORecommandActivity.this, ProductDetailActivity.class);
									intent.putExtra("productId", productId);
									intent.putExtra("navImg", getIntent().getStringExtra("navImg"));
									startActivity(intent);
								}
							});
						} else {
							rll2.setVisibility(View.INVISIBLE);
						}
					} else {
						rll2.setVisibility(View.INVISIBLE);
					}
					View lineView = new View(this);
					lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// Height is overridden after the params are attached, giving a fixed 20dp
					// transparent gap below each row.
					lineView.getLayoutParams().height = DipUtil.dip2px(this, 20);
					lineView.setBackgroundColor(getResources().getColor(R.color.transparent));
					contentLY.addView(lineView);
				}
			}
		}

	}

	@Override
	public void onLeftClickListener(View v) {
		// The header's left button closes this screen.
		finish();

	}
}
