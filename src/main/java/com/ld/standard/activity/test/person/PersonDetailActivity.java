/*
 * Shows one test person read-only, identified by the "rid" intent extra. infoPerson posts that id
 * and the stored user id to the person-info URL, and its callback fills the four text fields and
 * the avatar from the reply's "datas.user" object. The right title action opens
 * PersonCreateActivity in edit mode with request code 1. onActivityResult then either closes this
 * screen or reloads the person, so edits made there show up here.
 */
package com.ld.standard.activity.test.person;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.emoji.view.EmojiEditText;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.CircleImageView;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PersonDetailActivity extends BaseActivity {

    private CircleImageView mHeaderIV;
    private EmojiEditText nameET;
    private EmojiEditText ageET;
    private EmojiEditText sexET;
    private EmojiEditText noteET;

    /**
     * Id of the person being shown, read once in initLayout; it is sent with the info request and
     * passed on to the edit screen.
     */
    private int rid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void initLayout() {

        super.initLayout();

        setContentView(R.layout.person_detail_activity);

        // Falls back to 0 when the caller passed no "rid" extra.
        rid = getIntent().getIntExtra("rid",0);

        // aquery is used later, in the info callback, to show or hide title_iv.
        aquery = new AQuery(this);

        mHeaderIV = (CircleImageView)findViewById(R.id.image);

        nameET = (EmojiEditText) findViewById(R.id.name_et);
        ageET = (EmojiEditText) findViewById(R.id.age_et);
        sexET = (EmojiEditText) findViewById(R.id.sex_et);
        noteET = (EmojiEditText) findViewById(R.id.note_et);

    }

    @Override
    public void initData() {
        super.initData();


    }

    @Override
    public void initViewController() {
        super.initViewController();

        // Editing is turned off before the load starts, so the fields are filled while read-only;
        // this relies on initLayout having already found the views.
        refreshUI();

        loadPreData();

    }

    private void refreshUI(){

        setEnableEdit(false);

    }

    /**
     * Enables or disables the avatar and all four text fields together.
     */
    private void setEnableEdit(boolean isCanEdit){

        mHeaderIV.setEnabled(isCanEdit);

        nameET.setEnabled(isCanEdit);
        ageET.setEnabled(isCanEdit);
        sexET.setEnabled(isCanEdit);
        noteET.setEnabled(isCanEdit);

    }

    private void loadPreData() {

        infoPerson();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onLeftClickListener(View v) {
        finish();
    }

    @Override
    public void onRightClickListener(View v) {
        super.onRightClickListener(v);

        editPerson();

    }

    /**
     * Returns true only when name, age and sex are non-empty and sex equals one of two fixed
     * strings, ignoring case. Otherwise it toasts about the first failing check, in the order
     * name, age, sex; for example, a filled name with an empty age shows only the age message.
     */
    private boolean isCanNext(){

        boolean flag = false;

        if(nameET.getText().length() > 0 && ageET.getText().length() > 0 && sexET.getText().length() > 0){

            if(sexET.getText().toString().equalsIgnoreCase("\u5973") || sexET.getText().toString().equalsIgnoreCase("\u7537")){

                flag = true;

            }else{

                AppManager.showToast("\u6d4b\u8bd5\u4eba\u6027\u522b\u9700\u8f93\u5165\u7537\u6216\u5973");

            }

        }else{

            if(nameET.getText().length() <= 0)
                AppManager.showToast("\u6d4b\u8bd5\u4eba\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a");
            else if(ageET.getText().length() <= 0)
                AppManager.showToast("\u6d4b\u8bd5\u4eba\u5e74\u9f84\u4e0d\u80fd\u4e3a\u7a7a");
            else if(sexET.getText().length() <= 0)
                AppManager.showToast("\u6d4b\u8bd5\u4eba\u6027\u522b\u4e0d\u80fd\u4e3a\u7a7a");

        }

        return flag;
    }

    /**
     * Request code 1 is the value onActivityResult checks to tell this launch apart.
     */
    private void editPerson(){

        Intent intent = new Intent(this, PersonCreateActivity.class);
        intent.putExtra("currentType",PersonCreateActivity.PERSONTYPEEDIT);
        intent.putExtra("rid",rid);
        startActivityForResult(intent,1);

    }

    private void infoPerson(){

        // The dialog is dismissed first thing in the callback, before the reply is examined.
        showDialog("", "");

        RequestParams params = new RequestParams();

        params.put("uid",PreferencesUtil.getUserPreferences("userId"));
        params.put("rid",rid);

        HttpRestClient.post(Urls.TEST_PERSON_INFO, params,new JsonHttpResponseCallback(){

            @Override
            public void callback(int statusCode, JSONObject jsonObject) {

                showDialogOff();

                // optInt gives 0 for a missing "result", so a reply without that key takes the
                // message branch; any non-zero value is treated as success.
                if (jsonObject != null) {
                    int result = jsonObject.optInt("result");

                    if (result == 0) {

                        AppManager.showToastMessage(StrUtil.nullToStr(jsonObject.optString("info")));
                    } else {

                        JSONObject jsonData = jsonObject.optJSONObject("datas");
                        JSONObject person = jsonData.optJSONObject("user");

                        nameET.setText(StrUtil.nullToStr(person.optString("nickname")));
                        String sex = "";

                        // Sex 1 maps to the first fixed string; every other value, including a
                        // missing key (0), maps to the second.
                        if(person.optInt("sex") == 1){

                            sex = "\u7537";

                        }else{

                            sex = "\u5973";

                        }
                        sexET.setText(sex);
                        ageET.setText(StrUtil.nullToStr(person.optString("age")));
                        noteET.setText(StrUtil.nullToStr(person.optString("remark")));

                        // With an avatar URL, title_iv is hidden and the image loads over the
                        // home_touxiang placeholder; with no URL, title_iv stays visible.
                        if(person.optString("headerimg").length() > 0){

                            aquery.id(R.id.title_iv).visibility(View.INVISIBLE);

                            PicassoUtil.loadImage(PersonDetailActivity.this,person.optString("headerimg"),R.drawable.home_touxiang,mHeaderIV);

                        }else{

                            aquery.id(R.id.title_iv).visibility(View.VISIBLE);

                        }

                    }
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the edit launch is handled here. Result 2 closes this screen as well; any other
        // result, including a cancel, reloads the person.
        if(requestCode == 1){

            if(resultCode == 2){

                finish();

            }else{

                loadPreData();

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
