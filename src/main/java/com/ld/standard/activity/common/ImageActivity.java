/*
 * Shows one image whose name comes from the "url" extra. A name without "/" is decoded from the
 * app's temp data directory; any other name is turned into an original-image URL and loaded
 * through Picasso without cache, with a progress bar shown during the load. Tapping the image
 * closes the screen. The right-side action, once a network image has loaded, asks for confirmation
 * and then runs SaveTask, which inserts the bitmap into the media store in the background behind
 * the base class dialog.
 */
package com.ld.standard.activity.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.ld.standard.R;
import com.ld.standard.activity.base.BaseActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.third.picasso.ImageLoadingTarget;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.AppManager;
import com.ld.standard.util.StrUtil;
import com.ld.standard.util.WSApplication;
import com.ld.standard.view.CustomAlertDialog;
import com.ld.standard.view.CustomImageView;
import com.squareup.picasso.Picasso;

/**
 * 查看图片
 */
public class ImageActivity extends BaseActivity {
	private ProgressBar mProgressBar;
	private CustomImageView img;
	private String imgName;
	private String url;
	/**
	 * Picasso holds targets weakly, so this field keeps the target reachable until the load ends.
	 */
	private ImageLoadingTarget target;
	/**
	 * Set only by a finished network load; the local-file branch uses its own local variable, so
	 * this stays null there.
	 */
	private Bitmap bitmap;

	@Override
	public void initLayout() {
		super.initLayout();
		setContentView(R.layout.image_activity);
	}

	@Override
	public void initData() {
		super.initData();
		imgName = getIntent().getStringExtra("url");
	}

	@Override
	public void initViewController() {
		super.initViewController();
		// An empty extra leaves the screen blank, with no views looked up and no click listener.
		if (StrUtil.isEmpty(imgName))
			return;
		img = (CustomImageView) findViewById(R.id.custom_iv);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_bar);
		// For example "a.jpg" is read from getTempDataPath() + "a.jpg"; a failed decode leaves the
		// view empty.
		if (StrUtil.isEmpty(imgName) || imgName.indexOf("/") == -1) {
			Bitmap bitmap = BitmapFactory.decodeFile(WSApplication.getTempDataPath()
					+ imgName);
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}
		} else {
			url = Urls.getOriginalImage(imgName);
			target = new ImageLoadingTarget(img) {
				@Override
				public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
					// On a null bitmap the progress bar stays visible.
					if (null == bm) {
						return;
					}
					mProgressBar.setVisibility(View.GONE);
					bitmap = bm;
					img.setImageBitmap(bitmap);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					mProgressBar.setVisibility(View.VISIBLE);
				}

			};
			PicassoUtil.loadImageNoCache(this,url, target);
		}
		img.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
	            finish();
            }
		});
	}

	@Override
	public void onLeftClickListener(View v) {
		finish();
		leftToRight();
	}

	@Override
	public void onRightClickListener(View v) {
		// Saving needs the network bitmap; until it loads, or for local files, the action does
		// nothing.
		if (bitmap == null)
			return;
		AppManager.showAlertDialog(this, CustomAlertDialog.THEME_ALERT, "确定保存图片到手机？",
				new CustomAlertDialog.OnAlertDialogSelectListener() {
					@Override
					public void onFinishSelect(boolean isDone) {
						if (isDone) {
							save();
						}
					}
				});
	}

	private void save() {
		SaveTask saveTask = new SaveTask(this);
		saveTask.execute();
	}

	class SaveTask extends AsyncTask<Void, Integer, String> {
		private Context context;

		SaveTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			showDialog("正在保存图片到相册...", "");
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				ContentResolver cr = getContentResolver();
				// The title keeps the slash: "x/y/pic.jpg" gives "/pic.jpg". insertImage returns
				// the new entry's URI string, or null if the insert fails.
				url = MediaStore.Images.Media.insertImage(cr, bitmap,
						imgName.substring(imgName.lastIndexOf("/"),
								imgName.length()), "");
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				// url stays null unless the image was already inserted.
				e.printStackTrace();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			showDialogOff();
			// The dialog is closed either way; only a non-null URI shows the success toast.
			if (result != null) {
				AppManager.showToastMessage("保存成功");
			}
		}
	}
}
