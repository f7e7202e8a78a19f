/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. A receiver that turns the SDK's broadcasts into its
 * callbacks: a notification click carries its custom content text in EXTRA_CUSTOM_CONTENT.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_CLICK = "com.tencent.android.tpush.action.CLICK";
	public static final String ACTION_REGISTER = "com.tencent.android.tpush.action.REGISTER";
	public static final String ACTION_UNREGISTER = "com.tencent.android.tpush.action.UNREGISTER";
	public static final String EXTRA_CUSTOM_CONTENT = "customContent";
	static final String EXTRA_ACCOUNT = "account";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_CLICK.equals(action)) {
			onNotifactionClickedResult(context, new XGPushClickedResult(intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
		} else if (ACTION_REGISTER.equals(action)) {
			onRegisterResult(context, 0, new XGPushRegisterResult(intent.getStringExtra(EXTRA_ACCOUNT)));
		} else if (ACTION_UNREGISTER.equals(action)) {
			onUnregisterResult(context, 0);
		}
	}

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);
}
