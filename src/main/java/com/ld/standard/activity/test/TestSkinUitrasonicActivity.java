/*
 * Home screen for skin tests: it sends taps to the test screens, login, profile and news, tracks
 * which person is being tested, reports the device location, and checks for app updates. onCreate
 * registers push, opens a pushed news item or the welcome screen, and schedules the version check
 * for 5 seconds later. checkAppVersion stores the installed version code, loadData asks the
 * server, and a newer version leads through a dialog to download, which installs the APK only if
 * hasSameSignature accepts it. Location reporting runs between onStart and onStop and stops after
 * the first fix. isUploadAddr is set when an upload succeeds and keeps later onStart calls from
 * restarting it.
 */
package com.ld.standard.activity.test;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.activity.common.LoginActivity;
import com.ld.standard.activity.common.WelcomeActivity;
import com.ld.standard.activity.news.NewsDetailActivity;
import com.ld.standard.activity.news.NewsListActivity;
import com.ld.standard.activity.test.person.PersonListActivity;
import com.ld.standard.activity.test.person.PersonSelectListActivity;
import com.ld.standard.activity.wd.PersonalActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.receiver.LDXGPushReceiver;
import com.ld.standard.third.http.BinaryHttpResponseCallback;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.FileUtil;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.ld.standard.view.CustomAlertDialog;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestSkinUitrasonicActivity extends BaseActivity {

    /**
     * True during the 2-second window after a first back press. Because it is static, all
     * instances of this activity share it.
     */
    private static boolean isExit = false;

    /**
     * Test type from the "type" extra (0 when absent), passed on only to TestCosmBeforeActivity.
     */
    private int type;

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private BDLocationListener myListener = new MyLocationListener();
    private LocationClient mLocationClient;
    /**
     * Installed version code, captured just before the version request so the server's reply can
     * be compared with it.
     */
    private int mNowVersion;
    /**
     * Set only after the server answers a location upload with result 1. Once it is true, onStart
     * no longer starts the location client.
     */
    private boolean isUploadAddr = false;

    /**
     * 强制更新的监听
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        // Consumes the first back key press on the forced-update dialog by returning true, so the
        // dialog is not dismissed, and reminds the user to update. Other keys and repeated presses
        // return false and pass through.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isClose = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                AppManager.showToastMessageShort("请更新版本");
                isClose = true;
            }
            return isClose;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return the newest intent instead of the one that created the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppManager.isLogin()) {

            // When no positive person id is stored, the logged-in user becomes the selected test
            // person, with the name "我", their own header image and their userId.
            if (StrUtil.nullToInt(PreferencesUtil.getUserPreferences("selectedTestPersonID")) <= 0) {
                PreferencesUtil.saveUserPreferences("selectedTestPersonName", "我");
                PreferencesUtil.saveUserPreferences("selectedTestPersonImg",
                        PreferencesUtil.getUserPreferences("headerImg"));
                PreferencesUtil.saveUserPreferences("selectedTestPersonID",
                        PreferencesUtil.getUserPreferences("userId"));
            }

            aquery.id(R.id.title_tv).text(StrUtil
                    .nullToStr(PreferencesUtil.getUserPreferences("selectedTestPersonName")));

            // R.drawable.home_touxiang is the placeholder used until the stored image loads, or in
            // place of it.
            PicassoUtil.loadImage(this,
                    PreferencesUtil.getUserPreferences("selectedTestPersonImg"), R.drawable.home_touxiang,
                    aquery.id(R.id.header_iv).getImageView());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mLocationClient is created in initLayout, which must have run before onStart.
        if (!isUploadAddr) {
            mLocationClient.registerLocationListener(myListener);
            mLocationClient.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping and unregistering on every stop, even after a fix, pairs each register in
        // onStart with an unregister.
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(myListener);
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.test_skin_uitrasonic_activity);

        // 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());

        LocationClientOption option = new LocationClientOption();
        // 设置定位模式
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 返回的定位结果是百度经纬度
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔时间为5000ms
        option.setScanSpan(5000);
        // 返回的定位结果包含地址信息
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }

    @Override
    public void initData() {
        super.initData();
        inflater = LayoutInflater.from(this);

        type = getIntent().getIntExtra("type", 0);
    }

    @Override
    public void initViewController() {
        super.initViewController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WSApplication.registerXG();
        // 开启信鸽推送
        getApplicationContext().startService(
                new Intent(getApplicationContext(), LDXGPushReceiver.class));
        // A pending push, marked by the "isPushMessage" preference holding that same word, opens
        // the stored news item. Otherwise the welcome screen is shown only while
        // rootActivityContext is still null.
        if (PreferencesUtil.getPreferences("isPushMessage").equalsIgnoreCase("isPushMessage")) {
            String str = PreferencesUtil.getPreferences("newsId");
            long newsId = Long.parseLong(str);
            Intent intent = new Intent(this, NewsDetailActivity.class);
            intent.putExtra("newsId", newsId);
            startActivity(intent);

        } else {
            if (WSApplication.rootActivityContext == null) {
                addLaunch();
            }
        }
        // This activity is recorded as root and both push preferences are cleared, so a later
        // onCreate skips the welcome screen and does not reopen the same news item.
        WSApplication.rootActivityContext = this;
        PreferencesUtil.savePreferences("isPushMessage", null);
        PreferencesUtil.savePreferences("newsId", null);

        // The version check runs 5000 ms after creation, posted on the inherited handler.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                checkAppVersion();
            }
        }, 5000);

    }

    private void checkAppVersion() {
        mNowVersion = AppManager.getVerCode();
        loadData();
    }

    private void download(String downloadUrl) {
        // The contents of the temp directory are deleted first, and the APK is then saved there as
        // ldm.apk.
        FileUtil.deleteSubFile(new File(WSApplication.getTempDataPath()));
        HttpRestClient.get(downloadUrl, null, new BinaryHttpResponseCallback(new File(
                WSApplication.getTempDataPath() + "ldm.apk")) {

            @Override
            public void callback(File file) {
                // A null file means nothing was downloaded, so nothing is installed. A file that
                // fails the signature check is deleted instead of installed.
                if (file != null) {
                    if (hasSameSignature(file)) {
                        AppManager.installApk(file, TestSkinUitrasonicActivity.this);
                    } else {
                        file.delete();
                    }
                }
            }
        });
    }

    /** 校验安装包与当前应用的包名和签名一致 */
    private boolean hasSameSignature(File apk) {
        // Reads the package info of the downloaded APK and of the installed app, both with
        // GET_SIGNATURES. It rejects an archive that cannot be parsed, has no signatures or names
        // a different package. Otherwise it compares the two signature arrays as sets, so order
        // and duplicates do not matter. A NameNotFoundException from the lookup yields false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loadData() {
        if (hasInternet()) {
            RequestParams params = new RequestParams();
            // The server receives the installed version code captured in checkAppVersion.
            params.put("versionNum", mNowVersion);

            HttpRestClient.post(Urls.APP_VERSION_URL, params, new JsonHttpResponseCallback() {

                @Override
                public void callback(int statusCode, JSONObject json) {
                    if (json != null) {
                        int result = json.optInt("result");
                        JSONObject datas = json.optJSONObject("datas");
                        // A result of 0 or a missing datas object is ignored silently, and no
                        // dialog appears.
                        if (result == 0 || datas == null) {

                        } else {
                            JSONObject versionObject = datas.optJSONObject("version");
                            if (versionObject != null) {
                                // Example: with 12 installed and 13 on the server, a dialog
                                // appears; a server value of 12 or lower shows nothing.
                                if (versionObject.optInt("appVersionNum") > mNowVersion) {

                                    String upDateInfo = versionObject.optString("updateComment");
                                    final String downloadUrl = StrUtil.nullToStr(versionObject
                                            .opt("fulldownUrl"));

                                    int forceUpdate = versionObject
                                            .optInt("forceUpdate");
                                    // forceUpdate 0 shows the optional dialog (THEME_UPDATE_VERSION) and 1
                                    // shows the forced one (THEME_UPDATE_VERSION_MUST) with keylistener. Any other value
                                    // shows nothing.
                                    if (forceUpdate == 0) {
                                        // 普通更新
                                        AppManager.showAlertDialog(TestSkinUitrasonicActivity.this,
                                                CustomAlertDialog.THEME_UPDATE_VERSION, upDateInfo,
                                                new CustomAlertDialog.OnAlertDialogSelectListener() {
                                                    @Override
                                                    public void onFinishSelect(boolean isDone) {
                                                        // Confirming the optional update downloads at once
                                                        // on Wi-Fi. On any other network a second dialog
                                                        // asks first, and declining either dialog does
                                                        // nothing.
                                                        if (isDone) {
                                                            if (!isWifi()) {
                                                                // 如果是非wifi
                                                                AppManager
                                                                        .showAlertDialog(
                                                                                TestSkinUitrasonicActivity.this,
                                                                                "当前在非WIFI网络下,是否继续下载?",
                                                                                "继续",
                                                                                "取消",
                                                                                new CustomAlertDialog.OnAlertDialogSelectListener() {
                                                                                    @Override
                                                                                    public void onFinishSelect(
                                                                                            boolean isDone) {
                                                                                        if (isDone) {// 下载
                                                                                            download(downloadUrl);
                                                                                        }
                                                                                    }
                                                                                });

                                                            } else {
                                                                download(downloadUrl);
                                                            }
                                                        }
                                                    }
                                                });
                                    } else if (forceUpdate == 1) {
                                        // 强制更新
                                        AppManager.showAlertDialog(TestSkinUitrasonicActivity.this,
                                                CustomAlertDialog.THEME_UPDATE_VERSION_MUST, upDateInfo,
                                                new CustomAlertDialog.OnAlertDialogSelectListener() {

                                                    @Override
                                                    public void onFinishSelect(boolean isDone) {
                                                        // The forced dialog downloads whatever the value of
                                                        // isDone, and keylistener handles its back key.
                                                        download(downloadUrl);
                                                    }
                                                }, keylistener, false);

                                    }

                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLeftClickListener(View v) {
        finish();
    }

    @Override
    public void onRightClickListener(View v) {
        Intent intent = null;
        if (AppManager.isLogin()) {
            intent = new Intent(this, PersonalActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
    }

    /** 切换到不同测试 */
    public void onWayClickListener(View v) {
        // The view's tag string selects one of the four targets in the switch. A user who is not
        // logged in is sent to login whatever the tag, and tags outside 0..3 are ignored.
        int tag = StrUtil.nullToInt(v.getTag().toString());

        if (!AppManager.isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            if (tag < 0 || tag >= 4)
                return;

            switch (tag) {
                case 0:
                    Intent intent0 = new Intent(this, TestWOUitrasonicActivity.class);
                    startActivity(intent0);
                    break;
                case 1:
                    Intent intent1 = new Intent(this, TestCosmBeforeActivity.class);
                    intent1.putExtra("type", type);
                    startActivity(intent1);
                    break;
                case 2:
                    Intent intent2 = new Intent(this, TestFZUitrasonicActivity.class);
                    startActivity(intent2);
                    break;
                case 3:
                    Intent intent3 = new Intent(this, PersonSelectListActivity.class);
                    startActivity(intent3);
                    break;
                default:
                    break;
            }
        }
    }

    public void onSelectListener(View v) {
        // Only tag 1 (news) has a target; any other tag does nothing.
        int tag = StrUtil.nullToInt(v.getTag().toString());
        switch (tag) {
            case 1:// 资讯
                Intent intent1 = new Intent(this, NewsListActivity.class);
                startActivity(intent1);
                break;

            default:
                break;
        }
    }

    public void onTestPersonListener(View v) {
        if (AppManager.isLogin()) {
            Intent intent1 = new Intent(this, PersonListActivity.class);

            startActivity(intent1);
        } else {

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The first back press arms isExit and shows a hint, and a posted task clears the flag 2000 ms
     * later. A second press inside that window finishes the activity and ends the process with
     * System.exit(0). Example: presses 1.5 s apart exit the app, while presses 2.5 s apart just
     * show the hint again.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;

            AppManager.showToastMessageShort("再按一次退出程序");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);

        } else {
            finish();
            System.exit(0);
        }

    }

    private void addLaunch() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
        }
        // Returning true for every key means no key event, back included, reaches the default
        // handling in super. Only back triggers an action here.
        return true;
    }

    /**
     * Requests page 1 of the user's test persons with 20 entries per page; the callback uses only
     * the first entry.
     */
    private void loadPersonList() {
        if (hasInternet()) {

            RequestParams params = new RequestParams();
            params.put("pageNo", "1");// 页码
            params.put("pageSize", "20");// 页面数量
            params.put("uid", PreferencesUtil.getUserPreferences("userId"));

            HttpRestClient.post(Urls.TEST_PERSON_LIST, params, new handleDataCallback());

        } else {
            // When offline, no request is made and the loading view shows its no-internet state.
            mLoadingView.showInternetOffView();
        }
    }

    private class handleDataCallback extends JsonHttpResponseCallback {

        @Override
        public void callback(int statusCode, JSONObject json) {
            if (json != null) {
                JSONObject datasJsonObject = json.optJSONObject("datas");
                JSONArray dataLists = datasJsonObject.optJSONArray("pageItems");
                if (dataLists != null) {
                    // Only index 0 is used: its nickname and header image replace the title and
                    // the avatar.
                    JSONObject object = dataLists.optJSONObject(0);// 取第一条数据
                    aquery.id(R.id.title_tv).text(object.optString("nickname"));

                    PicassoUtil.loadImage(TestSkinUitrasonicActivity.this,
                            object.optString("headerimg"), R.drawable.home_touxiang, aquery
                                    .id(R.id.header_iv).getImageView());
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                Throwable throwable) {
            // After the base failure handling runs, the loading view switches to its exception
            // state.
            super.onFailure(statusCode, headers, responseString, throwable);
            mLoadingView.showExceptionView();
        }
    }

    private class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // A non-null fix is sent with its coordinates, address parts, type 1 and the user id.
            // The client is stopped right after, so the 5000 ms scan interval yields one upload
            // per start.
            if (location != null) {

                RequestParams params = new RequestParams();
                params.put("latitude", location.getLatitude());
                params.put("longitude", location.getLongitude());
                params.put("fullAddress", location.getAddrStr());
                params.put("townName", location.getDistrict());
                params.put("cityName", location.getCity());
                params.put("provinceName", location.getProvince());
                params.put("type", 1);
                params.put("uid", PreferencesUtil.getUserPreferences("userId"));

                uploadPosition(params);
                mLocationClient.stop();
            }
        }
    }

    private void uploadPosition(RequestParams params) {
        HttpRestClient.post(Urls.TEST_PERSON_LOCATION, params, new JsonHttpResponseCallback() {

            @Override
            public void callback(int statusCode, JSONObject response) {
                if (response != null) {
                    int result = response.optInt("result");
                    // Only result 1 marks the address as uploaded. Any other reply, or a null
                    // response, leaves isUploadAddr false, so the next onStart tries again.
                    if (result == 1) {
                        isUploadAddr = true;
                    }
                }
            }
        });
    }
}
