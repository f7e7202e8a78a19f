/*
 * Lays out rich content vertically. setContent splits a content string with
 * StrUtil.getDatasFromContent into text pieces, shown as RichTxtView with emoji spans, and Medias,
 * shown as ImageViews sized to the view's width. Images load at once for up to ten pieces; with
 * more, a handler polls once a second, loading images within three screen heights and resetting
 * those farther away. Videos load a thumbnail through a kept target and get a centred play mark.
 * Polling is started by setContent or attach and stopped on detach.
 */
package com.ld.standard.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.standard.R;
import com.ld.standard.activity.common.ImageActivity;
import com.ld.standard.config.Urls;
import com.ld.standard.model.Medias;
import com.ld.standard.third.emoji.EmojiUtil;
import com.ld.standard.third.picasso.ImageLoadingTarget;
import com.ld.standard.third.picasso.PicassoUtil;
import com.ld.standard.util.DipUtil;
import com.ld.standard.util.StrUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ImgTxtView extends LinearLayout {

	private Context context;
	/**
	 * Set only in the two-argument constructor, from screen width minus horizontal padding; the
	 * one-argument constructor leaves it 0.
	 */
	private int imageWidth;//图片宽度
	private float textSize = 14;
	private int textColor;
	/**
	 * Holds each video ImageLoadingTarget until the next setContent clears the list.
	 */
	private ArrayList<ImageLoadingTarget> targets = new ArrayList<ImageLoadingTarget>();
	/**
	 * True when content has more than ten pieces; it moves image loading from addMedias to the
	 * polling handler.
	 */
	private boolean isPartLoading;
	
	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	
	public ImgTxtView(Context context) {
		super(context);
		this.context = context;
	}

	public ImgTxtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		int width = DipUtil.getScreenWidth(context);
		imageWidth = width - getPaddingLeft() - getPaddingRight();
		setOrientation(LinearLayout.VERTICAL);
		
		// RichTxtView.init reads size and colour when each text view is created, so changes made
		// through the setters affect only text added by later setContent calls.
		textSize = 14;
		textColor = getResources().getColor(R.color.dark_gray_font);
	}
	
	/**
	 * Content of more than ten pieces loads its images lazily: addMedias leaves them to the
	 * polling handler.
	 */
	public void setContent(String content)
	{
		// Clearing first makes each call replace the content rather than append to it.
		removeAllViews();
		targets.clear();
		ArrayList<Object> datas = StrUtil.getDatasFromContent(content);
		isPartLoading = datas.size() > 10;
		for(int i=0;i<datas.size();i++)
		{
			Object data = datas.get(i);
			if(data instanceof String)
			{
				addText((String) data);
			}
			else if(data instanceof Medias)
			{
				// isEnd is true only for the final piece, so the last image gets no bottom margin.
				addMedias((Medias)data, i == (datas.size()-1));
			}	
		}
		
		// Polling starts here when already attached, and otherwise in onAttachedToWindow.
		if(isPartLoading && getWindowToken() != null){
			handler.sendEmptyMessage(0);
		}else{
			// Also cancels polling left over from earlier content that had more than ten pieces.
			handler.removeMessages(0);
		}
	}
	
	private void addText(String content)
	{
		RichTxtView tv = new RichTxtView(context);
		tv.setText(content);
		addView(tv);
	}

	
	/**
	 * description：加入媒体文件
	 * param：@param medias 多媒体对象
	 * param：@param isEnd 是否是该容器的最后一个
	 * return：void 返回类型
	*/
	private void addMedias(Medias medias, boolean isEnd)
	{
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setTag(medias);
		addView(iv);
		
		int width = medias.getWidth();
		int height = medias.getHeight();
		LayoutParams ivParams;
		
		// Full width with the source aspect ratio, multiplied before dividing: imageWidth 1000 and
		// media 400x300 give 1000x750. Both sizes zero give a square; exactly one zero gives
		// WRAP_CONTENT height.
		if(width != 0 && height != 0){
			ivParams = new LayoutParams(imageWidth, imageWidth*height/width);
		}else if(width == 0 && height == 0){
			ivParams = new LayoutParams(imageWidth, imageWidth);
		}else{
			ivParams = new LayoutParams(imageWidth, LayoutParams.WRAP_CONTENT);
		}
		
		// An image at the start of the content gets only a 5 dip bottom margin; later ones get a
		// top margin and, unless last, a bottom one.
		if(medias.getStart() == 0)
		{
			ivParams.setMargins(0, 0, 0, DipUtil.dip2px(context, 5));
		}
		else
		{
			if(isEnd){
				ivParams.setMargins(0, DipUtil.dip2px(context, 5), 0, 0);
			}else{
				ivParams.setMargins(0, DipUtil.dip2px(context, 5), 0, DipUtil.dip2px(context, 5));
			}
		}
		
		iv.setLayoutParams(ivParams);
		
		if(StrUtil.isEmpty(medias.getSrc()))
		{
			return;
		}
		
		// While part-loading, the handler calls loadImage instead and records the load in the
		// R.string.Image tag.
		if(!isPartLoading){
			loadImage(iv);
		}
		
		iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Medias m = (Medias) v.getTag();
				String type = m.getType();
				// Only "img" media opens ImageActivity; a tap on a video image does nothing.
				if(type.equals("img")){
					redirect(m);
				}
			}
		});
	}
	
	/**
	* description：跳转大图模式
	 * @param m 多媒体信息
	 * return：void 返回类型
	 */
	private void redirect(Medias m){
		Intent intent=new Intent(context, ImageActivity.class);
		intent.putExtra("url", m.getSrc());
		context.startActivity(intent);
	}
	
	private void loadImage(ImageView iv)
	{
		// Reuses the size set in addMedias as the request size; height can be WRAP_CONTENT when
		// only one media dimension was known.
		LayoutParams params = (LayoutParams) iv.getLayoutParams();
		Medias medias = (Medias) iv.getTag();
		String type = medias.getType();
		if(type.equals("img")){
			PicassoUtil.loadImage(context,
					Urls.getOriginalImage(medias.getSrc()), 
					params.width, params.height, 
					R.drawable.topic_default_img,
					iv);
			
		}else if(type.equals("video")){
			// Every video target is kept so that each stays referenced while it loads.
			ImageLoadingTarget target = new ImageLoadingTarget(iv){
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					Medias m = (Medias) imageView.getTag();
					if (bitmap == null) {
						bitmap = handleVideoMarkBitmap(m.getWidth(), m.getHeight());
					} else {
						bitmap = handleVideoMarkBitmap(bitmap);
					}
					
					imageView.setImageBitmap(bitmap);
			    }
			};
			targets.add(target);
			
			// Video thumbnails append "&t=jpg" to src, and after the URL is built, every literal
			// "?" (the regex \\?) is replaced with StrUtil.encode("?"); the load skips the cache
			// and goes into the kept target.
			PicassoUtil.loadImageNoCache(context,
					Urls.getOriginalImage(medias.getSrc() + "&t=jpg").
						replaceAll("\\?", StrUtil.encode("?")), 
					params.width, params.height, 
					R.drawable.topic_default_img,target);
		}
	}
	
	/**
	 * Scales the play mark by thumbnail width over imageWidth and centres it on a copy of the
	 * thumbnail; a 500 px thumbnail with imageWidth 1000 halves the mark.
	 */
	private Bitmap handleVideoMarkBitmap(Bitmap bitmap){
		//视屏播放标志图
		Bitmap markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_btn_big_play);
		Matrix matrix = new Matrix();
		float scale = bitmap.getWidth() * 1.0f / imageWidth;
		matrix.postScale(scale, scale);
		
		markBitmap = Bitmap.createBitmap(markBitmap, 0, 0, markBitmap.getWidth(), markBitmap.getHeight(), matrix, true);
		
		//视频缩略图
		int bgWidth = bitmap.getWidth();
		int bgHeight = bitmap.getHeight();
		Bitmap newBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
		
		Canvas cv = new Canvas(newBitmap);
		cv.drawBitmap(bitmap, 0, 0, null);
		cv.drawBitmap(markBitmap, (bgWidth - markBitmap.getWidth()) /2, (bgHeight - markBitmap.getHeight())/2, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		
		return newBitmap;
	}
	
	/**
	 * Used when no bitmap arrives: it fills a width x height canvas with the default colour and
	 * centres the mark. Both sizes come from Medias and must be positive for createBitmap.
	 */
	private Bitmap handleVideoMarkBitmap(int width,int height){
		
		//视屏播放标志图
		Bitmap markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_btn_big_play);
		Matrix matrix = new Matrix();
		float scale = width * 1.0f / imageWidth;
		matrix.postScale(scale, scale);
				
		markBitmap = Bitmap.createBitmap(markBitmap, 0, 0, markBitmap.getWidth(), markBitmap.getHeight(), matrix, true);
				
		//视频缩略图
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				
		Canvas cv = new Canvas(newBitmap);
		cv.drawColor(getResources().getColor(R.color.default_img_color));
		cv.drawBitmap(markBitmap, (width - markBitmap.getWidth()) /2, (height - markBitmap.getHeight())/2, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
				
		return newBitmap;
	}

	
	/**
	 * Picks up the outer view's text size and colour at creation.
	 */
	private class RichTxtView extends TextView
	{
		private int mEmojiconSize;
		private float lineSpacing;
		public RichTxtView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public RichTxtView(Context context) {
			super(context);
			init();
		}
		
		private void init(){
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setTextSize(TypedValue.COMPLEX_UNIT_SP, ImgTxtView.this.getTextSize());
			setTextColor(ImgTxtView.this.getTextColor());
			setLineSpacing(10, 1);
			// getTextSize() returns pixels after the SP size is applied, so the emoji size is in
			// pixels.
			mEmojiconSize = getFontHeight(getTextSize());
			lineSpacing = 10;
		}
		
		/** 
        * 获取字号  字体高度 
        * @param fontSize 
        * @return Font height 
        */  
        public int getFontHeight(float fontSize)   
        {     
                Paint paint = new Paint();     
                paint.setTextSize(fontSize);     
                Paint.FontMetrics fm = paint.getFontMetrics();     
                // Height from the font's top to its descent, rounded up, plus 2 px.
                return (int) Math.ceil(fm.descent - fm.top) + 2;     
        }
        
        @Override
        public void setText(CharSequence text, BufferType type) {
	        // Every text passes through EmojiUtil.addEmojis with the size and spacing computed in
	        // init.
	        SpannableStringBuilder builder = new SpannableStringBuilder(text);
	        EmojiUtil.addEmojis(getContext(), builder, mEmojiconSize, (int)lineSpacing);
	        super.setText(builder, type);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(isPartLoading){
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Children are removed on detach, so a reattached view shows nothing until setContent runs
		// again.
		removeAllViews();
		if(isPartLoading){
			handler.removeMessages(0);
		}
	}
	
	//延迟加载图片
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			for(int i=0; i<getChildCount(); i++){
				View view = getChildAt(i);
				if(!(view instanceof ImageView))
					continue;
				
				ImageView imageView = (ImageView)view;
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				// The window spans three screen heights above and below the screen; with a 1920 px
				// screen, a view whose top is at 6000 is outside (the limit is 5760) and is reset.
				if(location[1] > DipUtil.getScreenHeight(context) * -3 && 
					location[1] < DipUtil.getScreenHeight(context) * 3){
					
					// Tag 1 marks a requested load; any value nullToInt maps to 0 means not
					// loaded, so each view is requested once per entry into the window.
					if(StrUtil.nullToInt(imageView.getTag(R.string.Image)) == 0){
						imageView.setTag(R.string.Image, 1);
						loadImage(imageView);
					}
					
				}else{
					if(StrUtil.nullToInt(imageView.getTag(R.string.Image)) == 1){
						// Shows the placeholder, clears the mark so the image reloads on return,
						// and cancels the request by its URL.
						imageView.setImageResource(R.drawable.mlgs_img_1_def);
						imageView.setTag(R.string.Image, 0);
						Medias medias = (Medias) imageView.getTag();
						PicassoUtil.cancelTag(context, Urls.getOriginalImage(medias.getSrc()));
					}
					
				}
			}
			
			// Removing before reposting keeps at most one pending message, even when setContent or
			// onAttachedToWindow also posted one.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 1000);
		};
	};
}
