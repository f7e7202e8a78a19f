/*
 * Shows one test person's profile and lets the user view, add, edit or delete it, with the mode
 * read from the launching intent's "currentType" extra and the person from its "rid" extra.
 * refreshUI maps the mode to which buttons show and whether fields are editable. The title's right
 * button routes to addPerson or editPerson. A new header photo comes from the camera or the
 * gallery, then passes through the system crop screen into a temp file whose path is held in
 * picPath and kept across recreation through the saved state. infoPerson fills the form and keeps
 * the downloaded header bitmap so editPerson can upload it again when no new photo was picked.
 */
package com.ld.standard.activity.test.person;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.androidquery.AQuery;
import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.emoji.view.EmojiEditText;
import com.ld.standard.third.http.HttpRestClient;
import com.ld.standard.third.http.JsonHttpResponseCallback;
import com.ld.standard.third.picasso.ImageLoadingTarget;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.IDGenerator;
import com.ld.standard.util.Logger;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.ld.standard.view.CircleImageView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 增加人物
 * 
 */
public class PersonCreateActivity extends BaseActivity {

	/**
	 * Screen modes kept in currentType: view only, add, edit and delete. Only view mode switches
	 * to another mode from inside the screen, becoming edit when the right button is pressed.
	 */
	public static final int PERSONTYPENOMAL = 0;
	public static final int PERSONTYPEADD = 1;
	public static final int PERSONTYPEEDIT = 2;
	public static final int PERSONTYPEDELETE = 3;
	private int currentType;
	/**
	 * Server id of the person shown, sent as "rid" on every request. It is 0 when the intent
	 * carries none, which is the case for add.
	 */
	private int rid;
	
