/*
 * Shows a dialog whose layout and default texts depend on a theme constant. The constructor
 * inflates a layout chosen by theme, and iniData finds the title, content, buttons and divider,
 * fills texts per theme and attaches touch listeners. Those listeners dismiss the dialog and
 * report the choice to OnAlertDialogSelectListener. The public setters override the theme texts
 * after construction, and show() sizes the window from the screen width.
 */
package com.ld.standard.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ld.standard.R;
import com.ld.standard.util.DipUtil;

public class CustomAlertDialog extends Dialog 
{
	private Context context;
	private View view;
	private TextView contentTV;
	private Button cancelBtn;
	private Button confirmBtn;
	private Button doneBtn;
	private TextView titleTV;
	private View lineView;
	/**
	 * The one-argument constructor leaves this at THEME_ALERT.
	 */
	private int theme = THEME_ALERT;
	
	public static final int THEME_LOGIN = 0;//登录
	public static final int THEME_ALERT = 1;// 提醒
	public static final int THEME_UPDATE_VERSION = 2;// 升级提醒
	public static final int THEME_KNOW = 3;// 提示
	public static final int THEME_PLAN = 4;
	public static final int THEME_UPDATE_VERSION_MUST = 5;// 必须得升级
	public static final int THEME_ADDPLAN = 6;// 添加计划
	public static final int THEME_UPGRADE = 7;
	
	/**
	 * Receives true after the confirm button and false after the cancel button.
	 */
	public interface OnAlertDialogSelectListener 
	{
		public void onFinishSelect(boolean type);
	}

	private OnAlertDialogSelectListener onAlertDialogSelectListener;

	/**
	 * The default layout with the THEME_ALERT texts.
	 */
	public CustomAlertDialog(Context context) 
	{
		super(context, R.style.custom_alert_dialog);
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
		setContentView(view);
		iniData();
	}

