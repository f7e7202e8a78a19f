/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. Registration answers at once, through the app's
 * receiver, as the push service would.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

public class XGPushManager {

	public static void registerPush(Context context) {
		registerPush(context, null);
	}

	public static void registerPush(Context context, String account) {
		context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_REGISTER).setPackage(context.getPackageName())
				.putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account));
	}

	public static void unregisterPush(Context context) {
		context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_UNREGISTER).setPackage(context.getPackageName()));
	}
}