	/**
	 * Request codes for onActivityResult. Camera and gallery results both lead to a crop request,
	 * and only the crop result updates the header view.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_CROP_PICTURE = 3;// 照片剪切

	private EmojiEditText nameET;
	private EmojiEditText sexET;
	private EmojiEditText ageET;
	private EmojiEditText noteET;
	private Button delBtn;
	private CircleImageView mHeaderIV;
	private View mFramePhotoView;

	/**
	 * Camera output file for a photo, or the picked gallery image. It is the input handed to the
	 * crop screen.
	 */
	private Uri photoUri;// 拍照原图uri

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera URI and crop path after the activity is recreated, because the
		// camera or crop result may arrive in a new instance. onRestoreInstanceState reads the
		// same two keys.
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
		if (photoUri != null) {
			savedInstanceState.putString("photoUri", photoUri.toString());
		}
		// 如果activity还在运行，但是内存紧张，被回收了
		savedInstanceState.putString("picPath", picPath);// 保存path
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
		setContentView(R.layout.person_create_activity);
		aquery = new AQuery(this);
		mFramePhotoView = findViewById(R.id.topic_takephoto_select);
		mHeaderIV = (CircleImageView) findViewById(R.id.image);
		nameET = (EmojiEditText) findViewById(R.id.name_et);
		ageET = (EmojiEditText) findViewById(R.id.age_et);
		sexET = (EmojiEditText) findViewById(R.id.sex_et);
		noteET = (EmojiEditText) findViewById(R.id.note_et);
		delBtn = (Button) findViewById(R.id.del_btn);

	}

	@Override
	public void initData() {
		super.initData();

	}

	@Override
	public void initViewController() {
		super.initViewController();

		// With no extra the screen opens read-only in view mode.
		currentType = getIntent().getIntExtra("currentType", PERSONTYPENOMAL);
		rid = getIntent().getIntExtra("rid", 0);

		refreshUI();
		// Only view and edit modes show an existing person, so only they fetch it from the server.
		// Add and delete modes start with an empty form.
		if (currentType == PERSONTYPENOMAL || PERSONTYPEEDIT == currentType) {
			loadPreData();
		}

	}

	/**
	 * 刷新界面
	 */
	private void refreshUI() {
		// Runs on every mode change from onRightClickListener as well as at start. Each case sets
		// the delete button, the two header views and editability together, so a new mode must set
		// all of them.
		aquery.id(R.id.next_btn).text("完成");
		switch (currentType) {
		case PERSONTYPENOMAL://普通人物
			delBtn.setVisibility(View.INVISIBLE);
			aquery.id(R.id.header_bar_navi).visibility(View.INVISIBLE);//隐藏修改按钮
			aquery.id(R.id.title_iv).visibility(View.INVISIBLE);//隐藏修改按钮
			setEnableEdit(false);
			break;
		case PERSONTYPEADD://添加
			delBtn.setVisibility(View.INVISIBLE);
			aquery.id(R.id.header_bar_navi).visibility(View.VISIBLE);
			aquery.id(R.id.title_iv).visibility(View.VISIBLE);
			setEnableEdit(true);
			break;
		case PERSONTYPEEDIT:// 编辑界面
			delBtn.setVisibility(View.VISIBLE);
			aquery.id(R.id.header_bar_navi).visibility(View.INVISIBLE);//隐藏修改按钮
			aquery.id(R.id.title_iv).visibility(View.VISIBLE);
			setEnableEdit(true);
			break;
		case PERSONTYPEDELETE://删除
			delBtn.setVisibility(View.INVISIBLE);
			aquery.id(R.id.header_bar_navi).visibility(View.INVISIBLE);
			aquery.id(R.id.title_iv).visibility(View.INVISIBLE);
			setEnableEdit(true);
			break;
		default:
			break;
		}

	}
	
	/**
	 * The header image is disabled along with the text fields, so in view mode tapping it cannot
	 * open the photo panel.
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
		// Back first closes an open photo source panel and only leaves the screen when the panel
		// is already hidden.
		if (mFramePhotoView.getVisibility() == View.VISIBLE) {
			mFramePhotoView.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * 删除人物
	 * 
	 * @param v
	 */
	public void onDelListener(View v) {
		// Only shows the confirmation view. Nothing is sent until onDelSureListener runs.
		aquery.id(R.id.del_tv).visibility(View.VISIBLE);
	}

	/**
	 * 确定删除
	 * 
	 * @param v
	 */
	public void onDelSureListener(View v) {
		// delPerson is asynchronous, so the confirmation view is hidden right away, before the
		// server answers.
		delPerson();
		onDelCancelListener(null);
	}

	/**
	 * 取消删除
	 * 
	 * @param v
	 */
	public void onDelCancelListener(View v) {
		aquery.id(R.id.del_tv).visibility(View.GONE);
	}

	/**
	 * 选择处理方式
	 * 
	 * @param v
	 */
	public void onChangeHeaderImgListener(View v) {
		hideKeyBoard();

		// Only GONE opens the panel. Any other state, including INVISIBLE, hides it.
		if (mFramePhotoView.getVisibility() == View.GONE) {
			mFramePhotoView.setVisibility(View.VISIBLE);
		} else {
			mFramePhotoView.setVisibility(View.GONE);
		}

	}

	public void onTakePicClickListener(View v) {
		// Without mounted external storage the tap does nothing and gives no message. getPicPath
		// also sets picPath to the same new file, so the camera writes straight into the file that
		// is later cropped and uploaded.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoUri = Uri.parse(getPicPath());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
		}
	}

	/**
	 * 开启本地相册选择图片
	 * 
	 * @param v
	 */
	public void onChoosePicClickListener(View v) {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(pickIntent, PHOTO_REQUEST_GALLERY);
	}

	public void onCancelClickListener(View v) {
		if (mFramePhotoView.getVisibility() == View.VISIBLE) {
			mFramePhotoView.setVisibility(View.GONE);
		}
	}

	/**
	 * 系统自带 裁剪图片
	 * 
	 * @param uri
	 * @param outUri
	 * @param code
	 */
	private void cropImageUri(Uri uri, Uri outUri, int code) {
		// The crop screen is an implicit intent with extras read by the crop app. If no app
		// handles it, the exception is only logged and the header stays unchanged.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Forces a square crop. Output width and height are both 100 dp converted to pixels for
		// this device.
		intent.putExtra("aspectX", 1);// 比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", DipUtil.dip2px(this, 100));// 剪切后的图片大小
		intent.putExtra("outputY", DipUtil.dip2px(this, 100));
		intent.putExtra("scale", true);
		// For a camera photo outUri is null, so the crop overwrites the camera file itself, which
		// is already picPath.
		if (outUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		// With return-data false, no bitmap comes back in the result intent. The cropped image
		// exists only in the EXTRA_OUTPUT file, which is why the crop result reads picPath rather
		// than data.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			Logger.i("当前手机没有截图的软件");
		}
	}

	private String getPicPath() {
		String tmpName = IDGenerator.getDefaultUUID() + ".jpg";
		// 裁剪后的图片储存path
		picPath = WSApplication.getTempDataPath() + tmpName;
		return "file://" + WSApplication.getTempDataPath() + tmpName;
	}

	// 待保存的裁剪后图片path
	private String picPath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled camera result does nothing and leaves the panel open. A cancelled gallery
		// result hides it.
		switch (requestCode) {
		// 拍照 返回， 需要剪切
		case PHOTO_REQUEST_TAKEPHOTO:
			if (resultCode == RESULT_OK) {
				cropImageUri(photoUri, null, PHOTO_CROP_PICTURE);
			}
			break;
		// 相册 返回，剪切到新的临时文件
		case PHOTO_REQUEST_GALLERY:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The gallery result is a content URI that cannot be overwritten, so a new
					// temp file is made as the crop target.
					photoUri = data.getData();
					Uri cunUri = Uri.parse(getPicPath());
					cropImageUri(photoUri, cunUri, PHOTO_CROP_PICTURE);
				}
			} else {
				if (mFramePhotoView.getVisibility() == View.VISIBLE) {
					mFramePhotoView.setVisibility(View.GONE);
				}
			}
			break;
		case PHOTO_CROP_PICTURE:
			if (resultCode == RESULT_OK) {
				// The cropped picture is picPath, whether it came from the camera or the gallery.
				mHeaderIV.setImageURI(Uri.fromFile(new File(picPath)));
				if (mFramePhotoView.getVisibility() == View.VISIBLE) {
					mFramePhotoView.setVisibility(View.GONE);
				}
				// picPath was set by getPicPath before the crop started, so it is non-empty here
				// and the header prompt icon is hidden.
				if(picPath.length()>0){
					aquery.id(R.id.title_iv).visibility(View.INVISIBLE);
				}else{
					aquery.id(R.id.title_iv).visibility(View.VISIBLE);
				}
			}

			break;

		default:
			break;
		}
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
		// In view mode the right button only switches to edit mode and sends nothing. The
		// refreshUI call after the switch then enables the fields and shows the delete button.
		// Delete mode only refreshes.
		switch (currentType) {
		case PERSONTYPENOMAL:
			currentType = PERSONTYPEEDIT;
			break;
		case PERSONTYPEADD:
			addPerson();
			break;
		case PERSONTYPEEDIT:
			editPerson();
			break;

		default:
			break;
		}

		refreshUI();
	}

	/**
	 * Returns true only when name, age and sex are all filled and sex is exactly 女 or 男. Otherwise
	 * it toasts one message, for the first empty field in the order name, age, sex. For example, a
	 * filled name, an empty age and sex 男 gives the empty-age toast and returns false.
	 */
	private boolean isCanNext() {
		boolean flag = false;
		if (nameET.getText().length() > 0 && ageET.getText().length() > 0 && sexET.getText().length() > 0) {
			if (sexET.getText().toString().equalsIgnoreCase("女") || sexET.getText().toString().equalsIgnoreCase("男")) {
				flag = true;
			} else {
				AppManager.showToast("测试人性别需输入男或女");
			}

		} else {
			if (nameET.getText().length() <= 0) {
				AppManager.showToast("测试人名字不能为空");
			} else if (ageET.getText().length() <= 0) {
				AppManager.showToast("测试人年龄不能为空");
			} else if (sexET.getText().length() <= 0) {
				AppManager.showToast("测试人性别不能为空");
			}
		}
		return flag;
	}

	/**
	 * 添加人物
	 */
	private void addPerson() {
		// Add requires a picture. With no picPath, or a camera or crop left without writing it, it
		// stops at a toast and sends nothing.
		if (hasInternet()) {
			if (isCanNext()) {
				if (picPath != null && picPath.length() > 0 && new File(picPath).length() > 0) {

					showDialog("正在提交，请稍后...", "");
					RequestParams params = new RequestParams();
					params.put("uid", PreferencesUtil.getUserPreferences("userId"));
					params.put("nickname", nameET.getText());
					params.put("age", ageET.getText());

					// Sex is sent as "0" for 女 and "1" for anything else. Because isCanNext only
					// passes 男 or 女, 男 becomes "1", which matches infoPerson reading sex 1 as 男.
					if (sexET.getText().toString().contains("女")) {
						params.put("sex", "0");
					} else {
						params.put("sex", "1");
					}

					params.put("remark", noteET.getText());

					try {
						params.put("img", new File(picPath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// A result of 0 means failure and shows the server's info text. optInt also
					// yields 0 when the key is missing, so a reply with no result is treated as a
					// failure. A null response only closes the progress dialog.
					HttpRestClient.post(Urls.TEST_PERSON_ADD, params, new JsonHttpResponseCallback() {

						@Override
						public void callback(int statusCode, JSONObject response) {
							showDialogOff();
							if (response != null) {
								int result = response.optInt("result");
								if (result == 0) {
									AppManager.showToastMessage(StrUtil.nullToStr(response.optString("info")));
								} else {
									AppManager.showToastMessage("添加成功");
									finish();
								}
							}
						}
					});
				} else {
					AppManager.showToast("请添加头像");
				}

			}
		}
	}

	/**
	 * 编辑人物
	 */
	private void editPerson() {
		if (hasInternet()) {
			if (isCanNext()) {

				showDialog("正在提交，请稍后...", "");
				RequestParams params = new RequestParams();
				params.put("uid", PreferencesUtil.getUserPreferences("userId"));
				params.put("rid", rid);
				params.put("nickname", nameET.getText());
				params.put("age", ageET.getText());

				if (sexET.getText().toString().contains("女")) {
					params.put("sex", "0");
				} else {
					params.put("sex", "1");
				}

				params.put("remark", noteET.getText());

				// The image is optional when editing. A newly cropped file is preferred. Otherwise
				// the bitmap that infoPerson downloaded is written to a new temp file and
				// uploaded. If neither exists, no img field is sent.
				if (picPath != null && picPath.length() > 0) {
					try {
						params.put("img", new File(picPath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					if (mBitmap != null) {
						getPicPath();
						saveBitmap(picPath);
						try {
							params.put("img", new File(picPath));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}

				HttpRestClient.post(Urls.TEST_PERSON_EDIT, params, new JsonHttpResponseCallback() {

					@Override
					public void callback(int statusCode, JSONObject response) {
						showDialogOff();
						if (response != null) {
							int result = response.optInt("result");
							if (result == 0) {
								AppManager.showToastMessage(StrUtil.nullToStr(response.optString("info")));
							} else {
								AppManager.showToastMessage("修改成功");
								
								JSONObject datas = response.optJSONObject("datas");
								if(datas!=null){
									JSONObject user = datas.optJSONObject("user");
									if(user!=null){
										// When the person edited is the logged-in user, the cached
										// header image and nickname are updated from the reply so
										// other screens show the new values.
										int uid = datas.optInt("uid");
										int rid = user.optInt("rid");
										if(uid==rid){
											PreferencesUtil.saveUserPreferences("headerImg", user.optString("headerimg"));
											PreferencesUtil.saveUserPreferences("nickName", user.optString("nickname"));
										}
									}
								}
								
								currentType = PERSONTYPENOMAL;
								refreshUI();
								// Result 1 tells the caller the person changed. Resetting the mode
								// just before finish only affects this closing screen.
								setResult(1);
								finish();
							}
						}
					}
				});

			}
		}

	}

	/**
	 * 删除人物
	 */
	private void delPerson() {
		
		// The stored user id is compared with rid so that the logged-in user cannot delete their
		// own entry.
		int uid = StrUtil.nullToInt(PreferencesUtil.getUserPreferences("userId"));
		if(uid ==rid){
			AppManager.showToastMessage("登录人不可删除");
		}else{
			showDialog("", "");
			RequestParams params = new RequestParams();
			params.put("uid", PreferencesUtil.getUserPreferences("userId"));
			params.put("rid", rid);
			HttpRestClient.post(Urls.TEST_PERSON_DELETE, params, new JsonHttpResponseCallback() {

				@Override
				public void callback(int statusCode, JSONObject response) {
					showDialogOff();
					if (response != null) {
						int result = response.optInt("result");
						if (result == 0) {
							AppManager.showToastMessage(StrUtil.nullToStr(response.optString("info")));
						} else {
							// 删除的是当前选中的测试人时，改回选中登录人自己
							if(rid==StrUtil.nullToInt(PreferencesUtil.getUserPreferences("selectedTestPersonID"))){
								PreferencesUtil.saveUserPreferences("selectedTestPersonImg",PreferencesUtil.getUserPreferences("headerImg"));
								PreferencesUtil.saveUserPreferences("selectedTestPersonName","我");
								PreferencesUtil.saveUserPreferences("selectedTestPersonID", PreferencesUtil.getUserPreferences("userId"));
							}
							
							AppManager.showToastMessage("删除成功");
							// Result 2 tells the caller the person was removed, which is distinct
							// from the edit result 1.
							setResult(2);
							finish();
						}
					}
				}
			});

		}

	}
	
	/**
	 * 获取用户信息
	 */
	private void infoPerson() {
		showDialog("", "");
		RequestParams params = new RequestParams();
		params.put("uid", PreferencesUtil.getUserPreferences("userId"));
		params.put("rid", rid);
		HttpRestClient.post(Urls.TEST_PERSON_INFO, params, new JsonHttpResponseCallback() {

			@Override
			public void callback(int statusCode, JSONObject response) {
				showDialogOff();
				if (response != null) {
					int result = response.optInt("result");
					if (result == 0) {
						AppManager.showToastMessage(StrUtil.nullToStr(response.optString("info")));
					} else {
						JSONObject data = response.optJSONObject("datas");
						// On success the form fields are filled from datas.user. Sex 1 displays as
						// 男 and any other value as 女.
						JSONObject user = data.optJSONObject("user");
						nameET.setText(StrUtil.nullToStr(user.optString("nickname")));
						String sex = "女";
						if(user.optInt("sex")==1){
							sex = "男";
						}
						sexET.setText(sex);
						ageET.setText(StrUtil.nullToStr(user.optString("age")));
						noteET.setText(StrUtil.nullToStr(user.optString("remark")));
						ImageLoadingTarget target = new ImageLoadingTarget(mHeaderIV) {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								super.onBitmapLoaded(bitmap, from);
								Log.e("bitmap", "bitmap");
								// Keeps the downloaded header so editPerson can upload it again
								// when the user picked no new photo. It stays null if the load
								// fails or no header URL is given.
								mBitmap = bitmap;
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								super.onBitmapFailed(errorDrawable);
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
								super.onPrepareLoad(placeHolderDrawable);
							}
						};
						// With an empty header URL nothing is loaded and mHeaderIV keeps the image
						// set in the layout.
						if (user.optString("headerimg").length() > 0) {
							PicassoUtil.loadImage(PersonCreateActivity.this, user.optString("headerimg"), R.drawable.home_touxiang, mHeaderIV, target);
						}
					}
				}
			}
		});
	}
	
	private Bitmap mBitmap; 
	
	/**
	 * 将已加载的头像位图保存到指定路径
	 */
	public void saveBitmap(String tmpPicPath) {
		// Any existing file is replaced. The caller must ensure mBitmap is non-null. If writing
		// fails, the error is only printed and the caller still tries to upload the path.
		File f = new File(tmpPicPath);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			// The bitmap is written as PNG. For PNG the quality value 90 is ignored because the
			// format is lossless.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
