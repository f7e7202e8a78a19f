/*
 * Collects a product name, a body part and one of two functions before a cosmetic test, then
 * starts TestCosmeticUitrasonicActivity with those choices. onCreate jumps straight to that
 * activity when the stored test step is above zero, which means a test is already running.
 * onResume restores the last choices from user preferences, and onZPDoneClickListener saves them
 * back. Going back wipes every stored test value, so the next entry starts fresh.
 */
package com.ld.standard.activity.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.model.CosmInfo;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;

public class TestCosmBeforeActivity extends BaseActivity
{

    private CosmInfo mCosmInfo;
    private EditText  mNameTV;
    /**
     * Read from the launching intent (default 0) and passed on unchanged to the next activity.
     */
    private int type;
    private int mPart = 0;

    /**
     * Part buttons in eye, face, hand order; an index into this array comes from the saved "mPart"
     * value.
     */
    private int[] partIds = new int[]{R.id.test_cosm_before_select_eye,R.id.test_cosm_before_select_face,R.id.test_cosm_before_select_hand};
    private int[] functionsIds = new int[]{R.id.test_cosm_before_select_water,R.id.test_cosm_before_select_oil};

    @Override
    public void initLayout() {
        setContentView(R.layout.test_cosm_before_activity);
        mNameTV = (EditText) findViewById(R.id.test_cosm_bef_name_et);

    }
    @Override
    public void initData()
    {
        mCosmInfo = new CosmInfo();
        mCosmInfo.setFunction(0);
        type = this.getIntent().getIntExtra("type", 0);
    }

    @Override
    public void initViewController() {
        super.initViewController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The new activity is started but this one is not finished, so it stays on the back stack
        // beneath it.
        if(checkTestIng())
        {
            Intent intent = new Intent(this, TestCosmeticUitrasonicActivity.class);
            startActivity(intent);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //默认美容喷雾选中
        findViewById(R.id.test_cosm_before_select_water).setSelected(true);

        String CosmName= PreferencesUtil.getUserPreferences("CosmName");


        mNameTV.setText(CosmName);

        String mPartStr= PreferencesUtil.getUserPreferences("mPart");
        if(mPartStr!=null && mPartStr.length()>=0){
            mPart = StrUtil.nullToInt(PreferencesUtil.getUserPreferences("mPart"));
        }
        else
            mPart=0;

        // Keeps the restored index within the three part buttons before it is used to look one up.
        if(mPart<=2){
            onPartClickListener(findViewById(partIds[mPart]));
        }

        // Any saved value other than 0, including one cleared to an empty string, selects the
        // second function button here.
        int CosmFunction=StrUtil.nullToInt(PreferencesUtil.getUserPreferences("CosmFunction"));
        if(CosmFunction==0){
            mCosmInfo.setFunction(0);
            findViewById(functionsIds[0]).setSelected(true);
            onFunctionClickListener(findViewById(functionsIds[0]));

        }else {
            mCosmInfo.setFunction(1);
            onFunctionClickListener(findViewById(functionsIds[1]));
        }
    }

    //清空数据
    private void cleanDataFromCosm(){
        // Setting the step to "0" makes checkTestIng return false on the next launch.
        PreferencesUtil.saveUserPreferences("comsmeticTestStep","0");
        PreferencesUtil.saveUserPreferences("mPart","");
        PreferencesUtil.saveUserPreferences("CosmName","");
        PreferencesUtil.saveUserPreferences("CosmFunction","");
        PreferencesUtil.saveUserPreferences("comsmeticTestBefore","");
        PreferencesUtil.saveUserPreferences("comsmeticTestAfter", "");

        // Clears the five numbered Value/Time pairs, Value1 through Time5.
        for (int i = 1; i <= 5; i++) {

            PreferencesUtil.saveUserPreferences("Value"+i,"");

            PreferencesUtil.saveUserPreferences("Time"+i,"");
        }

    }




    @Override
    public void onLeftClickListener(View v) {
        onBackPressed();

    }


    public void onZPDoneClickListener(View v){
        // Only an empty name or a single space is rejected; other blank names such as two spaces
        // pass.
        if(mNameTV.getText().toString().equals("") || mNameTV.getText().toString().equals(" "))
        {
            AppManager.showToastMessageShort("请填写完信息");
            return;
        }

        mCosmInfo.setName(mNameTV.getText().toString());

        //当前检测部位
        PreferencesUtil.saveUserPreferences("mPart",""+mPart);

        PreferencesUtil.saveUserPreferences("CosmName",mCosmInfo.getName());
        PreferencesUtil.saveUserPreferences("CosmFunction",""+mCosmInfo.getFunction());

        Intent intent = new Intent(this, TestCosmeticUitrasonicActivity.class);
        intent.putExtra("cosminfo", mCosmInfo);
        intent.putExtra("part", mPart);
        intent.putExtra("type",type);
        startActivity(intent);
    }

    public void onPartClickListener(View v){
        for (int i = 0; i < partIds.length; i++)
        {
            Button btn=(Button)findViewById(partIds[i]);
            // Buttons are matched by their tags read as integers, not by view id. The matching
            // button's tag becomes mPart, so mPart holds a tag value rather than the loop index.
            if(StrUtil.nullToInt(btn.getTag())==StrUtil.nullToInt(v.getTag())){
                mPart=StrUtil.nullToInt(btn.getTag());
                btn.setSelected(true);
            }
            else{
                btn.setSelected(false);
            }
        }
    }
    public void onFunctionClickListener(View v){

        for (int i = 0; i < functionsIds.length; i++)
        {
            Button btn=(Button)findViewById(functionsIds[i]);
            if(StrUtil.nullToInt(btn.getTag())==StrUtil.nullToInt(v.getTag())){
                // The function stored in mCosmInfo is the tag of the matching button.
                mCosmInfo.setFunction(StrUtil.nullToInt(btn.getTag()));

                btn.setSelected(true);
            }
            else{
                btn.setSelected(false);
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        cleanDataFromCosm();
        this.finish();
    }

    //判断是否测试中
    private boolean checkTestIng(){
        // A stored step of 1 or more counts as a test in progress; "0" gives false.
        if(StrUtil.nullToInt(PreferencesUtil.getUserPreferences("comsmeticTestStep").trim())>0){
            return true;
        }
        return false;
    }

}
