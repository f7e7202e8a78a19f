/*
 * Runs a skin water and oil test whose readings arrive as commands from the ComAir5 decoder, then
 * shows and uploads the result. The user first picks a part with PartClickListener, which sets
 * mPart and isCanTest. The decoder's displayHelper then posts each command to the UI thread:
 * command 0 shows the testing layout, and any other command ends the test. That command is mapped
 * to water and oil values, and testFinishLayout animates the bars and calls addData. On a usable
 * reply, requestCustomerData posts a second request and fills the record views. testStatus and
 * isCanTest are the shared state that gates the animators and the decoder callback. Separately,
 * one location fix per start is uploaded until the server accepts it.
 */
package com.ld.standard.activity.test;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.TestConfig;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.CircularProgressBar;
import com.loopj.android.http.RequestParams;

import generalplus.com.GPComAir5Lib.ComAir5Wrapper;
import generalplus.com.GPComAir5Lib.ComAir5Wrapper.eComAir5Property;
import generalplus.com.GPComAir5Lib.ComAir5Wrapper.eComAir5PropertyTarget;
import generalplus.com.GPComAir5Lib.LDUitrasonic;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestWOUitrasonicActivity extends BaseActivity {
	/**
	 * The decoder wrapper. Its decode thread runs only between onResume and onPause, and it
	 * delivers commands to displayHelper.
	 */
	private ComAir5Wrapper m_ComAir5  = new ComAir5Wrapper();
	/**
	 * Supplies the central frequency and iDf value that initLayout applies to both the decode and
	 * encode targets of m_ComAir5.
	 */
	private LDUitrasonic m_LDUitrasonic = new LDUitrasonic();
	
	private LayoutParams devideLineParams;
	/**
	 * Button ids indexed by part number 0 to 2, the same numbers PartClickListener accepts as tags
	 * and stores in mPart.
	 */
	private int[] parts = new int[] { R.id.test_part_eye_btn, R.id.test_part_face_btn, R.id.test_part_hand_btn };
	
    private AQuery mAQuery;
    private LocationClient mLocationClient;
    private BDLocationListener myListener = new MyLocationListener();
    
    private LinearLayout mTestLLY, mTestResultLLY, retestLLY;
    private CircularProgressBar waterProgressBar, oilProgressBar;
    private ImageView mTestLoadingTV, mAnimTV, mWaterIV, mOilIV;
    private TableLayout mRecordProblemTabY;
    
    private TextView mShowTV, mWaterTV, mWaterShowTV, mOilTV, mOilShowTV,  testResultTV, 
    		mRecordAgeTV, mWaterContentTV, mOilContentTV, mRecordMyProblemTV;
    /**
     * Filled by initRecordView from TestConfig.TestRecordProblomIds. initProblemList and
     * ProItemClickListener address it by forecastList position, so index i shows entry i.
     */
    private TextView[] mRecordProblemTV = new TextView[5];
    
    private int mScreenWidth, mScreenHeight;
    /**
     * Set together with mWaterValue from the finishing command. Both are truncated to int wherever
     * they are shown or sent, and divided by 100 for the bars, so 45 becomes progress 0.45.
     */
    private float mOilValue=0;
    private float mWaterValue=0;
    /**
     * Is 0 while waiting for a part or command, 1 while testing, 2 once a finishing command is
     * handled, and 3 after the analysis reply could not be used. The animators fill the result
     * texts only in state 2, or in state 2 or 3 below API 11.
     */
    private int testStatus = -1;
    /**
     * Stays -1 until a part button is chosen. Once set, it indexes TestConfig.PARTS and is sent as
     * testPart, which is mPart + 1.
     */
    private int mPart = -1;
    
    /**
     * Holds only the animator most recently built by animate, since each call replaces it.
     */
    private ObjectAnimator mProgressBarAnimator;
    /**
     * Set from the first analysis reply in requestCustomerData. ProItemClickListener reads cause
     * and solve from it by button tag.
     */
    private JSONArray forecastList = null;
    /**
     * Product array text from the second analysis reply, handed to TestWORecommandActivity. It is
     * null until that reply is handled.
     */
    private String listString;

    /**
     * Set true by a part click and by the first upload callback, and cleared when a finishing
     * command is handled. While false, decoder commands are dropped.
     */
    private boolean isCanTest;//是否能测试
    /**
     * Becomes true only when the location upload returns result 1. After that, onStart no longer
     * starts the location client.
     */
    private boolean isUploadAddr = false;
    
    /**
     * Last command and count seen from the decoder, kept here only for the log line.
     */
    private int i32Cmd, i32Count;
    
    //used by Utility
    private ComAir5Wrapper.DisplayCommandValueHelper displayHelper = new ComAir5Wrapper.DisplayCommandValueHelper() {
        @Override
        public void getCommand(int count, int cmd) {
        	// Checked before posting as well, so commands that arrive before a part is picked
        	// never reach the UI thread.
        	if (isCanTest) {
        		i32Cmd = cmd;
        		i32Count = count;
        		Logger.i("[" + i32Count + "] Command: " + i32Cmd + "\n");
        		runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				// Each run reads its own command. One posted before a finish was handled
        				// is dropped once that finish has cleared isCanTest.
        				if (!isCanTest) {
        					return;
        				}
        				// Command 0 means a measurement is under way. Any nonzero command carries
        				// the final reading and ends the test.
        				switch (cmd) {
    					case 0:
    						testIngLayout();
    						break;
    					default: // 测试结束
    						isCanTest = false;
    						// getoilWarter turns the command into a pair: index 0 is the water
    						// value and index 1 the oil value.
    						int[] oilWarterData = TestConfig.getoilWarter(cmd);
    						mWaterValue = oilWarterData[0];
    						mOilValue = oilWarterData[1];
    						testFinishLayout();
    					}
        			}
        		});
        	}
        }
    };
    
    @Override
    protected void onPause() {
    	// Stopping decode while paused means no commands are delivered while the screen is not in
    	// front.
    	super.onPause();
    	
        //stop thread decode received command and data for Utility
        m_ComAir5.StopComAir5DecodeProcess();
    }
    
    @Override
    protected void onResume() {
    	// Decode restarts on each resume. The helper it reports to was already set in initLayout.
    	super.onResume();
    	
        //start thread decode received command and data for Utility
        m_ComAir5.StartComAir5DecodeProcess();
    }
    
    @Override
	protected void onStart() {
		// mLocationClient is created in initLayout, so that must have run before this point. The
		// listener is registered again on each start until an upload succeeds.
		super.onStart();
		// 位置
		if (!isUploadAddr) {
			// 注册监听
			mLocationClient.registerLocationListener(myListener);
			// 开启定位
			mLocationClient.start();
		}
	};

	@Override
	protected void onStop() {
		// Stops and unregisters every time, even when onStart skipped registering because the
		// address was already uploaded.
		super.onStop();
		mLocationClient.stop();
		// 注销位置监听
		mLocationClient.unRegisterLocationListener(myListener);
	}
    
    @Override
    public void initLayout() {
    	inflater = LayoutInflater.from(this);
		mAQuery = new AQuery(this);
		
    	setContentView(R.layout.test_wo_activity);
    	mScreenWidth = getResources().getDisplayMetrics().widthPixels;
    	// The usable height excludes the status bar. initViewController sizes the test area from
    	// it.
    	mScreenHeight = getResources().getDisplayMetrics().heightPixels - AppManager.getStatusHeight(this);
    	
        //set DisplayHelper of Utility
    	m_ComAir5.SetDisplayCommandValueHelper(displayHelper);
        
        //set default properties of ComAir5
        m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(), eComAir5Property.eComAir5Property_CentralFreq.ordinal(), m_LDUitrasonic.getUitrasonicFreq());
        m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(), eComAir5Property.eComAir5Property_CentralFreq.ordinal(), m_LDUitrasonic.getUitrasonicFreq());
        m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(), eComAir5Property.eComAir5Property_iDfValue.ordinal(), m_LDUitrasonic.getUitrasonicIDF());
        m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(), eComAir5Property.eComAir5Property_iDfValue.ordinal(), m_LDUitrasonic.getUitrasonicIDF());
        
        // 位置
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
        // Asks for a fix every 5000 ms, but MyLocationListener stops the client after the first
        // fix it gets.
        option.setScanSpan(5000);// 设置发起定位请求的间隔
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }
    
	@Override
	public void initViewController() {
		// Worked example: if 80dp converts to 240px on a 1080px-wide screen, progressWidth is 840.
		// The container is then 840*21/24 = 735 tall, and the water circle is 560 square with a
		// 175 top margin. The oil circle is 350 square with a left margin of 840-350 = 490, which
		// puts it at the right edge.
		int progressWidth = mScreenWidth - DipUtil.dip2px(this, 80);
		// The test area fills the usable height minus 50dp.
		LayoutParams testLLYParams = new LayoutParams(LayoutParams.MATCH_PARENT, mScreenHeight - DipUtil.dip2px(this, 50));
		mTestLLY = (LinearLayout) findViewById(R.id.test_lly);
		mTestLLY.setLayoutParams(testLLYParams);

		RelativeLayout progressRLY = (RelativeLayout) findViewById(R.id.test_wo_progress_rly);
		LayoutParams progressLLYParams = new LayoutParams(progressWidth, progressWidth * 21 / 24);
		progressLLYParams.topMargin = DipUtil.dip2px(this, 10);
		progressRLY.setLayoutParams(progressLLYParams);

		waterProgressBar = (CircularProgressBar) findViewById(R.id.water_progress_bar);
		waterProgressBar.setCircleStrokeWidth(DipUtil.dip2px(this, 4));
		RelativeLayout waterRLY = (RelativeLayout) findViewById(R.id.water_rly);
		RelativeLayout.LayoutParams waterRLYParams = new RelativeLayout.LayoutParams(progressWidth * 8 / 12, progressWidth * 8 / 12);
		waterRLYParams.topMargin = progressWidth * 5 / 24;
		waterRLY.setLayoutParams(waterRLYParams);

		oilProgressBar = (CircularProgressBar) findViewById(R.id.oil_progress_bar);
		oilProgressBar.setCircleStrokeWidth(DipUtil.dip2px(this, 4));
		RelativeLayout oilRLY = (RelativeLayout) findViewById(R.id.oil_rly);
		RelativeLayout.LayoutParams oilRLYParams = new RelativeLayout.LayoutParams(progressWidth * 5 / 12, progressWidth * 5 / 12);
		oilRLYParams.leftMargin = progressWidth - progressWidth * 5 / 12;
		oilRLY.setLayoutParams(oilRLYParams);
    
    	retestLLY = (LinearLayout) findViewById(R.id.test_retest_lly);
    	mTestResultLLY = (LinearLayout) findViewById(R.id.test_result_lly);
    	mTestLoadingTV = (ImageView) findViewById(R.id.test_loading_anim_tv);
    	// showAnimation reads these 40dp layout params to place the rotation pivot at the centre.
    	mTestLoadingTV.getLayoutParams().width = DipUtil.dip2px(this, 40);
    	mTestLoadingTV.getLayoutParams().height = DipUtil.dip2px(this, 40);
    	testResultTV = (TextView) findViewById(R.id.test_result_tv);

        mShowTV = (TextView) findViewById(R.id.test_wo_show_tv);

        mWaterTV = (TextView) findViewById(R.id.test_wo_top_water_tv);
        mWaterShowTV = (TextView) findViewById(R.id.test_wo_top_water_show_tv);
        mOilTV = (TextView) findViewById(R.id.test_wo_top_oil_tv);
        mOilShowTV = (TextView) findViewById(R.id.test_wo_top_oil_show_tv);
        mAnimTV = (ImageView) findViewById(R.id.test_wo_anim_tv);
        mWaterIV = (ImageView) findViewById(R.id.test_wo_water_iv);
        mOilIV = (ImageView) findViewById(R.id.test_wo_oil_iv);
        
        mAQuery.id(R.id.teach_img).background(R.drawable.uitrasonic_teach);
        // All three part buttons share PartClickListener, which tells them apart by their view
        // tag.
        mAQuery.id(R.id.test_part_face_btn).clicked(new PartClickListener());
    	mAQuery.id(R.id.test_part_eye_btn).clicked(new PartClickListener());
        mAQuery.id(R.id.test_part_hand_btn).clicked(new PartClickListener());
        
        // The arrow stays hidden until showPullDown starts its bobbing animation.
        mAnimTV.setVisibility(View.INVISIBLE);
        
        // The teaching image is shown only on a first visit. The flag is stored under the class's
        // simple name and set to "1" right after showing, so any other stored value shows it
        // again.
        if(!PreferencesUtil.getPreferences(TestWOUitrasonicActivity.class.getSimpleName()).equals("1")){
    		mAQuery.id(R.id.teach_img).visibility(View.VISIBLE);
    		mAQuery.id(R.id.teach_btn).visibility(View.VISIBLE);
    		PreferencesUtil.savePreferences(TestWOUitrasonicActivity.class.getSimpleName(), "1");
    	}
        
        // Resets state to waiting, with no part selected.
        testFirstLayout();
	}
	
    /**
     * Runs from initTestRecord once the analysis reply arrives. The loop needs
     * TestRecordProblomIds to hold at least five ids.
     */
    public void initRecordView() {
        devideLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        mRecordAgeTV = (TextView) findViewById(R.id.test_record_age_tv);
        mWaterContentTV = (TextView) findViewById(R.id.test_wo_record_info_water_content_tv);
        mOilContentTV = (TextView) findViewById(R.id.test_wo_record_info_oil_content_tv);
        mRecordMyProblemTV = (TextView) findViewById(R.id.test_record_problem_tv);
        mRecordProblemTabY = (TableLayout) findViewById(R.id.test_record_problem_tly);
        for (int i = 0; i < mRecordProblemTV.length; i++) {
              mRecordProblemTV[i] = (TextView) findViewById(TestConfig.TestRecordProblomIds[i]);
        }
    }
	
	@Override
	public void onLeftClickListener(View v) {
		finish();
	}
	@Override
	public void onRightClickListener(View v) {
		// Shows the teaching image again on demand; onBottomListener hides it.
		mAQuery.id(R.id.teach_img).visibility(View.VISIBLE);
		mAQuery.id(R.id.teach_img).background(R.drawable.uitrasonic_teach);
		mAQuery.id(R.id.teach_btn).visibility(View.VISIBLE);
	}
	
	@SuppressWarnings("unused")
	public void onBottomListener(View v) {
		// Hides the teaching image and button shown by a first visit or by onRightClickListener.
		mAQuery.id(R.id.teach_img).visibility(View.GONE);
		mAQuery.id(R.id.teach_btn).visibility(View.GONE);
	}
	
    public void onProductListClickListener(View v){
        // listString is null here until an analysis reply has been handled.
        Intent intent = new Intent(TestWOUitrasonicActivity.this , TestWORecommandActivity.class);
    	intent.putExtra("listString", listString);
    	intent.putExtra("navImg", "nav_title_sycs");
    	startActivity(intent);
    }

    @Override
	public void onBackPressed() {
		finish();
	}
    
    private void testFirstLayout() {
        // Fills both bars over one second, clears the results, stops the icon spins and selects no
        // part.
        testStatus = 0;

        animate(waterProgressBar, null, 1.0F, 1000);
        animate(oilProgressBar, null, 1.0F, 1000);

        this.mWaterTV.setText("水分");
        this.mOilTV.setText("油分");
        this.mWaterShowTV.setText("");
        this.mOilShowTV.setText("");
        this.mWaterShowTV.setVisibility(View.GONE);
        this.mOilShowTV.setVisibility(View.GONE);
        stopAnimation(this.mWaterIV);
        stopAnimation(this.mOilIV);
        this.mWaterIV.setVisibility(View.VISIBLE);
        this.mOilIV.setVisibility(View.VISIBLE);
        this.mWaterIV.setImageResource(R.drawable.test_wo_icon_water);
        this.mOilIV.setImageResource(R.drawable.test_wo_icon_oil);
        mPart = -1;
        // mPart was just set to -1, so the prompt asks the user to choose a part.
        if (mPart == -1)
        	this.mShowTV.setText("请选择测试部位");
        else
        	this.mShowTV.setText(TestConfig.PARTS[mPart] + "测试");
          // With mPart at -1, every part button ends up deselected.
          for (int i = 0; i < 3; i++) {
            if (this.mPart == i)
              mAQuery.id(parts[i]).getButton().setSelected(true);
            else
            	mAQuery.id(parts[i]).getButton().setSelected(false);
          }
    }
	
    //切换部位
    private void testInitLayout() {
        // Runs after a part change. It hides the retest row, loading spinner, result area and
        // arrow, and refills both bars. The prompt indexes TestConfig.PARTS with mPart, so mPart
        // must already be 0 to 2.
        testStatus = 0;
        animate(waterProgressBar, null, 1.0F, 1000);
        animate(oilProgressBar, null, 1.0F, 1000);

        retestLLY.setVisibility(View.INVISIBLE);
        
        mTestLoadingTV.setVisibility(View.GONE);
        mTestResultLLY.setVisibility(View.GONE);
        
        stopPullUpAnim();
        
        this.mWaterTV.setText("水分");
        this.mOilTV.setText("油分");
        this.mWaterShowTV.setText("");
        this.mOilShowTV.setText("");
        this.mWaterShowTV.setVisibility(View.GONE);
        this.mOilShowTV.setVisibility(View.GONE);
        this.mWaterIV.setVisibility(View.VISIBLE);
        this.mOilIV.setVisibility(View.VISIBLE);
        this.mWaterIV.setImageResource(R.drawable.test_wo_icon_water);
        this.mOilIV.setImageResource(R.drawable.test_wo_icon_oil);
        this.mShowTV.setText(TestConfig.PARTS[mPart] + "测试");
    }

    private void testIngLayout() {
        // Entered on each command 0, so repeated commands restart the spinner and icon rotations.
        // The bars drain to 0 over one second.
        testStatus = 1;
        retestLLY.setVisibility(View.INVISIBLE);
        mTestLoadingTV.setVisibility(View.VISIBLE);
        mTestResultLLY.setVisibility(View.GONE);
        showAnimation(this.mTestLoadingTV);
        stopPullUpAnim();
        this.mShowTV.setText("测试中，请保持测试金属触头紧贴皮肤哦~");
        // A target of 0 keeps the animators' end branch from writing result text, because that
        // branch needs progress above 0.
        animate(this.waterProgressBar, null, 0.0F, 1000);
        animate(this.oilProgressBar, null, 0.0F, 1000);
        this.mTestResultLLY.setVisibility(View.GONE);
        this.mWaterTV.setText("水分");
        this.mOilTV.setText("油分");
        this.mWaterShowTV.setVisibility(View.GONE);
        this.mOilShowTV.setVisibility(View.GONE);
        this.mWaterIV.setVisibility(View.VISIBLE);
        this.mOilIV.setVisibility(View.VISIBLE);
        this.mWaterIV.setImageResource(R.drawable.test_wo_water);
        this.mOilIV.setImageResource(R.drawable.test_wo_oil);
        
        showAnimation(mWaterIV);
        showAnimation(mOilIV);
    }
	
    private void testFinishLayout() {
    	// State 2 is set before animating so the end listener fills the result texts. The cast
    	// binds before the division, so a water value of 45.7 becomes 45 / 100F = 0.45. A reading
    	// of 0 gives progress 0, so no result text is written for that bar.
    	testStatus = 2;
        animate(this.waterProgressBar, null, (int) mWaterValue / 100.0F, 1000);
        animate(this.oilProgressBar, null, (int) mOilValue / 100.0F, 1000);
        // Saves the truncated water value as text under "testResult".
        PreferencesUtil.saveUserPreferences("testResult", ((int) mWaterValue) + "");
        
        mShowTV.setText("测试成功，系统正在分析您的皮肤状况哦");
        // The result area and record views are filled later by the callbacks that addData sets
        // off.
        this.addData();
    }
	
	//开始上拉提示动画
    private void startJTAnim() {
        mAnimTV.setVisibility(View.VISIBLE);
        // Moves the arrow from its place to 8dp above it.
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -1 * DipUtil.dip2px(this, 8));
        animation.setDuration(800L);
        animation.setRepeatCount(Animation.INFINITE);
        // REVERSE plays back on each repeat, so the arrow bobs up 8dp and back without end.
        animation.setRepeatMode(Animation.REVERSE);
        mAnimTV.startAnimation(animation);
    }

	//停止上拉动画
    private void stopPullUpAnim() {
        // Cancels and clears only when an animation is attached, and always hides the arrow.
        if (mAnimTV.getAnimation() != null) {
            mAnimTV.getAnimation().cancel();
            mAnimTV.clearAnimation();
        }
        mAnimTV.setVisibility(View.INVISIBLE);
    }
	
	//测完后调用
	public void showPullDown() {
		// Called from the second upload's success callback once the result area is shown.
		mShowTV.setText("测试成功，上滑查看你的肌肤状态吧~");
	    startJTAnim();
	}
	
    private void animate(final CircularProgressBar progressBar , AnimatorListener listener) {
        // Math.random() * 2.0 gives a target in [0, 2), animated over three seconds.
        final float progress = (float) (Math.random() * 2.0);
        final int duration = 3000;
        animate(progressBar,  listener, progress, duration);
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animate(final CircularProgressBar progressBar , AnimatorListener listener, final float progress, final int duration) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // don't animate, if android api level < 11
    		// With a single value, the animation starts from the bar's current progress, so the
    		// bars glide from their last value.
    		mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
    		mProgressBarAnimator.setDuration(duration);
    		mProgressBarAnimator.addListener(new AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Writes the exact target in case the last update frame stopped short.
					progressBar.setProgress(progress);
					if(progress > 0.0F && testStatus == 2 && mPart >= 0){
						mWaterIV.setVisibility(View.GONE);
						mOilIV.setVisibility(View.GONE);
						mWaterShowTV.setVisibility(View.VISIBLE);
						mOilShowTV.setVisibility(View.VISIBLE);

						stopAnimation(mWaterIV);
						stopAnimation(mOilIV);
						mWaterIV.setImageResource(R.drawable.test_wo_icon_water);
						mOilIV.setImageResource(R.drawable.test_wo_icon_oil);
						
						mWaterTV.setText("水分:" + (int)mWaterValue + "%");
						mOilTV.setText("油分:" + (int)mOilValue + "%");
						
						// A tag that reads as 0 marks the water bar, which gets a part-specific
						// moisture status; any other tag gets the oil status.
						if(StrUtil.nullToInt(progressBar.getTag()) == 0){
							mWaterShowTV.setText(TestConfig.getSkinMoistureStatus(mWaterValue, mPart));
		   				}else{
		   					mOilShowTV.setText(TestConfig.getSkinOilStatus(mOilValue));
		   				}
					}
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}

				@Override
				public void onAnimationStart(Animator animation) {
					
				}
			});
    		
    		// The caller's listener is added after the built-in one, so it runs after the result
    		// texts are filled.
    		if (listener != null)
    			mProgressBarAnimator.addListener(listener);
    		
    		// During the finish state the label counts up with the animation; an animated value of
    		// 0.3 shows "水分:30%".
    		mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					progressBar.setProgress((Float) animation.getAnimatedValue());
					if(progress > 0.0F && testStatus == 2 && mPart >= 0){
						if(StrUtil.nullToInt(progressBar.getTag()) == 0){
		   					mWaterTV.setText("水分:" + (int) ((Float) animation.getAnimatedValue() * 100) + "%");
		   				}else{
		   					mOilTV.setText("油分:" + (int) ((Float) animation.getAnimatedValue() * 100) + "%");
		   				}
					}	
				}
			});
    		mProgressBarAnimator.start();
		} else {
			// Without animation, the final state is reached at once, and state 3 also counts so a
			// failed analysis still shows the readings.
			progressBar.setProgress(progress);
			if(progress > 0.0F && (testStatus == 2 || testStatus == 3) && mPart >= 0){
				mWaterIV.setVisibility(View.GONE);
				mOilIV.setVisibility(View.GONE);
				mWaterShowTV.setVisibility(View.VISIBLE);
				mOilShowTV.setVisibility(View.VISIBLE);

				stopAnimation(mWaterIV);
				stopAnimation(mOilIV);
				mWaterIV.setImageResource(R.drawable.test_wo_icon_water);
				mOilIV.setImageResource(R.drawable.test_wo_icon_oil);
				
				mWaterTV.setText("水分:" + (int)mWaterValue + "%");
				mOilTV.setText("油分:" + (int)mOilValue + "%");
				
				if(StrUtil.nullToInt(progressBar.getTag()) == 0){
					mWaterShowTV.setText(TestConfig.getSkinMoistureStatus(mWaterValue, mPart));
   				}else{
   					mOilShowTV.setText(TestConfig.getSkinOilStatus(mOilValue));
   				}
			}
		}
    }
    
    public void showAnimation(View v){
		// The pivot is half of the layout params' width and height, which for mTestLoadingTV are
		// the 40dp set in initViewController.
		float centerX = (float) (v.getLayoutParams().width / 2.0);
		float centerY = (float) (v.getLayoutParams().height / 2.0);
		// The rotation ends at 359 rather than 360, so the restart frame at 0 does not repeat the
		// last one. An INFINITE repeat count makes it run until stopAnimation.
		RotateAnimation rotation = new RotateAnimation(0, 359, centerX, centerY);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setDuration(1000);
		// fillAfter keeps the last frame's angle once the animation is cancelled.
		rotation.setFillAfter(true);

		v.startAnimation(rotation);
	}
	
	public void stopAnimation(View v){
		// Cancels and clears only when an animation is attached, so calling it on a still view
		// does nothing.
		if(v.getAnimation() != null){
			v.getAnimation().cancel();
			v.clearAnimation();
		}
	}
	
	public void initTestRecord() {
		// The record views are looked up only once the analysis reply is handled.
		initRecordView();
	}
	
	class ProItemClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Tags 0 to 4 select that problem button and deselect the rest. For example, tag 2
			// with a three-entry forecastList shows entry 2's cause and solution when both are
			// non-empty, and hides them otherwise. A tag past the list's end leaves those views as
			// they were.
			int tag = StrUtil.nullToInt(v.getTag());
			if ((tag >= 0) && (tag <= 4)) {
				for (int i = 0; i < mRecordProblemTV.length; i++)
					if (i == tag)
						mRecordProblemTV[i].setSelected(true);
					else
						mRecordProblemTV[i].setSelected(false);
			}
			TextView tvCause = mAQuery.id(R.id.tv_cause).getTextView();
			TextView tvSolution = mAQuery.id(R.id.tv_solution).getTextView();

			if ((forecastList != null) && (tag < forecastList.length())) {
				String cause = StrUtil.nullToStr(forecastList.optJSONObject(tag).optString("cause"));
				String solution = StrUtil.nullToStr(forecastList.optJSONObject(tag).optString("solve"));
				if ((cause.length() > 0) && (solution.length() > 0)) {
					tvCause.setVisibility(View.VISIBLE);
					tvSolution.setVisibility(View.VISIBLE);
					tvCause.setText("成因:\n\n" + cause);
					tvSolution.setText("护肤对策:\n\n" + solution);
				} else{
					tvCause.setVisibility(View.GONE);
					tvSolution.setVisibility(View.GONE);
				}
			}
		}	
	}
	
	class PartClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Only tags 0, 1 or 2 that differ from the current part are acted on, so tapping the
			// selected part again does nothing. The chosen button widens to 130dp and the others
			// shrink to 60dp. isCanTest is then set so decoder commands are accepted again.
			int tag = StrUtil.nullToInt(v.getTag().toString());
			if (((tag == 0) || (tag == 1) || (tag == 2)) && (tag != mPart)) {
				mPart = tag;
				mShowTV.setText("测试中，请保持测试金属触头紧贴皮肤哦~");
				for (int i = 0; i < 3; i++) {
					Button btn = mAQuery.id(parts[i]).getButton();
					if (mPart == i){
						btn.setSelected(true);
						btn.getLayoutParams().width = DipUtil.dip2px(TestWOUitrasonicActivity.this, 130);
					}else{
						mAQuery.id(parts[i]).getButton().setSelected(false);
						btn.getLayoutParams().width = DipUtil.dip2px(TestWOUitrasonicActivity.this, 60);
					}
				}
				isCanTest = true;
				testInitLayout();
			}
		}
	}
	
	public void addData() {
		// testPart is sent as mPart + 1, so the values are 1 to 3, and both scores are sent
		// truncated to int. When offline, isCanTest stays false from the finishing command, so
		// commands are dropped until a different part is picked.
		if (hasInternet()) {
			RequestParams ldParams = new RequestParams();
			ldParams.put("userId", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
			ldParams.put("testPart", String.valueOf(mPart + 1));
			ldParams.put("tmac", PreferencesUtil.getUserPreferences("telephone"));
			ldParams.put("cflag", "1");
			ldParams.put("moistureTestScores", (int)mWaterValue + "");
			ldParams.put("oilTestScores", (int)mOilValue + "");
			
			HttpRestClient.post(Urls.TEST_LD_WO_URL, ldParams, new JsonHttpResponseCallback() {
				@Override
			    public void callback(int statusCode, JSONObject json) {
					// A reply with no part chosen is ignored. Otherwise testing is re-enabled
					// first. A null reply, a zero result, or a missing "datas" object sets state 3
					// and shows the readings. Any other reply is passed whole to
					// requestCustomerData.
					if (mPart != -1) {
						isCanTest = true;
						if(json == null) {
			              testStatus = 3;
			              mShowTV.setText("测试成功，测试分析详情加载失败");
			              testResultTV.setText("请重新测试");
			              mWaterTV.setText("水分:" + (int) mWaterValue + "%");
			              mOilTV.setText("油分:" + (int) mOilValue + "%");
			            } else {
			              int result = json.optInt("result");
			              JSONObject datas = json.optJSONObject("datas");
			              if ((result != 0) && (datas != null)) {
			                requestCustomerData(json);
			              } else {
			                testStatus = 3;
			                mShowTV.setText("测试成功，测试分析详情加载失败");
			                testResultTV.setText("请重新测试");
			                mWaterTV.setText("水分:" + (int) mWaterValue + "%");
			                mOilTV.setText("油分:" + (int) mOilValue + "%");
			              }
			            }
					}
			    }
			});
		} else {
			mShowTV.setText("无法连接网络");
		}
	}
	
	private void requestCustomerData(JSONObject json) {
		// datas comes from the first reply and is what this callback reads for skinAge,
		// symptomText, growths and forecastList. Inside the callback, the parameter json shadows
		// the outer one, so only productArray reads the second reply.
		JSONObject datas = json.optJSONObject("datas");

		RequestParams params = new RequestParams();
		params.put("userId", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
		params.put("testPart", String.valueOf(mPart + 1));
		params.put("moistureTestScores", (int)mWaterValue + "");
		params.put("oilTestScores", (int)mOilValue + "");
		// The whole first reply is forwarded as testInfo.
		params.put("testInfo", json.toString());

	     HttpRestClient.post(Urls.TEST_DATA_WO_ADD_URL, params, new JsonHttpResponseCallback() {
	        public void callback(int statusCode, JSONObject json) {
	          showPullDown();
	          initTestRecord();
	          retestLLY.setVisibility(View.VISIBLE);
	          mTestLoadingTV.setVisibility(View.GONE);
	          stopAnimation(mTestLoadingTV);
	          mTestResultLLY.setVisibility(View.VISIBLE);
	          mAQuery.id(R.id.test_wo_water_scale).text(TestConfig.getSkinMoistureStatus(mWaterValue, mPart));
	          mAQuery.id(R.id.test_wo_oil_scale).text(TestConfig.getSkinOilStatus(mOilValue));

	          // Html.fromHtml is used so the age shows in the font colour given in the markup.
	          mRecordAgeTV.setText(Html.fromHtml("您" + 
	            TestConfig.PARTS[mPart] + "肌肤的真实年龄为<font color='#fc5780'>" + 
	            StrUtil.nullToStr(datas.optString("skinAge")) + "岁</font>"));

	          String symptomText = StrUtil.nullToStr(datas.optString("symptomText"));
	          testResultTV.setText(symptomText);
	          JSONArray growths = datas.optJSONArray("growths");
	          // Needs at least two entries: index 0 is water and index 1 is oil. A value of -5
	          // shows a 5% drop, 0 shows no change, and 200 shows the current reading instead of a
	          // change. Any other value, such as 12, shows a 12% rise. 0 and 200 exclude each
	          // other, so the differing check order for oil gives the same result.
	          if ((growths != null) && (growths.length() > 1)) {
	            if (growths.optInt(0) < 0)
	              mWaterContentTV.setText("比上一次降低  " + -growths.optInt(0) + "%");
	            else if (growths.optInt(0) == 200)
	              mWaterContentTV.setText("你的水分当前值  " + (int) mWaterValue + "%");
	            else if (growths.optInt(0) == 0)
	              mWaterContentTV.setText("和之前一样无变化  ");
	            else {
	              mWaterContentTV.setText("比上一次提高  " + growths.optInt(0) + "%");
	            }
	            if (growths.optInt(1) < 0)
	              mOilContentTV.setText("比上一次降低  " + -growths.optInt(1) + "%");
	            else if (growths.optInt(1) == 0)
	              mOilContentTV.setText("和之前一样无变化  ");
	            else if (growths.optInt(1) == 200)
	            	mOilContentTV.setText(Html.fromHtml("你的油分当前值  " + (int) mOilValue + "%"));
	            else {
	              mOilContentTV.setText("比上一次提高  " + growths.optInt(1) + "%");
	            }
	          }

	          forecastList = datas.optJSONArray("forecastList");
	          initProblemList(forecastList);
	          // A failed reply or one without the product array leaves no products.
	          JSONArray productArray = json == null ? null : json.optJSONArray("datas");
	          // The product title shows only when the array text is non-empty.
	          listString = StrUtil.nullToStr(productArray);
	          if ((listString != null) && (!(StrUtil.nullToStr(listString).equalsIgnoreCase("")))) {
	        	  mAQuery.id(R.id.product_title_tv).visible();
	          } else {
	        	  mAQuery.id(R.id.product_title_tv).gone();
	          }
	       }

	       public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				testStatus = 3;
				mShowTV.setText("测试成功，测试分析详情加载失败");
				testResultTV.setText("请重新测试");
				mWaterTV.setText("水分:" + (int) mWaterValue + "%");
				mOilTV.setText("油分:" + (int) mOilValue + "%");
			}
	     });
	}

	private void initProblemList(JSONArray forecastList) {
		// One entry shows its cause as a single line and hides the table. Two or more show the
		// table, with each of the five buttons given entry i's title and tag i; with three
		// entries, buttons 3 and 4 are left blank. A null or empty list hides both.
		if ((forecastList != null) && (forecastList.length() == 1)) {
			this.mRecordProblemTabY.setVisibility(View.GONE);
			this.mRecordMyProblemTV.setText(StrUtil.nullToStr(forecastList.optJSONObject(0).optString("cause")));
			this.mRecordMyProblemTV.setVisibility(View.VISIBLE);
			mAQuery.id(R.id.tv_testname).getTextView().setVisibility(View.GONE);
		} else if ((forecastList != null) && (forecastList.length() > 1)) {
			mAQuery.id(R.id.tv_testname).getTextView().setVisibility(View.VISIBLE);
			this.mRecordProblemTabY.setVisibility(View.VISIBLE);
			this.mRecordMyProblemTV.setVisibility(View.GONE);
			for (int i = 0; i < this.mRecordProblemTV.length; i++) {
				TextView tv = this.mRecordProblemTV[i];
				// 列表条目可能少于问题按钮数
				JSONObject item = forecastList.optJSONObject(i);
				String title = item == null ? "" : StrUtil.nullToStr(item.optString("title"));
				tv.setText(title);
				tv.setTag(i + "");
				tv.setOnClickListener(new ProItemClickListener());
			}
		} else {
			this.mRecordProblemTabY.setVisibility(View.GONE);
			this.mRecordMyProblemTV.setVisibility(View.GONE);
		}
	}
	
	// 位置信息上传
	private void uploadPosition(RequestParams params) {
		// Only result 1 sets isUploadAddr. Any other reply leaves it false, so the next onStart
		// tries again.
		HttpRestClient.post(Urls.TEST_PERSON_LOCATION, params, new JsonHttpResponseCallback() {

			@Override
			public void callback(int statusCode, JSONObject response) {
				if (response != null && response.optInt("result") == 1) {
					isUploadAddr = true;
				}
			}
		});
	}

	/**
	 * 定位sdk监听函数
	 */
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			RequestParams params = new RequestParams();
			params.put("latitude", location.getLatitude());
			params.put("longitude", location.getLongitude());
			params.put("fullAddress", location.getAddrStr());
			params.put("townName", location.getDistrict());
			params.put("cityName", location.getCity());
			params.put("provinceName", location.getProvince());
			// The latitude and longitude are in bd09ll, the coordinate type set on the client in
			// initLayout.
			params.put("type", 2);
			params.put("uid", PreferencesUtil.getUserPreferences("userId"));
			uploadPosition(params);
			mLocationClient.stop();
		}

	}
}
