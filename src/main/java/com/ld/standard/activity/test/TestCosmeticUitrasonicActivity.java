package com.ld.standard.activity.test;

import android.animation.Animator;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.TestConfig;
import com.ld.standard.config.Urls;
import com.ld.standard.model.CosmInfo;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.view.CircleImageView;
import com.ld.standard.view.CircularProgressBar;
import com.ld.standard.view.CustomAlertDialog;
import com.loopj.android.http.RequestParams;

import generalplus.com.GPComAir5Lib.ComAir5Wrapper;
import generalplus.com.GPComAir5Lib.LDUitrasonic;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a before/after cosmetic test from ultrasonic readings. Progress is kept in user preferences
 * under "comsmeticTestStep". It is "1" when a new test starts, "2" once the before reading is
 * saved, and "3" once the after reading is saved. It becomes "" after the results load, and "0" on
 * reset.
 */
public class TestCosmeticUitrasonicActivity extends BaseActivity {
	private ComAir5Wrapper m_ComAir5 = new ComAir5Wrapper();
	private LDUitrasonic m_LDUitrasonic = new LDUitrasonic();
	private ObjectAnimator mProgressBarAnimator;
	private LinearLayout testLLY;
	private CircularProgressBar mProgressView;
	private ImageView mAnimImg, mAnimTV;
	private TextView mProgressTV, mFunTV;
	private TextView mProgressShowTV, mShowTV;
	private LinearLayout mTestResultLLY;
	private Button mStartTestBtn;
	private TextView mPartTV;
	private TextView NameTV;

	private int type=0;
	private AQuery mAQuery;
	private int mPart = 1;
	private CosmInfo mCosmInfo;
	private boolean isWater = true;
	private int testStatus = -1;
	private float mOilValue = 0;
	private float mWaterValue = 0;
	private boolean isBefore = true;
	private boolean isStart = false;
	private int[] mProgressImages = { R.drawable.test_wo_icon_water, R.drawable.test_wo_water };
	private boolean isCanTest=false;
	private String functionStr;
	/**
	 *  接收到的超声数据
	 */
	private int i32Cmd;
	private int i32Count;
	private float mTestValue;
	private String listString;
	private RelativeLayout progressRLY;
	private int mScreenWidth;
	private int mScreenHeight;
	private LocationClient mLocationClient;
	private BDLocationListener myListener = new MyLocationListener();
	private boolean isUploadAddr = false;

