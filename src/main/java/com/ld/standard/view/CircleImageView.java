/*
 * Draws the view's image clipped to a circle. onMeasure takes the measured height as the circle's
 * diameter and calls iniView, which builds an oval ShapeDrawable and a repeating BitmapShader from
 * the drawable scaled by zoomImg. onDraw then fills the oval with that shader. setImageDrawable
 * rebuilds the shader whenever the image changes. onDraw depends on a prior measure pass, because
 * shapeDrawable is created only in iniView.
 */
package com.ld.standard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ld.standard.R;

public class CircleImageView extends ImageView
{
	private BitmapShader bitmapShader = null;
	private Bitmap bitmap = null;
	private ShapeDrawable shapeDrawable = null;
	/**
	 * Side of the square that holds the circle, in pixels; it stays 0 until the first onMeasure.
	 */
	private int BitmapWidth = 0;
	private Context context;

	public CircleImageView(Context context)
	{
		super(context);
		this.context = context;
	}

	public CircleImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	private void iniView()
	{
		shapeDrawable = new ShapeDrawable(new OvalShape());
		try
		{
			// A drawable that is not a BitmapDrawable, or a missing one, throws here and sends
			// control to the catch, which uses the bundled default image instead.
			bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		    bitmapShader = new BitmapShader(zoomImg(bitmap, BitmapWidth),
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		catch (Exception e)
		{
			bitmap =  BitmapFactory.decodeResource(getResources(), 
					R.drawable.topic_default_img);
			bitmapShader = new BitmapShader(zoomImg(bitmap, BitmapWidth),
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * Scales each side of bm to newWidth independently, so non-square images are stretched to a
	 * square; for example, 200x100 with newWidth 100 gives scales 0.5 and 1.0 and a 100x100
	 * result, while 20x20 with newWidth 100 gives a scale of 5 and returns bm unchanged.
	 */
	private Bitmap zoomImg(Bitmap bm, int newWidth)
	{
		// 获得Bitmap的高和宽
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = newWidth / (float) width;
		float scaleHeight = newWidth / (float) height;
		Bitmap bitmap = null;
		// 放大超过4倍时直接使用原图
		if (scaleWidth > 4 || scaleHeight > 4)
			return bm;
		// 取得想要缩放的Matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return bitmap;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		try
		{
			bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		    bitmapShader = new BitmapShader(zoomImg(bitmap, BitmapWidth),
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height spec, not the width, decides the diameter, so the circle follows the view's
		// measured height.
		BitmapWidth = View.MeasureSpec.getSize(heightMeasureSpec);
		iniView();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// super.onDraw is not called, so the oval replaces ImageView's normal drawing of the
		// drawable entirely.
		shapeDrawable.getPaint().setShader(bitmapShader);
		shapeDrawable.setBounds(0, 0, BitmapWidth, BitmapWidth);
		shapeDrawable.draw(canvas);
	}

}
