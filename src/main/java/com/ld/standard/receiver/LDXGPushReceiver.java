/*
 * Push-service callback receiver: a tapped notification opens the news detail screen for the id
 * carried in its custom content, while the other callbacks only log or do nothing. When the root
 * activity context is absent, the click instead saves a push flag and the news id in preferences
 * rather than starting a screen. Registration and tag results are logged with their error codes,
 * where 0 means success.
 */
package com.ld.standard.receiver;

import android.content.Context;
import android.content.Intent;

import com.ld.standard.activity.news.NewsDetailActivity;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：信鸽离线推送消息接收
 */
public class LDXGPushReceiver extends XGPushBaseReceiver {

	// 通知被点击
	/**
	 * @param context Context
	 * @param arg1 XGPushClickedResult
	 */
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult arg1) {
		Logger.i("arg1--->" + arg1.toString());
		if (context == null || arg1 == null) {
			return;
		}
		// Null custom content becomes an empty string, so no JSON parse is attempted for it.
		String CContent = StrUtil.nullToStr(arg1.getCustomContent());

		if (CContent.length() > 0) {
			try {
				JSONObject CContentJson = new JSONObject(CContent); 			
				if (CContentJson != null ) {
					// Without a root activity context no activity can be started, so the request
					// is saved in preferences instead.
					final Context tmpContext=WSApplication.rootActivityContext;
					if(tmpContext==null){
						PreferencesUtil.savePreferences("isPushMessage", "isPushMessage");
						// Stored as a string; optLong gives 0 when key1 is missing or not a
						// number.
						PreferencesUtil.savePreferences("newsId", ""+CContentJson.optLong("key1"));
						}else{
					Intent  intent = new Intent(tmpContext,NewsDetailActivity.class);
					// Here the id is passed as a long extra under the same name newsId.
					intent.putExtra("newsId",CContentJson.optLong("key1"));
					tmpContext.startActivity(intent);
						}

				}
			} catch (JSONException e) {
				// Malformed JSON is only printed; nothing is opened or saved.
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param context Context
	 * @param arg1  XGPushShowedResult
	 */
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult arg1) {
		Logger.i("arg1--->" + arg1.toString());
	}

	/**
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码，0成功，其他值失败
	 * @param message
	 *            注册结果
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Error code 0 means registration succeeded; either way the result is only logged.
		if (errorCode == 0) {
			text = message + "注册成功";
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Logger.i("text--->" + text);

	}

	/**
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            反注册时的状态返回码
	 */
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	/**
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            状态码，0成功
	 * @param tagName
	 *            所设置标签的name
	 */
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		// Error code 0 means the tag was set; the outcome is only logged.
		if (errorCode == 0) {
			Logger.i(tagName + "设置成功");
		} else {
			Logger.i(tagName + "设置失败");
		}
	}

	/**
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            当前执行动作的状态码
	 * @param tagName
	 *            所删除标签的name
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
	}

}
