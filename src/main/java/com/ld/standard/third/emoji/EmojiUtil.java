package com.ld.standard.third.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

/**
 * Shows emoji as images: each code point that has a drawable named emoji_<hex> becomes an image
 * span of the given size.
 */
public class EmojiUtil {

	public static void addEmojis(Context context, Spannable text, int emojiSize, int lineSpacing) {
		String str = text.toString();
		for (int i = 0; i < str.length(); ) {
			int codePoint = str.codePointAt(i);
			int length = Character.charCount(codePoint);
			int id = codePoint > 0xFFFF ? context.getResources().getIdentifier(
					"emoji_" + Integer.toHexString(codePoint), "drawable", context.getPackageName()) : 0;
			if (id != 0) {
				Drawable drawable = context.getResources().getDrawable(id);
				drawable.setBounds(0, 0, emojiSize, emojiSize);
				text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += length;
		}
	}
}
