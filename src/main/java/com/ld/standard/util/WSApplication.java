package com.ld.standard.util;

import android.app.Application;
import android.content.Context;

import com.tencent.android.tpush.XGPushManager;

import java.io.File;

/**
 * The application: a static context for the helpers, the temp folder, the first home screen, and
 * push registration for the logged-in user.
 */
public class WSApplication extends Application {
	public static Context context;
	/** The home screen that is running, or null before the first one in this process. */
	public static Context rootActivityContext;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/** The temp data folder, created when missing, with a trailing "/". */
	public static String getTempDataPath() {
		File dir = context.getExternalFilesDir("temp");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "temp");
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** Registers push for the logged-in user's account, or for the device when nobody is. */
	public static void registerXG() {
		if (AppManager.isLogin()) {
			XGPushManager.registerPush(context, PreferencesUtil.getUserPreferences("userId"));
		} else {
			XGPushManager.registerPush(context);
		}
	}

	public static void logout() {
		XGPushManager.unregisterPush(context);
	}
}
