/*
 * Shows a summary of one user's test records and opens the matching record screen when a summary
 * row is tapped. initViewController reads the rid extra and, when online, calls loadData. loadData
 * posts rid as userId and fills the summary text views through mAQuery from the JSON reply. The
 * moisture and oil lines for three parts come from datas.moSummaries under the keys "1", "2" and
 * "3", and the cosmetic and skin-type lines come from cosmeticName and faceSymptom.
 * onItemClickListener uses a view's numeric tag to pick the target activity and forwards rid to
 * it.
 */
package com.ld.standard.activity.test;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.StrUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 检测记录
 * Package：com.ld.standard.activity.test
 */
public class TestRecordActivity extends BaseActivity {

    /**
     * Binds text into views by id; created in initLayout and used later inside the network
     * callback, so initLayout has to run before any reply arrives.
     */
    private AQuery mAQuery;
    /**
     * Id taken from the launching Intent; sent to the server as userId and passed on to every
     * record screen opened from here.
     */
    private int rid;

    @Override
    public void initLayout() {
        super.initLayout();

        setContentView(R.layout.test_record_activity);

        mAQuery = new AQuery(this);

    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void initViewController() {
        super.initViewController();

        // A missing extra gives 0, which is then sent unchanged.
        rid = getIntent().getIntExtra("rid", 0);

        inflater = LayoutInflater.from(this);

        // Without a connection only a short toast appears and no request is made; loadData repeats
        // this check itself.
        if (hasInternet()) {
            loadData();
        } else {
            AppManager.showToastMessageShort(getString(R.string.internet_error));
        }
    }

    @Override
    public void onLeftClickListener(View view) {
        finish();
    }

    /**
     * Click handler for views whose tag is a number from 0 to 4: tags 0 to 2 open the moisture/oil
     * record screen with that part index, 3 opens the cosmetic records and 4 the skin records.
     */
    public void onItemClickListener(View view) {

        int tag = StrUtil.nullToInt(view.getTag().toString());
        // Any tag outside 0..4 does nothing.
        if (tag >= 0 && tag <= 4) {
            Intent intent = new Intent(this, TestRecordWOActivity.class);
            switch (tag) {
                case 0:
                    intent.putExtra("part", 0);
                    break;
                case 1:
                    intent.putExtra("part", 1);
                    break;
                case 2:
                    intent.putExtra("part", 2);
                    break;
                case 3:
                    // Cases 3 and 4 replace the Intent, so those screens get no part extra; rid is
                    // added after the switch so every target receives it.
                    intent = new Intent(this, TestRecordCosmActivity.class);
                    break;
                case 4:
                    intent = new Intent(this, TestRecordSkinActivity.class);
                    break;
            }
            intent.putExtra("rid", rid);
            startActivity(intent);
        }
    }

    /**
     * Posts rid as userId; a reply with a non-zero result and a datas object updates the summary
     * views, while any other non-null reply shows the server's info text as a toast.
     */
    public void loadData() {
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            params.put("userId", rid);
            HttpRestClient.post(Urls.TEST_RECORD_DATA_URL, params,
                    new JsonHttpResponseCallback() {

                        @Override
                        public void callback(int code, JSONObject response) {

                            // A null response is dropped without any message.
                            if (response != null) {
                                int result = response.optInt("result");
                                JSONObject datasObject = response.optJSONObject("datas");
                                if (result != 0 && datasObject != null) {
                                    JSONObject woJsonObject = null;
                                    JSONObject eyeJsonObject = null;
                                    JSONObject faceJsonObject = null;
                                    JSONObject handJsonObject = null;

                                    // The default not-tested text is reset before each part, so
                                    // one part's scores never carry over into the next view.
                                    String desc = "您还没有进行测试";

                                    woJsonObject = datasObject.optJSONObject("moSummaries");
                                    if (woJsonObject != null) {

                                        eyeJsonObject = woJsonObject.optJSONObject("1");
                                        if (eyeJsonObject != null) {

                                            // A score of 0 on either side, or a missing key since
                                            // optInt then gives 0, counts as not tested. Example:
                                            // moistureScore 45 and oilScore 30 produce a line with
                                            // 45% and 30%, while 45 and 0 keep the default text.
                                            if (eyeJsonObject.optInt("moistureScore") == 0
                                                    || eyeJsonObject.optInt("oilScore") == 0) {
                                                desc = "您还没有进行测试";
                                            } else {
                                                desc = "水分：" + eyeJsonObject.optInt("moistureScore") + "%    油分：" + eyeJsonObject.optInt("oilScore") + "%";
                                            }

                                            // The view changes only when this part's object
                                            // exists; otherwise it keeps its current text.
                                            mAQuery.id(R.id.test_record_wo_eye_tv).text(desc);

                                        }

                                        desc = "您还没有进行测试";
                                        faceJsonObject = woJsonObject.optJSONObject("2");
                                        if (faceJsonObject != null) {

                                            if (faceJsonObject.optInt("moistureScore") == 0
                                                    || faceJsonObject.optInt("oilScore") == 0) {
                                                desc = "您还没有进行测试";
                                            } else {
                                                desc = "水分：" + faceJsonObject.optInt("moistureScore") + "%    油分：" + faceJsonObject.optInt("oilScore") + "%";
                                            }

                                            mAQuery.id(R.id.test_record_wo_face_tv).text(desc);

                                        }

                                        desc = "您还没有进行测试";
                                        handJsonObject = woJsonObject.optJSONObject("3");
                                        if (handJsonObject != null) {

                                            if (handJsonObject.optInt("moistureScore") == 0
                                                    || handJsonObject.optInt("oilScore") == 0) {
                                                desc = "您还没有进行测试";
                                            } else {
                                                desc = "水分：" + handJsonObject.optInt("moistureScore") + "%    油分：" + handJsonObject.optInt("oilScore") + "%";
                                            }

                                            mAQuery.id(R.id.test_record_wo_hand_tv).text(desc);

                                        }
                                    }

                                    desc = "您还没有进行测试";
                                    String cosmsName = datasObject.optString("cosmeticName");
                                    // optString gives an empty string for a missing key, so a
                                    // missing or empty name leaves the cosmetic view untouched.
                                    if (!StrUtil.nullToStr(cosmsName).equalsIgnoreCase("")) {
                                        if (cosmsName.length() > 0) {
                                            desc = " 名称：" + datasObject.optString("cosmeticName");
                                        }
                                        mAQuery.id(R.id.test_record_cosm_tv).text(desc);
                                    }

                                    desc = "您还没有进行测试";
                                    String faceSymptom = datasObject.optString("faceSymptom");
                                    // Same rule as the cosmetic line: without a faceSymptom value
                                    // the skin view keeps its text.
                                    if (!StrUtil.nullToStr(faceSymptom).equalsIgnoreCase("")) {
                                        if (faceSymptom.length() > 0) {
                                            desc = "你的肤质为：" + faceSymptom + "肤质";
                                        }
                                        mAQuery.id(R.id.test_record_skin_tv).text(desc);
                                    }

                                } else {
                                    // Reached when result is 0 or datas is missing; the
                                    // empty-string prefix makes the toast text a plain string.
                                    AppManager.showToastMessage(""
                                            + response.optString("info"));
                                }
                            }
                        }

                    });
        } else {
            AppManager.showToastMessage(getString(R.string.internet_error));
        }
    }

}
