/*
 * Shows toasts through WSApplication.context and builds the app's dialogs. It also reads the login
 * flag and the app's version from its own package info. Alert helpers show their dialog before
 * returning, whereas showDialog leaves showing to the caller.
 */
package com.ld.standard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.standard.R;
import com.ld.standard.view.CustomAlertDialog;

import java.io.File;

/**
 * Toasts, dialogs, login state, and the app's own version and installer.
 */
public class AppManager {

	/**
	 * Same as showToastMessage, with the long duration.
	 */
	public static void showToast(String msg) {
		showToastMessage(msg);
	}

	public static void showToastMessage(String msg) {
		// A null message shows as empty text.
		Toast.makeText(WSApplication.context, StrUtil.nullToStr(msg), Toast.LENGTH_LONG).show();
	}

	public static void showToastMessageShort(String msg) {
		Toast.makeText(WSApplication.context, StrUtil.nullToStr(msg), Toast.LENGTH_SHORT).show();
	}

	/** The loading dialog with its text; the caller shows it. */
	public static Dialog showDialog(Context context, String msg) {
		// Not shown here.
		Dialog dialog = new Dialog(context, R.style.dialog_style);
		dialog.setContentView(R.layout.dialog);
		((TextView) dialog.findViewById(R.id.lc_dialog_title)).setText(StrUtil.nullToStr(msg));
		dialog.setCancelable(true);
		return dialog;
	}

	public static CustomAlertDialog showAlertDialog(Context context, int theme, String content,
			CustomAlertDialog.OnAlertDialogSelectListener listener) {
		// Defaults to no key listener and a cancelable dialog.
		return showAlertDialog(context, theme, content, listener, null, true);
	}

	/** A dialog of the given theme that back and outside touches may or may not close. */
	public static CustomAlertDialog showAlertDialog(Context context, int theme, String content,
			CustomAlertDialog.OnAlertDialogSelectListener listener, DialogInterface.OnKeyListener keyListener,
			boolean cancelable) {
		CustomAlertDialog dialog = new CustomAlertDialog(context, theme);
		dialog.setContent(content);
		dialog.setOnAlertDialogSelectListener(listener);
		dialog.setCancelable(cancelable);
		// Optional, for example to consume key presses while the dialog is open.
		if (keyListener != null) {
			dialog.setOnKeyListener(keyListener);
		}
		// Already visible when returned.
		dialog.show();
		return dialog;
	}

	/** An alert with its own confirm and cancel texts. */
	public static CustomAlertDialog showAlertDialog(Context context, String content, String confirm, String cancel,
			CustomAlertDialog.OnAlertDialogSelectListener listener) {
		// Always uses the alert theme.
		CustomAlertDialog dialog = new CustomAlertDialog(context, CustomAlertDialog.THEME_ALERT);
		dialog.setContent(content);
		dialog.setConfirmBtnTxt(confirm);
		dialog.setCancelBtnTxt(cancel);
		dialog.setOnAlertDialogSelectListener(listener);
		dialog.show();
		return dialog;
	}

	public static boolean isLogin() {
		// Logged in only when the stored flag is exactly "1"; a missing key gives "" and false.
		return "1".equals(PreferencesUtil.getUserPreferences("login"));
	}

	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame, below the status bar, gives the status bar height.
		return frame.top;
	}

	/** Hands the APK to the system installer. */
	public static void installApk(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because the context need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getVerName() {
		PackageInfo info = getPackageInfo();
		// "" when the package info is unavailable.
		return info == null ? "" : StrUtil.nullToStr(info.versionName);
	}

	public static int getVerCode() {
		PackageInfo info = getPackageInfo();
		// 0 when the package info is unavailable.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return WSApplication.context.getPackageManager().getPackageInfo(WSApplication.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
