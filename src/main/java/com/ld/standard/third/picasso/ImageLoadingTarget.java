package com.ld.standard.third.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A Picasso target bound to an image view: shows the placeholder, the loaded bitmap, or the
 * error drawable there.
 */
public class ImageLoadingTarget implements Target {
	protected ImageView imageView;

	public ImageLoadingTarget(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		if (errorDrawable != null) {
			imageView.setImageDrawable(errorDrawable);
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		if (placeHolderDrawable != null) {
			imageView.setImageDrawable(placeHolderDrawable);
		}
	}
}
