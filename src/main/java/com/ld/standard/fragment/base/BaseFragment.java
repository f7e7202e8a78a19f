/*
 * Base fragment that gives subclasses a shared progress dialog, a connectivity check and public
 * fields for an inflater, an AQuery helper, an alert dialog and a loading view. The dialog is
 * built lazily by AppManager.showDialog on the first showDialog call and then reused, so
 * showDialogOff only dismisses it and a later showDialog shows the same instance. The dialog and
 * network calls use getActivity(), so they must run while the fragment is attached; handleMessage
 * is an empty hook that subclasses may override to receive JSON.
 */
package com.ld.standard.fragment.base;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.androidquery.AQuery;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.Logger;
import com.ld.standard.view.CustomAlertDialog;
import com.ld.standard.view.LoadingView;

import org.json.JSONObject;

public class BaseFragment extends Fragment {

	public LayoutInflater inflater;

	public AQuery aquery;
	
	public CustomAlertDialog alertDialog;
	
	public LoadingView mLoadingView;
	
	public void showDialog(String url, String params) {
		if (dialog == null) {
			dialog = AppManager.showDialog(getActivity(), "");
		}
		dialog.show();
	}

	public void showDialog() {
		if (dialog == null) {
			dialog = AppManager.showDialog(getActivity(), "");
		}
		dialog.show();
	}

	public void showDialogOff() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Returns true whenever an active network reports connected, whether roaming or not, and false
	 * when there is no active network or it is not connected.
	 */
	public boolean hasInternet() {
		boolean hasInternet = false;
		ConnectivityManager manager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			if (info.isRoaming()) { // 判断是否是漫游（这里可能看需求了）
				hasInternet = true;
			} else {
				hasInternet = true;
			}
		}
		return hasInternet;
	}

	/**
	 * Shared by both showDialog overloads and showDialogOff; it stays null until the first show,
	 * so dismissing before then does nothing.
	 */
	public Dialog dialog;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.i("Fragment:" + this.toString());
	}

	public void handleMessage(JSONObject json) {

	}

}
