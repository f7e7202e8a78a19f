package com.ld.standard.activity.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What most screens extend: everything of BaseFragmentActivity, plus the Wi-Fi check.
 */
public abstract class BaseActivity extends BaseFragmentActivity {

	/** True when the active network is connected Wi-Fi. */
	public boolean isWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
