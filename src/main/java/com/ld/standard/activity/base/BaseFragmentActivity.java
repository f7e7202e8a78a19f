/*
 * Base activity that subclasses extend by overriding hook methods: onCreate builds the AQuery
 * helper and inflater, then calls initLayout, initData and initViewController in that fixed order.
 * It also keeps one lazily created loading dialog, hides the soft keyboard, and checks
 * connectivity. Every startActivity and finish call gets a slide animation, and activity results
 * are passed on to a fragment tagged "share". Most lifecycle callbacks log the concrete class
 * name.
 */
package com.ld.standard.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.Logger;
import com.ld.standard.view.LoadingView;

import org.json.JSONObject;

public abstract class BaseFragmentActivity extends FragmentActivity{
	public AQuery aquery;// 请求ANDROIDQUERY对象
	public LayoutInflater inflater;
	public LoadingView mLoadingView;
	/**
	 * Created with the instance, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	public Handler handler = new Handler();
	public Dialog dialog;

	/**
	 * Fetched in the field initializer, before onCreate runs; onActivityResult uses it to find the
	 * "share" fragment.
	 */
	public FragmentManager manager = this.getSupportFragmentManager();


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aquery = new AQuery(this);
		inflater = LayoutInflater.from(this);
		// Layout must come first so findViewById in initViewController finds views, and initData
		// runs before it so intent values are already read.
		initLayout();
		initData();
		initViewController();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/***
	 * 初始化布局
	 */
	public void initLayout() {
	}

	/****
	 * 初始化数据
	 */
	public void initData() {
	}

	/***
	 * 初始View controller
	 */
	public void initViewController() {

	}

	/***
	 * 隐藏键盘
	 */
	public void hideKeyBoard() {
		// With no focused view there is no window token, so nothing is hidden.
		if (getCurrentFocus() != null)
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/****
	 * 左侧点击，关闭当前页面
	 */
	public void onLeftClickListener(View v){

		// finish is overridden below, so this also plays the left-to-right animation.
		finish();
	}
	/****
	 * 右侧点击
	 */
	public void onRightClickListener(View v){

	}

	/****
	 * json回掉结果处理
	 */
	public void handleMessage(JSONObject msg){

	}

	public void showDialog(){
		// The dialog is built once and reused, so the text passed on the first call is the one
		// every later call shows.
		if(dialog==null){
			dialog=AppManager.showDialog(BaseFragmentActivity.this, "");
		}
		dialog.show();
	}

	public void showDialog(String str,String str1){
		if(dialog==null){
			dialog=AppManager.showDialog(BaseFragmentActivity.this, str);
		}
		dialog.show();
	}

	public void showDialogOff(){
		// Does nothing if no dialog was ever created.
		if(dialog!=null){
			dialog.dismiss();
		}
	}

	public boolean hasInternet() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Returns false for no active network or a disconnected one; any connected network,
		// roaming included, gives true.
		if ((networkInfo == null) || !networkInfo.isConnected()) {
			return false;
		} else {
			if (networkInfo.isRoaming()) {
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results also reach the fragment tagged "share" when one is attached.
		if(manager.findFragmentByTag("share")!=null){
			manager.findFragmentByTag("share").onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 动画效果 从右到左
	 */
	public void rightToLeft() {
		this.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	/**
	 * 动画效果 从左到右
	 */
	public void leftToRight() {
		this.overridePendingTransition(
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	@Override
	public void startActivity(Intent intent){
		// overridePendingTransition takes effect only when called right after startActivity or
		// finish, hence the order in both overrides.
		super.startActivity(intent);
		rightToLeft();
	}
	@Override
	public void finish(){
		super.finish();
		leftToRight();
	}

	protected void onStart() {
		super.onStart();
		Logger.i(getClass().getSimpleName()+"进入---->onStart");
	};
	protected void onResume() {
		super.onResume();
		Logger.i(getClass().getSimpleName()+"进入---->onResume");
	};
	protected void onPause() {
		super.onPause();
		Logger.i(getClass().getSimpleName()+"进入---->onPause");
	};
	/**
	 * Unlike the other callbacks, onStop writes no log line.
	 */
	protected void onStop() {
		super.onStop();
	};
	protected void onRestart() {
		super.onRestart();
		Logger.i(getClass().getSimpleName()+"进入---->onRestart");
	};
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(getClass().getSimpleName()+"进入---->onDestroy");
	};
}
