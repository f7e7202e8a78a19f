/*
 * Runs the five-area skin test over an ultrasonic audio link. initLayout registers displayHelper
 * and sets the wrapper's frequency and iDf, and decoding runs only between onResume and onPause. A
 * click on an area arms the test through mArea and isCanTest. The decode thread's getCommand then
 * posts to the UI thread, where a nonzero command becomes a stored reading. After all five
 * readings, addData posts them and shows the reply. isFinished makes the next click start a fresh
 * round.
 */
package com.ld.standard.activity.test;

import android.view.View;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.TestConfig;
import com.ld.standard.config.Urls;
import com.ld.standard.model.SkinTestInfo;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.loopj.android.http.RequestParams;

import generalplus.com.GPComAir5Lib.ComAir5Wrapper;
import generalplus.com.GPComAir5Lib.ComAir5Wrapper.eComAir5Property;
import generalplus.com.GPComAir5Lib.ComAir5Wrapper.eComAir5PropertyTarget;
import generalplus.com.GPComAir5Lib.LDUitrasonic;

import org.json.JSONObject;

/**
 * Skin-type test: the five face areas of SkinTestInfo are measured one by one; when all five
 * have a reading they are sent to the server, and its skin texture and T/U-zone results shown.
 */
public class TestFZUitrasonicActivity extends BaseActivity {
	/**
	 * Prompt labels indexed by mArea, in the same order as the buttons in areas.
	 */
	private static final String[] AREAS = { "额头", "鼻子", "下巴", "左脸", "右脸" };

	private ComAir5Wrapper m_ComAir5 = new ComAir5Wrapper();
	/**
	 * Supplies the centre frequency and iDf values that initLayout gives the wrapper.
	 */
	private LDUitrasonic m_LDUitrasonic = new LDUitrasonic();

	/**
	 * Button ids indexed by area; showAreas walks this array to set each button's selected state.
	 */
	private int[] areas = new int[] { R.id.mpartbtn1, R.id.mpartbtn2, R.id.mpartbtn3, R.id.mpartbtn4, R.id.mpartbtn5 };

	private AQuery mAQuery;
	private SkinTestInfo mSkinTestInfo = new SkinTestInfo();
	/**
	 * -1 means no area is chosen; testFinishLayout sets it back after each reading.
	 */
	private int mArea = -1;
	/**
	 * Read on the decode thread and again inside the posted runnable; set by an area click and
	 * cleared as soon as a reading completes.
	 */
	private boolean isCanTest;// 是否能测试
	/**
	 * Set only after a successful server reply; the next area click then clears the old readings.
	 */
	private boolean isFinished;
	/**
	 * Hold the latest command and count, which are used only in the log line.
	 */
	private int i32Cmd, i32Count;

