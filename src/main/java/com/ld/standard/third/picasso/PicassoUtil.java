/*
 * Every overload funnels into request, which resolves the name through Urls.getOriginalImage. The
 * request then goes into an image view or a Target, or is skipped when the path is empty.
 */
package com.ld.standard.third.picasso;

import android.content.Context;
import android.widget.ImageView;

import com.ld.standard.config.Urls;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

/**
 * Image loading by name or URL (a stored name becomes a URL on the server). Each request is
 * tagged with its URL; an empty URL loads nothing and leaves the placeholder.
 */
public class PicassoUtil {

	public static void loadImage(Context context, String url, ImageView imageView) {
		loadImage(context, url, 0, 0, 0, imageView);
	}

	public static void loadImage(Context context, String url, int placeholder, ImageView imageView) {
		loadImage(context, url, 0, 0, placeholder, imageView);
	}

	public static void loadImage(Context context, String url, int width, int height, int placeholder,
			ImageView imageView) {
		// Null means the path was empty; request has already shown the placeholder if one was
		// given.
		RequestCreator request = request(context, url, width, height, placeholder, imageView);
		if (request != null) {
			request.into(imageView);
		}
	}

	/** Shows the placeholder in the view and hands the loaded bitmap to the target. */
	public static void loadImage(Context context, String url, int placeholder, ImageView imageView, Target target) {
		RequestCreator request = request(context, url, 0, 0, placeholder, imageView);
		if (request != null) {
			request.into(target);
		}
	}

	public static void loadImageNoCache(Context context, String url, Target target) {
		loadImageNoCache(context, url, 0, 0, 0, target);
	}

	public static void loadImageNoCache(Context context, String url, int width, int height, int placeholder,
			Target target) {
		// With no view, an empty URL shows nothing and the target is never called.
		RequestCreator request = request(context, url, width, height, placeholder, null);
		if (request != null) {
			// NO_CACHE skips the memory-cache lookup and NO_STORE keeps the result out of it.
			request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(target);
		}
	}

	public static void cancelTag(Context context, Object tag) {
		Picasso.with(context).cancelTag(tag);
	}

	private static RequestCreator request(Context context, String url, int width, int height, int placeholder,
			ImageView imageView) {
		String path = Urls.getOriginalImage(url);
		// An empty name resolves to "", so no network request is made.
		if (path.length() == 0) {
			if (placeholder != 0 && imageView != null) {
				imageView.setImageResource(placeholder);
			}
			return null;
		}
		// The tag is the resolved path, so cancelTag with that path cancels the load.
		RequestCreator request = Picasso.with(context).load(path).tag(path);
		if (placeholder != 0) {
			// The placeholder also serves as the error image.
			request.placeholder(placeholder).error(placeholder);
		}
		// Resizes only when both sizes are positive; 200 by 0 loads at full size.
		if (width > 0 && height > 0) {
			request.resize(width, height).centerCrop();
		}
		return request;
	}
}