	/**
	 * The ultrasonic decoder runs only while the screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		m_ComAir5.StopComAir5DecodeProcess();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_ComAir5.StartComAir5DecodeProcess();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Location is requested only until one upload has succeeded.
		if(!isUploadAddr){
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			mLocationClient.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(myListener); // 注销掉监听
	}

	@Override
	public void initLayout(){
		setContentView(R.layout.test_cosmetic_activity);

		mScreenWidth= getResources().getDisplayMetrics().widthPixels;
		// The usable height excludes the status bar. The test area then takes that height minus
		// 50dp.
		mScreenHeight= getResources().getDisplayMetrics().heightPixels-AppManager.getStatusHeight(this);
		LinearLayout.LayoutParams testLLYParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mScreenHeight-DipUtil.dip2px(this,50));
		testLLY = (LinearLayout) findViewById(R.id.test_lly);
		testLLY.setLayoutParams(testLLYParams);
		mAnimImg = (ImageView) findViewById(R.id.test_wo_iv);
		mAQuery = new AQuery(this);
		mAnimTV = (ImageView) findViewById(R.id.test_wo_anim_tv);
		m_ComAir5.SetDisplayCommandValueHelper(displayHelper);

		//默认中心频率和码值解析灵敏度
		m_ComAir5.SetComAir5Property(ComAir5Wrapper.eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(),
				ComAir5Wrapper.eComAir5Property.eComAir5Property_CentralFreq.ordinal(),
				m_LDUitrasonic.getUitrasonicFreq());

		// Encoder and decoder get the same central frequency and IDF value.
		m_ComAir5.SetComAir5Property(ComAir5Wrapper.eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(),
				ComAir5Wrapper.eComAir5Property.eComAir5Property_CentralFreq.ordinal(),
				m_LDUitrasonic.getUitrasonicFreq());
		m_ComAir5.SetComAir5Property(ComAir5Wrapper.eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(),
				ComAir5Wrapper.eComAir5Property.eComAir5Property_iDfValue.ordinal(),
				m_LDUitrasonic.getUitrasonicIDF());
		m_ComAir5.SetComAir5Property(ComAir5Wrapper.eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(),
				ComAir5Wrapper.eComAir5Property.eComAir5Property_iDfValue.ordinal(),
				m_LDUitrasonic.getUitrasonicIDF());

		mLocationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
		option.setCoorType("bd09ll");//设置返回的定位结果坐标系
		option.setScanSpan(5000);//设置发起定位请求的间隔
		option.setIsNeedAddress(true);//设置需要地址信息

		mLocationClient.setLocOption(option);
	}

	@Override
	public void initData() {
		super.initData();
		mCosmInfo = new CosmInfo();

		inflater = LayoutInflater.from(this);
		// A saved step above 0 means an unfinished test. The part and cosmetic come back from
		// preferences instead of the intent extras.
		if (checkTestIng()) {
			mPart = StrUtil.nullToInt(PreferencesUtil.getUserPreferences("mPart"));
			mCosmInfo.setName(StrUtil.nullToStr(PreferencesUtil.getUserPreferences("CosmName")));
			mCosmInfo.setFunction(StrUtil.nullToInt(PreferencesUtil.getUserPreferences("CosmFunction")));
			// Any saved step other than 1 means the before reading already exists, so the screen
			// resumes at the after measurement.
			if(StrUtil.nullToInt(PreferencesUtil.getUserPreferences("comsmeticTestStep"))!=1){//到底第二次还是第一次)
				isBefore=false;
			}
		} else {
			Intent intent = getIntent();
			mPart = intent.getIntExtra("part", 0);
			mCosmInfo = (CosmInfo) intent.getSerializableExtra("cosminfo");
			PreferencesUtil.saveUserPreferences("comsmeticTestStep", "1");
			saveCosmInfo();
		}
		// Function 0 selects water. Every other value selects oil.
		if (mCosmInfo.getFunction() == 0) {// 水分
			isWater = true;
			mProgressImages = new int[] { R.drawable.test_wo_icon_water, R.drawable.test_wo_water };
			functionStr="水分";
		} else {
			isWater = false;
			mProgressImages = new int[] { R.drawable.test_wo_icon_oil, R.drawable.test_wo_oil };
			functionStr="油分";
		}
	}

	public void showPullDown(){
		mShowTV.setText("测试成功，上滑查看你的肌肤状态吧~");
		startJTAnim();
	}

	private void startJTAnim() {
		mAnimTV.setVisibility(View.VISIBLE);
		// The arrow moves 8dp up and back, endlessly, as a hint to swipe up.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -DipUtil.dip2px(this,8));
		animation.setDuration(800);
		animation.setRepeatCount(Animation.INFINITE);  // 动画的重复次数
		animation.setRepeatMode(Animation.REVERSE);     // 选择了循环播放模式的话，重复的次数一定是先回去，再过来
		mAnimTV.startAnimation(animation);
	}

	public void onBottomListener(View v) {
		mAQuery.id(R.id.teach_img).visibility(View.GONE);
		mAQuery.id(R.id.teach_btn).visibility(View.GONE);
	}


	private void saveCosmInfo() {
		PreferencesUtil.saveUserPreferences("mPart", mPart + "");
		PreferencesUtil.saveUserPreferences("CosmName", mCosmInfo.getName());// 化妆品名字
		PreferencesUtil.saveUserPreferences("CosmFunction", mCosmInfo.getFunction() + "");// 化妆品功效
	}

	@Override
	public void initViewController() {
		mProgressTV = (TextView) findViewById(R.id.test_wo_progress_tv);
		mProgressShowTV = (TextView) findViewById(R.id.test_wo_progress_show_tv);
		mProgressView = (CircularProgressBar) findViewById(R.id.progress_bar);
		mTestResultLLY = (LinearLayout) findViewById(R.id.test_result_lly);
		mPartTV = (TextView) findViewById(R.id.test_cos_csoinfo_part_tv);
		NameTV = (TextView) findViewById(R.id.test_cos_csoinfo_name_tv);
		mFunTV = (TextView) findViewById(R.id.test_cos_csoinfo_fun_tv);
		mShowTV = (TextView) findViewById(R.id.test_cos_show_tv);
		mStartTestBtn = (Button) findViewById(R.id.test_cos_start_btn);
		mAnimTV.setVisibility(View.GONE);
		progressRLY = (RelativeLayout) findViewById(R.id.progress_rly);
		mProgressView.setCircleStrokeWidth(DipUtil.dip2px(this,8));
		if (!isWater) {
			mProgressView.setProgressColor(getResources().getColor(R.color.oil));
			mProgressTV.setTextColor(getResources().getColor(R.color.oil));
			mProgressShowTV.setTextColor(getResources().getColor(R.color.oil));
		} else {
			mProgressView.setProgressColor(getResources().getColor(R.color.water));
			mProgressTV.setTextColor(getResources().getColor(R.color.water));
			mProgressShowTV.setTextColor(getResources().getColor(R.color.water));
		}

		if (isBefore) {
			mStartTestBtn.setText("护肤前  开始测试");
		} else {
			mStartTestBtn.setText("护肤后  开始测试");
		}

		// mPart and the function are used directly as array indexes, so they must be inside PARTS
		// and FUNS.
		mPartTV.setText("部位：" + TestConfig.PARTS[mPart]);
		NameTV.setText("名称：" + mCosmInfo.getName());
		mFunTV.setText("功效：" + TestConfig.FUNS[mCosmInfo.getFunction()]);

		testFirstLayout();
	}

	public void initTestResultView() {
		CircleImageView mHeadIV = (CircleImageView) findViewById(R.id.test_record_header_iv);
		PicassoUtil.loadImage(this, Urls.getOriginalImage(PreferencesUtil.getUserPreferences("headerImg")),
				mHeadIV);
		TextView nickNameTV = (TextView) findViewById(R.id.test_result_nickname_tv);
		nickNameTV.setText(PreferencesUtil.getUserPreferences("nickName"));
		TextView testAgeTV = (TextView) findViewById(R.id.test_result_age_tv);
		testAgeTV.setText("");

		TextView beforeProgressTV = (TextView) findViewById(R.id.test_cos_before_progress_tv);
		TextView beforeResultTV = (TextView) findViewById(R.id.test_before_result_tv);
		TextView beforeTV = (TextView) findViewById(R.id.test_cos_before_tv);
		TextView afterProgressTV = (TextView) findViewById(R.id.test_cos_after_progress_tv);
		TextView afterResultTV = (TextView) findViewById(R.id.test_after_result_tv);
		TextView afterTV = (TextView) findViewById(R.id.test_cos_after_tv);
		beforeProgressTV.setText(functionStr+":" + StrUtil.StringToInt(PreferencesUtil.getUserPreferences("comsmeticTestBefore")) + "%");
		afterProgressTV.setText(functionStr+":" + StrUtil.StringToInt(PreferencesUtil.getUserPreferences("comsmeticTestAfter")) + "%");

		beforeTV.setText("护肤前" + functionStr);
		afterTV.setText("护肤后" + functionStr);
		mShowTV = (TextView) findViewById(R.id.test_cos_show_tv);
		TextView testResultTV = (TextView) findViewById(R.id.test_cos_result_tv);
		testResultTV.setTextColor(getResources().getColor(R.color.white));
		int valueAfter = StrUtil.StringToInt(PreferencesUtil
				.getUserPreferences("comsmeticTestAfter"));
		int valueBefore = StrUtil.StringToInt(PreferencesUtil
				.getUserPreferences("comsmeticTestBefore"));
		int valueChange = valueAfter - valueBefore;

		initValueChangeProgress(valueBefore,valueAfter);

		// tmpStr stays null when there is no change. That case uses its own sentence, so null is
		// never shown.
		String tmpStr = null;
		if (valueChange > 0) {
			tmpStr = "增加";
		} else if (valueChange < 0) {
			tmpStr = "减少";
		}
		if (isWater) {
			beforeTV.setBackgroundResource(R.drawable.water_bg_tag);
			afterTV.setBackgroundResource(R.drawable.water_bg_tag);
			beforeResultTV.setText(TestConfig.getSkinMoistureStatus(StrUtil.StringToInt(PreferencesUtil
					.getUserPreferences("comsmeticTestBefore")), mPart));
			afterResultTV.setText(TestConfig.getSkinMoistureStatus(StrUtil.StringToInt(PreferencesUtil
					.getUserPreferences("comsmeticTestAfter")), mPart));
			if (valueChange == 0) {
				testResultTV.setText(Html
						.fromHtml("<font color='#ff5971'>" + mCosmInfo.getName()
								+ "</font> 没有为您的肌肤增加水分"));
			} else {
				testResultTV.setText(Html.fromHtml("<font color='#ff5971'>" + mCosmInfo.getName()
						+ "</font> 为你的肌肤" + tmpStr + "了 <font color='#fc5780'>"
						+ Math.abs(valueChange) + "%" + functionStr + "</font>"));
			}
		} else {
			beforeTV.setBackgroundResource(R.drawable.oil_bg_tag);
			afterTV.setBackgroundResource(R.drawable.oil_bg_tag);
			beforeResultTV.setText(TestConfig.getSkinOilStatus(StrUtil.StringToInt(PreferencesUtil
					.getUserPreferences("comsmeticTestBefore"))));
			afterResultTV.setText(TestConfig.getSkinOilStatus(StrUtil.StringToInt(PreferencesUtil
					.getUserPreferences("comsmeticTestAfter"))));
			if (valueChange == 0) {
				testResultTV.setText(Html
						.fromHtml("<font color='#ff5971'>" + mCosmInfo.getName()
								+ "</font> 没有为您的肌肤减少油分"));
			} else {
				testResultTV.setText(Html.fromHtml("<font color='#ff5971'>" + mCosmInfo.getName()
						+ "</font> 为你的肌肤" + tmpStr + "了 <font color='#fc5780'>"
						+ Math.abs(valueChange) + "%" + functionStr + "</font>"));
			}
		}

	}

	private void initValueChangeProgress(int valueBefore, int valueAfter) {
		// The layout is derived from progressWidth, the screen width minus 80dp. For a 960 px
		// width: container 840 high (21/24), each circle 400 (5/12), circle top margin 200 (5/24),
		// right circle and label at left 560, labels at top 640 (16/24).
		int progressWidth = mScreenWidth-DipUtil.dip2px(this,80);
		LinearLayout.LayoutParams testLLYParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mScreenHeight-DipUtil.dip2px(this,50));
		LinearLayout mTestLLY = (LinearLayout) findViewById(R.id.test_lly);
		mTestLLY.setLayoutParams(testLLYParams);

		RelativeLayout progressRLY = (RelativeLayout) findViewById(R.id.test_value_change_rly);
		LinearLayout.LayoutParams progressLLYParams = new LinearLayout.LayoutParams(
				progressWidth, progressWidth*21/24);
		progressLLYParams.topMargin = DipUtil.dip2px(this,10);
		progressRLY.setLayoutParams(progressLLYParams);

		CircularProgressBar waterProgressBar = (CircularProgressBar) findViewById(R.id.water_progress_bar);
		waterProgressBar.setCircleStrokeWidth(DipUtil.dip2px(this,9));
		RelativeLayout waterRLY = (RelativeLayout) findViewById(R.id.water_rly);
		RelativeLayout.LayoutParams waterRLYParams = new RelativeLayout.LayoutParams(
				progressWidth*5/12, progressWidth*5/12);
		waterRLYParams.topMargin = progressWidth*5/24;
		waterRLY.setLayoutParams(waterRLYParams);

		CircularProgressBar oilProgressBar = (CircularProgressBar) findViewById(R.id.oil_progress_bar);
		oilProgressBar.setCircleStrokeWidth(DipUtil.dip2px(this,9));
		RelativeLayout oilRLY = (RelativeLayout) findViewById(R.id.oil_rly);
		RelativeLayout.LayoutParams oilRLYParams = new RelativeLayout.LayoutParams(
				progressWidth*5/12, progressWidth*5/12);
		oilRLYParams.topMargin = progressWidth*5/24;
		// The left margin of width minus circle size puts the second circle flush against the
		// right edge.
		oilRLYParams.leftMargin = progressWidth-progressWidth*5/12;
		oilRLY.setLayoutParams(oilRLYParams);

		TextView waterText = (TextView) findViewById(R.id.test_wo_top_water_show_tv);
		RelativeLayout.LayoutParams waterTextParam = (RelativeLayout.LayoutParams)waterText.getLayoutParams();
		waterTextParam.width = progressWidth*5/12;
		waterTextParam.topMargin  = progressWidth*16/24;
		waterText.setLayoutParams(waterTextParam);
		TextView oilText = (TextView) findViewById(R.id.test_wo_top_oil_show_tv);
		RelativeLayout.LayoutParams oilTextParam = (RelativeLayout.LayoutParams)oilText.getLayoutParams();
		oilTextParam.width = progressWidth*5/12;
		oilTextParam.topMargin  = progressWidth*16/24;
		oilTextParam.leftMargin = progressWidth-progressWidth*5/12;
		oilText.setLayoutParams(oilTextParam);

		TextView waterValueText = (TextView) findViewById(R.id.test_wo_top_water_tv);
		TextView oilValueText = (TextView) findViewById(R.id.test_wo_top_oil_tv);

		// The left circle always shows the before value and the right one the after value. Only
		// the labels and colours change with the function.
		if(!isWater){//油分时左右两个圆分别显示护肤前后的油分
			waterText.setText("护肤前油分");
			oilText.setText("护肤后油分");
			waterValueText.setText("油分"+valueBefore+"%");
			oilValueText.setText("油分"+valueAfter+"%");
			waterProgressBar.setProgressColor(getResources().getColor(R.color.oil));
			oilProgressBar.setProgressColor(getResources().getColor(R.color.oil));
		}else{
			waterText.setText("护肤前水分");
			oilText.setText("护肤后水分");
			waterValueText.setText("水分"+valueBefore+"%");
			oilValueText.setText("水分"+valueAfter+"%");
		}


		// type -1 keeps these animations from touching the main test texts.
		animate(waterProgressBar, null,(float)(valueBefore)/100,  1000,-1);
		animate(oilProgressBar, null,(float)(valueAfter)/100,  1000,-1);
	}

	/**
	 * Starting enables decoding and cancelling disables it; both reset the circle.
	 */
	public void onStartTestClickListener(View v) {
		if (isBefore) {
			if (isStart) {
				isStart = false;
				mStartTestBtn.setText("护肤前  开始测试");
			} else {
				isStart = true;
				mStartTestBtn.setText("护肤前  取消测试");
			}
		} else {
			if (isStart) {
				isStart = false;
				mStartTestBtn.setText("护肤后  开始测试");
			} else {
				isStart = true;
				mStartTestBtn.setText("护肤后  取消测试");
			}
		}
		isCanTest=isStart;
		testFirstLayout();
	}