	private ComAir5Wrapper.DisplayCommandValueHelper displayHelper = new ComAir5Wrapper.DisplayCommandValueHelper() {
		@Override
		public void getCommand(int count, int cmd) {
			// Called on the decoding thread: commands count only after an area is chosen, and the
			// UI work goes to the main thread.
			if (isCanTest) {
				i32Cmd = cmd;
				i32Count = count;
				Logger.i("[" + i32Count + "] Command: " + i32Cmd + "\n");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each run reads its own command, and one posted before a finish is dropped.
						if (!isCanTest) {
							return;
						}
						// Zero means a measurement is in progress; any other value is a finished
						// reading.
						if (cmd == 0) {
							mAQuery.id(R.id.test_skin_show_tv).text(AREAS[mArea] + "测试中，请保持测试金属触头紧贴皮肤哦~");
						} else {// 测试结束
							// Cleared first, so later commands are ignored until another area is
							// picked.
							isCanTest = false;
							// The low 10 bits are the ADC value and the rest is in tens of
							// millivolts: (330 << 10) | 512 gives ADC 512 and 3300 mV.
							int[] oilWarterData = TestConfig.getoilWarter(cmd);
							// Stored under mArea before testFinishLayout resets mArea to -1, so
							// this order matters.
							mSkinTestInfo.setValueByid(mArea, oilWarterData[0], oilWarterData[1]);
							testFinishLayout(oilWarterData);
						}
					}
				});
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		m_ComAir5.StartComAir5DecodeProcess();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_ComAir5.StopComAir5DecodeProcess();
	}

	@Override
	public void initLayout() {
		setContentView(R.layout.test_fz_activity);
		mAQuery = new AQuery(this);

		// Configured once here; onResume starts the decoder afterwards with these settings.
		m_ComAir5.SetDisplayCommandValueHelper(displayHelper);
		// Decode and encode get the same frequency and iDf, so both sides of the link match.
		m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(), eComAir5Property.eComAir5Property_CentralFreq.ordinal(), m_LDUitrasonic.getUitrasonicFreq());
		m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(), eComAir5Property.eComAir5Property_CentralFreq.ordinal(), m_LDUitrasonic.getUitrasonicFreq());
		m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Decode.ordinal(), eComAir5Property.eComAir5Property_iDfValue.ordinal(), m_LDUitrasonic.getUitrasonicIDF());
		m_ComAir5.SetComAir5Property(eComAir5PropertyTarget.eComAir5PropertyTarget_Encode.ordinal(), eComAir5Property.eComAir5Property_iDfValue.ordinal(), m_LDUitrasonic.getUitrasonicIDF());
	}

	@Override
	public void initViewController() {
		mAQuery.id(R.id.test_skin_show_tv).text("请选择测试部位");
		// The result panel stays hidden until the server answers.
		mAQuery.id(R.id.test_result_lly).gone();
	}

	@Override
	public void onLeftClickListener(View v) {
		finish();
	}

	/** 选择测试区域: tags 0-4 are SkinTestInfo's areas. A new round starts after a result. */
	public void onPartClickListener(View v) {
		// A missing or non-numeric tag parses to 0 and so selects the first area.
		int tag = StrUtil.nullToInt(v.getTag());
		if (tag < 0 || tag >= areas.length) {
			return;
		}
		// After a finished round, any click discards the previous five readings.
		if (isFinished) {
			isFinished = false;
			mSkinTestInfo = new SkinTestInfo();
			mAQuery.id(R.id.test_result_lly).gone();
		}
		mArea = tag;
		isCanTest = true;
		showAreas();
		mAQuery.id(R.id.test_skin_show_tv).text(AREAS[mArea] + "测试，请将测试金属触头贴紧皮肤");
	}

	/** Chosen and measured areas show selected. */
	private void showAreas() {
		for (int i = 0; i < areas.length; i++) {
			// With areas 0 and 2 measured and mArea 3, buttons 0, 2 and 3 show selected.
			mAQuery.id(areas[i]).getView().setSelected(i == mArea || mSkinTestInfo.isTestById(i));
		}
	}

	private void testFinishLayout(int[] oilWarterData) {
		// Reset before showAreas, so only measured areas stay selected.
		mArea = -1;
		showAreas();
		String text = "水分:" + oilWarterData[0] + "%  油分:" + oilWarterData[1] + "%";
		// Stops at the first unmeasured area; only when all five are measured does it reach
		// addData.
		for (int i = 0; i < areas.length; i++) {
			if (!mSkinTestInfo.isTestById(i)) {
				mAQuery.id(R.id.test_skin_show_tv).text(text + "，请选择下一个测试部位");
				return;
			}
		}
		mAQuery.id(R.id.test_skin_show_tv).text(text + "，系统正在分析您的肤质哦");
		addData();
	}

	public void addData() {
		// Without a connection the readings stay in mSkinTestInfo; measuring any area again
		// retries the upload.
		if (!hasInternet()) {
			mAQuery.id(R.id.test_skin_show_tv).text("无法连接网络");
			return;
		}
		RequestParams params = new RequestParams();
		// Sends "" when no test person has been stored.
		params.put("userId", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
		params.put("foreheadMoisture", mSkinTestInfo.getForeheadMoisture() + "");
		params.put("foreheadOil", mSkinTestInfo.getForeheadOil() + "");
		params.put("noseMoisture", mSkinTestInfo.getNoseMoisture() + "");
		params.put("noseOil", mSkinTestInfo.getNoseOil() + "");
		params.put("underjawMoisture", mSkinTestInfo.getUnderjawMoisture() + "");
		params.put("underjawOil", mSkinTestInfo.getUnderjawOil() + "");
		params.put("leftFaceMoisture", mSkinTestInfo.getLeftFaceMoisture() + "");
		params.put("leftFaceOil", mSkinTestInfo.getLeftFaceOil() + "");
		params.put("rightFaceMoisture", mSkinTestInfo.getRightFaceMoisture() + "");
		params.put("rightFaceOil", mSkinTestInfo.getRightFaceOil() + "");
		HttpRestClient.post(Urls.TEST_LD_SKIN_URL, params, new JsonHttpResponseCallback() {
			@Override
			public void callback(int statusCode, JSONObject json) {
				JSONObject datas = json == null ? null : json.optJSONObject("datas");
				// A null reply, a result of 0 or missing, or missing datas all show the failure
				// text and leave isFinished false.
				if (json == null || json.optInt("result") == 0 || datas == null) {
					mAQuery.id(R.id.test_skin_show_tv).text("测试成功，测试分析详情加载失败");
					return;
				}
				isFinished = true;
				mAQuery.id(R.id.test_skin_show_tv).text("测试成功");
				mAQuery.id(R.id.test_skin_result_tv).text("你的肤质为：" + datas.optString("skinTexture"));
				mAQuery.id(R.id.test_skin_result_t_tv).text(datas.optString("tsymptom"));
				// optInt shows 0 for a missing field.
				mAQuery.id(R.id.test_skin_result_t_water_tv).text("水分" + datas.optInt("tmoisture") + "%");
				mAQuery.id(R.id.test_skin_result_t_oil_tv).text("油分" + datas.optInt("toil") + "%");
				mAQuery.id(R.id.test_skin_result_u_tv).text(datas.optString("usymptom"));
				mAQuery.id(R.id.test_skin_result_u_water_tv).text("水分" + datas.optInt("umoisture") + "%");
				mAQuery.id(R.id.test_skin_result_u_oil_tv).text("油分" + datas.optInt("uoil") + "%");
				mAQuery.id(R.id.test_result_lly).visible();
			}
		});
	}
}
