/*
 * Shows the signed-in user's profile: avatar, nickname, signature and version, with entries to
 * other settings screens, cache clearing and logout. A new avatar comes from the camera or the
 * gallery. Either way the system crop activity cuts the image to a square and writes it to a
 * temporary file whose path is kept in picPath, and that file is then uploaded. photoUri and
 * picPath carry state across the three onActivityResult steps and are saved with the instance
 * state, so they survive recreation while another app is in front. Profile texts are re-read from
 * preferences in onResume.
 */
package com.ld.standard.activity.wd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseFragmentActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.CacheUtil;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.IDGenerator;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.ld.standard.view.CircleImageView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalActivity extends BaseFragmentActivity {
	private AQuery mAQuery;
	
	private CircleImageView mHeaderIV;

	private View mFramePhotoView;

	/**
	 * Request codes that tell onActivityResult which step of the avatar flow has returned:
	 * capture, gallery pick, then crop.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_CROP_PICTURE = 3;// 裁剪图片
	
	/**
	 * photoUri is the image handed to the crop step; picPath is the plain file path of the crop
	 * output that updateHeaderImg uploads.
	 */
	private Uri photoUri;// 照片URI
	private String picPath;
	private CacheUtil cacheUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the avatar-flow paths when the activity is recreated, e.g. after being killed
		// while the camera or crop app was open; onRestoreInstanceState repeats the same restore.
		if (savedInstanceState != null) {
			String photoUriStr = savedInstanceState.getString("photoUri");
			if (photoUriStr != null) {
				photoUri = Uri.parse(photoUriStr);
			}

			picPath = savedInstanceState.getString("picPath");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// photoUri is stored as a string and only when set; picPath may be stored as null.
		if (photoUri != null) {
			savedInstanceState.putString("photoUri", photoUri.toString());
		}
		savedInstanceState.putString("picPath", picPath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			String photoUriStr = savedInstanceState.getString("photoUri");
			if (photoUriStr != null) {
				photoUri = Uri.parse(photoUriStr);
			}
			picPath = savedInstanceState.getString("picPath");
		}

	}
	@Override
	public void initLayout() {
		super.initLayout();
		
		setContentView(R.layout.account_info_activity);
		mHeaderIV = (CircleImageView) findViewById(R.id.acc_header_iv);
		mFramePhotoView = findViewById(R.id.topic_takephoto_select);
	}

	@Override
	public void initData() {
		super.initData();
		mAQuery = new AQuery(this);
		cacheUtil = new CacheUtil(getApplicationContext());
		aquery.id(R.id.about_version_tv).text("V"+AppManager.getVerName());
	}

	@Override
	public void initViewController() {
		super.initViewController();
		
		// The avatar URL comes from the headerImg preference written at login or after an upload.
		PicassoUtil.loadImage(this, Urls.getOriginalImage(PreferencesUtil.getUserPreferences("headerImg")), mHeaderIV); 
		
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the photo-source panel if it is open, and finishes the activity only
		// when the panel is hidden.
		if (mFramePhotoView.getVisibility() == View.VISIBLE) {
			mFramePhotoView.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public void onLeftClickListener(View v) {
		finish();
	}
	/**
	 * 修改个人头像
	 * @param v
	 */
	public void onChangeHeaderImgListener(View v){
		// Toggles the photo-source panel between shown and hidden, after hiding the keyboard.
		hideKeyBoard();
		if(mFramePhotoView.getVisibility()==View.GONE){
			mFramePhotoView.setVisibility(View.VISIBLE);
		}else{
			mFramePhotoView.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading nickname and signature here picks up changes made in PersonalEditInfoActivity
		// when the user comes back.
		setInfo();
	}
	/**
	 * 方法管理
	 * @param v
	 */
	public void OnSelectListener(View v){
		String cTag = StrUtil.nullToStr(v.getTag());
		// Each entry view carries a numeric tag from 1 to 5 that selects its action. Other numbers
		// do nothing, and a tag that is not a number makes parseInt throw NumberFormatException.
		int cTagNum = Integer.parseInt(cTag);
		switch (cTagNum) {
		case 1://个人信息
			Intent intent_PersonalInfo  = new Intent(this,PersonalEditInfoActivity.class);
			startActivity(intent_PersonalInfo);
			break;
		case 2://修改密码
			Intent intent_SetPw  = new Intent(this,ChangePwdActivity.class);
			startActivity(intent_SetPw);
			break;
		case 3://意见反馈
			Intent intent_Feed  = new Intent(this,FeedBackActivity.class);
			startActivity(intent_Feed);
			break;
		case 4://清除缓存
			cacheUtil.cleanApplicationData("");
			// After clearing, the remaining size of the cache directory is shown in the text view.
			aquery.id(R.id.account_info_info_address).text(cacheUtil.getCacheSize(getCacheDir()));
			break;
		case 5://关于
			Intent intent_About  = new Intent(this,AboutLdActivity.class);
			startActivity(intent_About);
			break;
		default:
			break;
		}
	}
	/**
	 * 退出登录
	 * @param v
	 */
	public void onOutListener(View v){
		exit();
	}
	private void exit() {
		//退出登录服务器不需要调用的接口
		WSApplication.logout();
		PreferencesUtil.clearUserPreferences();
		finish();
	}

	public void onTakePicClickListener(View v) {
		String status = Environment.getExternalStorageState();
		// Without mounted external storage the tap does nothing.
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// getPicPath also sets picPath to this same file, so the camera writes straight to the
			// file that is later cropped and uploaded.
			photoUri = Uri.parse(getPicPath());// 拍照保存的临时文件
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);// 启动返回的Activity
		}
	}

	public void onChoosePicClickListener(View v) {
		// 选择相册图片
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);// 启动返回的Activity

	}
	public void onCancelClickListener(View v) {
		if (mFramePhotoView.getVisibility() == View.VISIBLE) {
			mFramePhotoView.setVisibility(View.GONE);
		}
	}


	// 调用系统裁剪图片
	private void cropImageUri(Uri uri, Uri outputUri, int code) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");// 设置剪切
		intent.putExtra("aspectX", 1);// 设置剪切宽高比例
		intent.putExtra("aspectY", 1);
		// The crop output is a square of 100 dp converted to pixels for this screen's density.
		intent.putExtra("outputX", DipUtil.dip2px(this, 100));// 设置保存图像宽度
		intent.putExtra("outputY", DipUtil.dip2px(this, 100));// 设置保存图像高度
		intent.putExtra("scale", true);// 设置保存比例
		
		// For a camera photo outputUri is null and the crop overwrites the photo itself. For a
		// gallery pick a new temp file is given, so the picked image is left untouched.
		if (outputUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri); // 保存到指定文件
		}else{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 保存到原文件
		}
		// With return-data false the cropped image arrives only as the output file, which is why
		// picPath must point to it before cropping.
		intent.putExtra("return-data", false);// 判断是否返回数据true或false,这里设定返回不值(取决已经设定文件保存路径)
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 设置保存图片格式
		intent.putExtra("noFaceDetection", true); // no face detection
		// If no app handles the crop action, the exception is caught and logged and no crop result
		// arrives, so no upload happens.
		try {
			startActivityForResult(intent, code);// 启动返回的Activity
		} catch (Exception e) {
			Logger.i("当前手机没有截图的软件");
		}
	}
	
	/**
	 * 用UUID给取得的图片命名
	 * 
	 * @return
	 */
	private String getPicPath() {
		String tempName = IDGenerator.getDefaultUUID()+".jpg";
		
		this.picPath = WSApplication.getTempDataPath()+tempName;
		
		return "file://" + WSApplication.getTempDataPath()+tempName;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:// 拍照 跳转到系统画面
			// A cancelled capture leaves the panel open; only RESULT_OK moves on to cropping.
			if (resultCode == RESULT_OK) {
				cropImageUri(photoUri, null, PHOTO_CROP_PICTURE);
			}
			break;
		case PHOTO_REQUEST_GALLERY:// 取相册图片
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The picked image's URI becomes the crop input and a fresh temp file the crop
					// output; a null data intent is ignored.
					photoUri = data.getData();
					Uri outputUri = Uri.parse(getPicPath());
					cropImageUri(photoUri, outputUri, PHOTO_CROP_PICTURE);
				}
			}else{
				if (mFramePhotoView.getVisibility() == View.VISIBLE) {
					mFramePhotoView.setVisibility(View.GONE);
				}
			}
			break;
		case PHOTO_CROP_PICTURE:// 拍照裁剪
			if (resultCode == RESULT_OK) {
				// 上传修改头像
				updateHeaderImg();
				if (mFramePhotoView.getVisibility() == View.VISIBLE) {
					mFramePhotoView.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	public void updateHeaderImg(){
		
		// The dialog is shown before the network check, so every exit below closes it: the
		// no-network branch, the missing-file branch and the callback.
		showDialog("正在提交，请稍后...", "");
		if (hasInternet()) {
			RequestParams params = new RequestParams();
			try {
				// Uploads the cropped file at picPath; if it is missing, FileNotFoundException
				// ends the upload with a failure toast.
				params.put("img", new File(picPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showDialogOff();
				AppManager.showToastMessage("头像上传失败");
				return;
			}
			params.put("userId", PreferencesUtil.getUserPreferences("userId"));
			

			HttpRestClient.post(Urls.PERSONAL_UPDATE_HEADER_IMG,params,new JsonHttpResponseCallback(){

				@Override
				public void callback(int statusCode, JSONObject json) {

					
					// The dialog is closed before the reply is inspected, so a null reply ends
					// silently after logging.
					showDialogOff();
					Logger.i("上传头像："+json);
					if(json != null){
						int result = json.optInt("result");
						JSONObject datas = json.optJSONObject("datas");
						// Result 0 or no datas means failure and the server's info text is shown.
						// Otherwise the new headerImg from datas.user is stored and loaded into
						// the avatar view.
						if(result==0||datas==null){
							AppManager.showToastMessage(""+json.optString("info"));
						}else{
							PreferencesUtil.saveUserPreferences("headerImg", datas.optJSONObject("user").optString("headerImg"));
							PicassoUtil.loadImage(PersonalActivity.this, Urls.getOriginalImage(PreferencesUtil.getUserPreferences("headerImg")), mHeaderIV); 


						}
					}
				}
			});

		}else {
			showDialogOff();
			AppManager.showToastMessage(getString(R.string.internet_error));
		}
	}	

	private void  setInfo(){
		mAQuery.id(R.id.account_info_info_nc).text(StrUtil.nullToStr(PreferencesUtil.getUserPreferences("nickName")));
		if (!PreferencesUtil.getUserPreferences("signature").equals("")) {
			mAQuery.id(R.id.account_info_info_gxqm).text(StrUtil.nullToStr(PreferencesUtil.getUserPreferences("signature")));
		}else{
			mAQuery.id(R.id.account_info_info_gxqm).text("未填写");
		}
	}
}
