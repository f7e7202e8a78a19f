/*
 * Edits the user's nickname. The field is prefilled from the nickName preference. The right title
 * button rejects empty input and otherwise posts userId and the new nickname. On a non-zero result
 * the nickname is saved to preferences and the screen closes, so PersonalActivity shows it on
 * resume; a 0 result shows the server's info and keeps the screen open.
 */
package com.ld.standard.activity.wd;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 个人中心-个人信息
 */
public class PersonalEditInfoActivity extends BaseActivity{
 
	private EditText mEditText;
	@Override
	public void initLayout() {
		super.initLayout();
		setContentView(R.layout.personal_edit_activity);
		mEditText = (EditText) findViewById(R.id.pl_et);
	}
	@Override
	public void initData() {
		super.initData();
		inflater = LayoutInflater.from(this);
		
	}
	@Override
	public void initViewController() {
		super.initViewController();
		mEditText.setText(PreferencesUtil.getUserPreferences("nickName"));

	}
	
	private void setMaxL(int length){
		// Replaces any existing input filters with one that caps the text at the given number of
		// characters.
		InputFilter[] filters = {new InputFilter.LengthFilter(length)}; 
	    mEditText.setFilters(filters);
	}
	
	@Override
	public void onRightClickListener(View v) {
		if(StrUtil.nullToStr(mEditText.getText().toString()).equals("")){
			AppManager.showToastMessageShort("请填写内容哟");
		}else{
			update();
		}
	}
	
	@Override
	public void onLeftClickListener(View v) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void update(){
		if (hasInternet()) {

			showDialog("正在提交，请稍后...","");
			RequestParams params = new RequestParams();
			params.put("userId",PreferencesUtil.getUserPreferences("userId"));
			params.put("nickName", mEditText.getText().toString());

			HttpRestClient.post(Urls.PERSONAL_UPDATA_INFO_URL,params,new JsonHttpResponseCallback(){
				@Override
				public void callback(int statusCode, JSONObject json) {
					// The dialog is closed first; a null reply then returns with no message and
					// the screen stays open.
					showDialogOff();
					if(json==null){
						return ;
					}
					int result = json.optInt("result");
					if(result==0){
						AppManager.showToastMessage(""+json.optString("info"));
					}else{
						// The field's current text is saved locally only after the server has
						// accepted the update.
						PreferencesUtil.saveUserPreferences("nickName", mEditText.getText().toString());
						finish();
					}
				}

			});

		}else{
			AppManager.showToastMessage(getString(R.string.internet_error));
		}
	}	
	
}
