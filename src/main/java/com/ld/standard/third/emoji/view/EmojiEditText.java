/*
 * Rescans its whole text on every change and turns known emoji into image spans.
 */
package com.ld.standard.third.emoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ld.standard.third.emoji.EmojiUtil;

/**
 * An edit text that shows emoji as images, at the text's size.
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (getText() != null) {
			// Images are sized to the text size in pixels, so they match the glyph height.
			EmojiUtil.addEmojis(getContext(), getText(), (int) getTextSize(), 0);
		}
	}
}