	public CustomAlertDialog(Context context, int theme) 
	{
		super(context, R.style.custom_alert_dialog);
		// THEME_KNOW and THEME_UPDATE_VERSION_MUST share one layout, and THEME_PLAN and
		// THEME_ADDPLAN share another; every other value, including unknown ones, gets the default
		// layout.
		if(theme == THEME_KNOW)
			view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog1, null);
		else if(theme == THEME_PLAN)
			view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog4, null);
		else if(theme == THEME_UPDATE_VERSION_MUST)
			view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog1, null);
		else if(theme == THEME_ADDPLAN)
			view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog4, null);
		else
			view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
		// theme must be assigned before iniData, which branches on it.
		this.theme = theme;
		this.context = context;
		setContentView(view);
		iniData();
	}

	protected CustomAlertDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
	}

	/**
	 * Must run after view is inflated. titleTV and contentTV are used without null checks, so
	 * every chosen layout must contain title_tv and content_tv. Buttons are checked because
	 * findViewById returns null for ids the layout lacks.
	 */
	public void iniData()
	{
		titleTV  = (TextView) view.findViewById(R.id.title_tv);
		lineView = view.findViewById(R.id.dialog_line);
		contentTV = (TextView) view.findViewById(R.id.content_tv);
		cancelBtn = (Button) view.findViewById(R.id.dialog_cancel);
		confirmBtn = (Button) view.findViewById(R.id.dialog_done);
		
		// Values matching no branch, including THEME_ALERT, fall to the final else. Themes that
		// set no cancel text leave the layout's own label.
		if(theme == THEME_LOGIN)
		{
			titleTV.setText("登录");
			contentTV.setGravity(Gravity.CENTER);
			setConfirmBtnTxt("登录脸蛋");
			setCancelBtnTxt("取消");
		}
		else if(theme == THEME_UPDATE_VERSION)
		{
			titleTV.setText("版本更新");
			contentTV.setGravity(Gravity.LEFT);
			setConfirmBtnTxt("立即更新");
			setCancelBtnTxt("稍后更新");
		}
		else if(theme == THEME_KNOW)
		{
			titleTV.setText("提示");
			contentTV.setGravity(Gravity.CENTER);
			setConfirmBtnTxt("我知道了");
		}
		else if(theme == THEME_UPDATE_VERSION_MUST)
		{
			titleTV.setText("版本更新");
			contentTV.setGravity(Gravity.LEFT);
			setConfirmBtnTxt("确定");
		}
		else if(theme == THEME_PLAN)
		{
			titleTV.setText("");
			contentTV.setGravity(Gravity.CENTER_HORIZONTAL);
			setConfirmBtnTxt("查看");
		}
		else if(theme == THEME_ADDPLAN)
		{
			titleTV.setText("");
			contentTV.setGravity(Gravity.CENTER_HORIZONTAL);
			setConfirmBtnTxt("添加计划");
		}
		else if(theme == THEME_UPGRADE)
		{
			titleTV.setText("提示");
			contentTV.setGravity(Gravity.CENTER_HORIZONTAL);
			setConfirmBtnTxt("去升级");
			setCancelBtnTxt("我知道了");
		}
		else
		{
			titleTV.setText("提示");
			contentTV.setGravity(Gravity.CENTER);
			setConfirmBtnTxt("确定");
			setCancelBtnTxt("取消");
		}
			
		if (cancelBtn != null)
		{
			cancelBtn.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Acts on ACTION_UP only when the finger lifts on the button. The dialog is
					// dismissed before the listener runs, and the isShowing check avoids a
					// second dismiss.
					if (event.getAction() == MotionEvent.ACTION_UP && onButton(v, event))
					{
						if(CustomAlertDialog.this.isShowing())
							CustomAlertDialog.this.dismiss();
						if (onAlertDialogSelectListener != null)
							onAlertDialogSelectListener.onFinishSelect(false);
					}
					// Returning false leaves the event unconsumed, so the button still runs its
					// normal touch handling such as the pressed state.
					return false;
				}
			});
		}

		if (confirmBtn != null)
		{
			// Same flow as the cancel handler, but it reports true.
			confirmBtn.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP && onButton(v, event))
					{
						if(CustomAlertDialog.this.isShowing())
							CustomAlertDialog.this.dismiss();
						if (onAlertDialogSelectListener != null)
							onAlertDialogSelectListener.onFinishSelect(true);
					}
					return false;
				}
			});
		}

	}
	
	/**
	 * True when the touch point, in the view's own coordinates, lies inside its bounds. On a
	 * 200x80 button, a lift at (210, 40) fails, so sliding off the button before lifting does
	 * nothing.
	 */
	private static boolean onButton(View v, MotionEvent event)
	{
		return event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight();
	}

	@Override
	public void show()
	{
		// Width is set on the window attributes just before super.show, so each show uses the
		// current value; if getScreenWidth returns 1080, the dialog is 980 wide.
		WindowManager.LayoutParams ps = getWindow().getAttributes();
		ps.width = DipUtil.getScreenWidth(context)-100;
		getWindow().setAttributes(ps);
		super.show();
	}
	
	/**
	 * Overrides the theme's default title; null keeps the current one.
	 */
	public void setTitle(String title)
	{
		if (title != null)
			titleTV.setText(title);
	}

	public void setContent(String content)
	{
		if (content != null)
			contentTV.setText(content);
	}
	
	/**
	 * The parameter named Gravity hides the Gravity class inside this method.
	 */
	public void setContentGravity(int Gravity)
	{
		if (contentTV != null)
			contentTV.setGravity(Gravity);
	}

	public void setCancelBtnTxt(String txt)
	{
		if (cancelBtn != null)
			cancelBtn.setText(txt);
	}

	public void setConfirmBtnTxt(String txt)
	{
		if (confirmBtn != null)
			confirmBtn.setText(txt);
	}

	/**
	 * Expects a View visibility constant such as View.GONE.
	 */
	public void setLineVisable(int txt)
	{
		if (lineView != null)
			lineView.setVisibility(txt);
	}

	public OnAlertDialogSelectListener getOnAlertDialogSelectListener()
	{
		return onAlertDialogSelectListener;
	}

	public void setOnAlertDialogSelectListener(
			OnAlertDialogSelectListener onAlertDialogSelectListener)
	{
		this.onAlertDialogSelectListener = onAlertDialogSelectListener;
	}
}