	private boolean checkTestIng() {
		return StrUtil.nullToInt(PreferencesUtil.getUserPreferences("comsmeticTestStep").trim()) > 0;
	}

	public void onProductListClickListener(View v) {
		Intent intent = new Intent(this, TestWORecommandActivity.class);
		intent.putExtra("listString", listString);
		intent.putExtra("navImg", "nav_title_hfpcs");
		startActivity(intent);
	}

	public void onResetClickListener(View v) {
		AppManager.showAlertDialog(this, CustomAlertDialog.THEME_ALERT, "重置将重新进行护肤品测试？",
				new CustomAlertDialog.OnAlertDialogSelectListener() {
					@Override
					public void onFinishSelect(boolean isDone) {
						if (isDone) {
							Intent intent = new Intent(TestCosmeticUitrasonicActivity.this,
									TestCosmBeforeActivity.class);
							intent.putExtra("type", 0);
							startActivity(intent);
							// The next screen is started before the saved test data is wiped. This
							// activity then closes.
							cleanDataFromCosm();
							finish();
						}
					}
				});
	}

	@Override
	public void onLeftClickListener(View v) {
		onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animate(final CircularProgressBar progressBar, final Animator.AnimatorListener listener, final float progress, final int duration,
			final int type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// With a single value the animator starts from the bar's current progress. The bar
			// therefore needs a matching progress getter and setter.
			mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
			mProgressBarAnimator.setDuration(duration);

			mProgressBarAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The final value is set again at the end, so the bar rests exactly on the
					// target.
					progressBar.setProgress(progress);
					// type -1 marks the result-screen circles. Those never write the main
					// percentage or status text; only the test circle does, and only after a
					// reading.
					if (type != -1 && progress > 0 && (testStatus==2|| testStatus==3) && mPart >= 0) {
						mProgressShowTV.setVisibility(View.VISIBLE);
						mProgressShowTV.setText(isWater ? TestConfig.getSkinMoistureStatus(mTestValue, mPart)
								: TestConfig.getSkinOilStatus(mTestValue));
						// The displayed percentage is truncated to an int.
						mProgressTV.setText(functionStr+":"+(isWater ? (int)mWaterValue : (int)mOilValue) + "%");
						mAnimImg.setVisibility(View.GONE);
						stopAnimation(mAnimImg);
						if (isWater) {
							mAnimImg.setImageResource(R.drawable.test_wo_icon_water);
						} else {
							mAnimImg.setImageResource(R.drawable.test_wo_icon_oil);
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
			if (listener != null) {
				mProgressBarAnimator.addListener(listener);
			}
			mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					progressBar.setProgress((Float) animation.getAnimatedValue());
					// The live percentage follows the animation only in the finished state
					// (testStatus 2). Other states keep the plain function label.
					if (type != -1 && progress > 0 &&(testStatus==2) && mPart >= 0) {
						mProgressTV.setText(functionStr+":"+(int)(((Float) animation.getAnimatedValue())*100)+ "%");
					}
				}
			});
			mProgressBarAnimator.start();
		} else {
			progressBar.setProgress(progress);
			if (type != -1 && progress > 0 &&(testStatus==2|| testStatus==3) && mPart >= 0) {
				mProgressShowTV.setVisibility(View.VISIBLE);
				mProgressTV.setText(functionStr+":"+(isWater ? mWaterValue : mOilValue) + "%");
				mProgressShowTV.setText(isWater ? TestConfig.getSkinMoistureStatus(mTestValue, mPart) : TestConfig
						.getSkinOilStatus(mTestValue));
				mAnimImg.setVisibility(View.GONE);
				stopAnimation(mAnimImg);
				if (isWater) {
					mAnimImg.setImageResource(R.drawable.test_wo_icon_water);
				} else {
					mAnimImg.setImageResource(R.drawable.test_wo_icon_oil);
				}
			}
		}
	}

	public void showAnimation(View view) {
		float toDegrees = 359.0f;
		// The pivot comes from the current size. A view that has not been laid out yet rotates
		// around its top-left corner.
		float pivotX = view.getWidth() / 2.0f;
		float pivotY = view.getHeight() / 2.0f;
		RotateAnimation rotateAnimation = new RotateAnimation(0, toDegrees, pivotX, pivotY);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setDuration(1000);
		// fillAfter keeps the last rotation frame until clearAnimation is called.
		rotateAnimation.setFillAfter(true);
		view.startAnimation(rotateAnimation);
	}

	public void stopAnimation(View view) {
		view.clearAnimation();
	}

	public void addData() {
		if (hasInternet()) {
			RequestParams params = new RequestParams();
			params.put("skinCareFlag", type + "");
			// Function and part are sent one-based, so function 0 goes out as "1".
			params.put("testFunction", (mCosmInfo.getFunction() + 1) + "");
			params.put("testPart", String.valueOf(mPart + 1));
			params.put("cosmeticName", mCosmInfo.getName());
			params.put("userId", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
			params.put("value1", PreferencesUtil.getUserPreferences("comsmeticTestBefore"));
			long testBeforeTime = StrUtil.nullToLong(PreferencesUtil.getUserPreferences("comsmeticTestBeforeTime"));
			long testAfterTime = StrUtil.nullToLong(PreferencesUtil.getUserPreferences("comsmeticTestAfterTime"));
			// Elapsed seconds between the before and after measurements. For example, 90000 ms
			// gives time1 = 90.
			long time1 = (testAfterTime - testBeforeTime) / 1000;
			params.put("time1", time1 + "");
			params.put("value2", PreferencesUtil.getUserPreferences("comsmeticTestAfter"));
			HttpRestClient.post(Urls.TEST_LD_COMS_URL, params, new JsonHttpResponseCallback() {
				@Override
				public void callback(int statusCode, JSONObject json) {
					if(json==null){
						mShowTV.setText("测试分析详情加载失败，请重新进行护肤后测试");
						isStart = true;
						return;
					}
					int result = json.optInt("result");
					JSONObject datas = json.optJSONObject("datas");
					// A result of 0 or a missing "datas" object counts as failure. isStart is set
					// so the next button tap restores the start label.
					if (result == 0 || datas == null) {
						mShowTV.setText("测试分析详情加载失败，请重新进行护肤后测试");
						isStart = true;
						return;
					}
					requestCustomerData(json);

				}
			});

		} else {
			mShowTV.setText("网络未连接，测试数据加载失败");
			isStart = true;
		}

	}

	private void requestCustomerData(JSONObject json) {
		RequestParams subParams = new RequestParams();
		subParams.put("testFunction", (mCosmInfo.getFunction() + 1) + "");
		subParams.put("testPart", String.valueOf(mPart + 1));
		subParams.put("cosmeticName", mCosmInfo.getName());
		subParams.put("value1", PreferencesUtil.getUserPreferences("comsmeticTestBefore"));
		long testBeforeTime = StrUtil.nullToLong(PreferencesUtil.getUserPreferences("comsmeticTestBeforeTime"));
		long testAfterTime = StrUtil.nullToLong(PreferencesUtil.getUserPreferences("comsmeticTestAfterTime"));
		long time1 = (testAfterTime - testBeforeTime) / 1000;
		subParams.put("time1", time1 + "");
		subParams.put("value2", PreferencesUtil.getUserPreferences("comsmeticTestAfter"));
		// The whole first response is forwarded as testInfo with the second request.
		subParams.put("testInfo", json.toString());
		subParams.put("userId", PreferencesUtil.getUserPreferences("selectedTestPersonID"));

		HttpRestClient.post(Urls.TEST_DATA_COMS_ADD_URL, subParams, new JsonHttpResponseCallback() {

			@Override
			public void callback(int statusCode, JSONObject response) {
				if (response == null || response.optInt("result") == 0) {
					mShowTV.setText("测试分析详情加载失败，请重新进行护肤后测试");
					isStart = true;
				} else {
					JSONArray productArray = response.optJSONArray("datas");
					if (productArray != null) {
						listString = StrUtil.nullToStr(productArray.toString());
					}
					// An empty product list hides the product title.
					if (listString == null || StrUtil.nullToStr(listString).equalsIgnoreCase("")) {
						mAQuery.id(R.id.product_title_tv).gone();
					} else {
						mAQuery.id(R.id.product_title_tv).visible();
					}
					showPullDown();
					mStartTestBtn.setVisibility(View.INVISIBLE);
					mStartTestBtn.setEnabled(false);
					// The step is cleared only after the after test. A finished before/after pair
					// is then not resumed.
					if (!isBefore) {
						PreferencesUtil.saveUserPreferences("comsmeticTestStep", "");
					}
					initTestResultView();
					mTestResultLLY.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The progress bar is filled to 100 % and the idle icon is shown for the current part.
	 */
	private void testFirstLayout() {
		testStatus = 0;
		animate(mProgressView, null, 1.0f, 1000, 0);
		mProgressTV.setText(functionStr);
		mProgressShowTV.setText("");
		mProgressShowTV.setVisibility(View.GONE);
		mShowTV.setText("当前测试部位“" + TestConfig.PARTS[mPart] + "“");
		stopAnimation(mAnimImg);
		mAnimImg.setVisibility(View.VISIBLE);
		if (isWater) {
			mAnimImg.setImageResource(R.drawable.test_wo_icon_water);
		} else {
			mAnimImg.setImageResource(R.drawable.test_wo_icon_oil);
		}
	}

	/**
	 * The bar empties and the icon spins while the device measures.
	 */
	private void testIngLayout() {
		testStatus = 1;
		mShowTV.setText("测试中，请保持测试仪金属触头紧贴皮肤哦~");
		animate(mProgressView, null, 0.0f, 1000, 0);
		mTestResultLLY.setVisibility(View.GONE);
		mProgressTV.setText(functionStr);
		mProgressShowTV.setVisibility(View.GONE);
		mAnimImg.setVisibility(View.VISIBLE);
		if (isWater) {
			mAnimImg.setImageResource(R.drawable.test_wo_water);
		} else {
			mAnimImg.setImageResource(R.drawable.test_wo_oil);
		}
		showAnimation(mAnimImg);
	}

	private void testFinishLayout() {
		testStatus = 2;
		// The cast applies to mTestValue before the division, so the fraction drops to whole
		// percent. For example, 45.7 becomes 45, then 0.45.
		animate(mProgressView, null, (int) mTestValue/100f, 1000, 0);
		isStart = false;
		stopAnimation(mAnimImg);
		mAnimImg.setVisibility(View.GONE);
		if (isWater) {
			mAnimImg.setImageResource(R.drawable.test_wo_icon_water);
		} else {
			mAnimImg.setImageResource(R.drawable.test_wo_icon_oil);
		}
		// The latest reading is stored on every measurement, whether it is the before or the after
		// one.
		PreferencesUtil.saveUserPreferences("testResult", (int) mTestValue + "");
		if (isBefore) {
			PreferencesUtil.saveUserPreferences("comsmeticTestStep", "2");
			// The before value and time stay in preferences. After a restart the after test still
			// has them for the comparison and for time1.
			PreferencesUtil.saveUserPreferences("comsmeticTestBefore", (int) mTestValue + "");
			PreferencesUtil.saveUserPreferences("comsmeticTestBeforeTime", System.currentTimeMillis() + "");
			isBefore = false;
			mStartTestBtn.setText("护肤后  开始测试");
			mShowTV.setText("护肤前测试成功");
		} else {
			PreferencesUtil.saveUserPreferences("comsmeticTestStep", "3");
			PreferencesUtil.saveUserPreferences("comsmeticTestAfter", (int) mTestValue + "");
			PreferencesUtil.saveUserPreferences("comsmeticTestAfterTime", System.currentTimeMillis() + "");
			mShowTV.setText("护肤后测试成功，系统正在分析您的测试数据哦");
			// Only the after measurement triggers the upload. Its callback then loads the
			// comparison view.
			addData();
		}
	}


	private void cleanDataFromCosm() {
		PreferencesUtil.saveUserPreferences("comsmeticTestStep", "0");
		PreferencesUtil.saveUserPreferences("mPart", "");
		PreferencesUtil.saveUserPreferences("CosmName", "");
		PreferencesUtil.saveUserPreferences("CosmFunction", "");
		PreferencesUtil.saveUserPreferences("comsmeticTestBefore", "");
		PreferencesUtil.saveUserPreferences("comsmeticTestAfter", "");
	}


	@Override
	public void onBackPressed() {
		if (PreferencesUtil.getUserPreferences("comsmeticTestStep").equals("3")) {
			finish();
		}
		super.onBackPressed();
	}

	private ComAir5Wrapper.DisplayCommandValueHelper displayHelper = new ComAir5Wrapper.DisplayCommandValueHelper()
	{
		// The decoder hands values over through fields and the UI work is posted with
		// runOnUiThread, because views may only be touched on the UI thread. Readings arriving
		// before the start button is pressed are dropped.
		@Override
		public void getCommand(int count, int cmdValue)
		{
			// cmdValue: 超声数据解出来的值
			// count ：数据有效
			if (isCanTest){
				i32Cmd = cmdValue;
				i32Count = count;

				runOnUiThread(mShowCommandRunnable);
			}
		}
	};

	/**
	 * 在主线程中显示超声数据的测试结果
	 */
	private Runnable mShowCommandRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Command 0 means the device has begun measuring. Any other value is treated as a
			// final reading. isCanTest is cleared first, so later decoder callbacks, and runs
			// already posted, are ignored until the start button is pressed again.
			if (!isCanTest) {
				return;
			}
			switch(i32Cmd)
			{
				case 0:
					testIngLayout();
					break;
				default:
					isCanTest=false;
					// result[0] is taken as the water value and result[1] as the oil value. The
					// one matching the tested function becomes mTestValue.
					int[] result=TestConfig.getoilWarter(i32Cmd);
					mWaterValue=result[0];
					mOilValue=result[1];
					if (isWater) {
						mTestValue=mWaterValue;
					}else{
						mTestValue=mOilValue;
					}
					testFinishLayout();
					break;
			}
		}
	};


	private void uploadPosition(RequestParams params) {

		HttpRestClient.post(Urls.TEST_PERSON_LOCATION, params, new JsonHttpResponseCallback() {
			@Override
			public void callback(int statusCode, JSONObject response) {
				if (response != null) {
					int result = response.optInt("result");
					// Only a result of 1 marks the address as uploaded. Otherwise the next onStart
					// asks for a location again.
					if (result == 1) {
						isUploadAddr = true;
					}
				}

			}
		});
	}

	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			//BDLocation为定位结果信息类，上传经纬度和地址信息
			if (location != null) {
				//获取纬度信息
				RequestParams params = new RequestParams();
				params.put("latitude", location.getLatitude());
				//获取经度信息
				params.put("longitude", location.getLongitude());
				//获取详细地址信息

				params.put("fullAddress", location.getAddrStr());
				params.put("townName", location.getDistrict());
				params.put("cityName", location.getCity());
				params.put("provinceName", location.getProvince());
				params.put("type", 3);
				params.put("uid", PreferencesUtil.getUserPreferences("userId"));
				uploadPosition(params);
				// The client is stopped after the first fix. Without this it would keep reporting
				// every 5000 ms.
				mLocationClient.stop();
			}
		}
	}
}
