package com.ld.standard.util;

import com.ld.standard.model.Medias;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe conversions and the content parser for [media ...] tags.
 */
public class StrUtil {

	/** A [media ...] tag; group 1 holds the attribute text. */
	private static final Pattern MEDIA_TAG = Pattern.compile("\\[media\\s+(.*?)/?\\]");

	public static String nullToStr(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static int nullToInt(Object obj) {
		return (int) nullToDouble(obj);
	}

	public static long nullToLong(Object obj) {
		String str = nullToStr(obj).trim();
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return (long) nullToDouble(str);
		}
	}

	public static float nullToFloat(Object obj) {
		return (float) nullToDouble(obj);
	}

	private static double nullToDouble(Object obj) {
		try {
			return Double.parseDouble(nullToStr(obj).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int StringToInt(String str) {
		return nullToInt(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean isPhone(String str) {
		return str != null && str.matches("1[3-9]\\d{9}");
	}

	public static String encode(String str) {
		try {
			return URLEncoder.encode(nullToStr(str), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return nullToStr(str);
		}
	}

	/**
	 * Splits content into its text pieces (String) and its [media ...] tags (Medias), in order.
	 * Blank text between tags is dropped, and so is a tag without attributes.
	 */
	public static ArrayList<Object> getDatasFromContent(String content) {
		ArrayList<Object> datas = new ArrayList<Object>();
		String text = nullToStr(content);
		Matcher m = MEDIA_TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			addText(datas, text.substring(last, m.start()));
			Medias medias = Medias.getMedias(m);
			if (medias != null) {
				datas.add(medias);
			}
			last = m.end();
		}
		addText(datas, text.substring(last));
		return datas;
	}

	private static void addText(ArrayList<Object> datas, String text) {
		if (!isEmpty(text)) {
			datas.add(text.trim());
		}
	}

	/** The content with every [media ...] tag removed. */
	public static String getContentWithoutTag(String content) {
		return MEDIA_TAG.matcher(nullToStr(content)).replaceAll("").trim();
	}
}
