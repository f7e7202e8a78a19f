/*
 * Model for one media tag found by a regex match, holding the match's span in the text plus the
 * attributes parsed from its body. getMedias reads group 1 of the Matcher, parse splits that text
 * into key/value pairs, and each one-letter key is copied into its field. getImgMediasStr goes the
 * other way and builds an image tag from a file name, taking width and height from a suffix such
 * as _640x480.
 */
package com.ld.standard.model;

import com.ld.standard.util.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class Medias {
	public static interface MediasType{
		public static final String IMG = "img";
		public static final String VIDEO = "video";
		public static final String AUDIO = "audio";
	}
	/*
	 * 起始位置
	 */
	private int start;
	/*
	 * 结束位置
	 */
	private int end;
	/*
	 * 属性 t = 媒体类型
	 * img 图片
	 * video 视频
	 * 
	 * s=资源链接地址
	 * 
	 * w= 图片视频宽
	 * 
	 * h=图片视频高
	 * 
	 * d=视为式加载时间
	 * 
	 * l=视频时长
	 * 
	 * e=扩展信息
	 */
	private String type;
	/**
	 * Filled from keys s, w, h, l, d and e respectively; property comes from key p, and numeric
	 * values go through StrUtil.nullToInt.
	 */
	private String src;
	private int width;
	private int height;
	private int length;
	private int during;
	private String property;
	private int extend;
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public int getDuring() {
		return during;
	}
	public void setDuring(int during) {
		this.during = during;
	}
	public int getExtend() {
		return extend;
	}
	public void setExtend(int extend) {
		this.extend = extend;
	}
	public String getProperty() {
		return property;
	}
	public void setProperty(String property) {
		this.property = property;
	}
	
	/**
	 * Returns null when group 1 is blank after trimming; otherwise start and end are the match
	 * offsets in the scanned text, and keys other than t, s, w, h, d, l, e and p are ignored.
	 */
	public static Medias getMedias(Matcher m){
		Medias medias = new Medias();
		medias.setStart(m.start());
		medias.setEnd(m.end());
		//媒体属性值
		String properties = m.group(1).trim();
		if(StrUtil.isEmpty(properties)){
			return null;
		}

		Map<String, String> map = parse(properties);
		for(String key : map.keySet()){
			if(key.equals("t")){
				medias.setType(map.get(key));
			}else if(key.equals("s")){
				medias.setSrc(map.get(key));
			}else if(key.equals("w")){
				medias.setWidth(StrUtil.nullToInt(map.get(key)));
			}else if(key.equals("h")){
				medias.setHeight(StrUtil.nullToInt(map.get(key)));
			}else if(key.equals("d")){
				medias.setDuring(StrUtil.nullToInt(map.get(key)));
			}else if(key.equals("l")){
				medias.setLength(StrUtil.nullToInt(map.get(key)));
			}else if(key.equals("e")){
				medias.setExtend(StrUtil.nullToInt(map.get(key)));
			}else if(key.equals("p")){
				medias.setProperty(StrUtil.nullToStr(map.get(key)));
			}
		}
		return medias;
	}

	/**
	 * Expects pairs written as key="value" with values in double quotes; a repeated key keeps its
	 * last value because map.put overwrites.
	 */
	public static Map<String, String> parse(String properties) {
		String s = properties.trim();
		Map<String, String> map = new HashMap<String, String>();
		int start = 0;
		String key = "";
		String val = "";
		int len = s.length();
		for(int i = 0; i < len; i++){
			if(s.charAt(i) == '='){
				key = s.substring(start, i);
				start = i;
				// The value begins two characters after '=', past the opening quote, and ends at
				// the next double quote.
				val = s.substring(i + 2, s.indexOf('\"', i + 2));
				start += key.length() + val.length() + 3;
				// Moves i to the next key's first character. Example with one-letter keys and
				// single spaces, t="img" s="a.jpg": '=' at 1 gives start 1+1+3+3=8, the 's', and
				// the loop's i++ then lands on its '=' at 9, yielding s = a.jpg.
				i= start;
				map.put(key, val);
			}
		}
		return map;
	}
	
	/**
	 * Example: photo_640x480.jpg gives [media t="img" s="photo_640x480.jpg" w="640" h="480" /]; a
	 * name without '_' gets only t and s.
	 */
	public static String getImgMediasStr(String name) {
		StringBuffer sb = new StringBuffer("[media t=\"" + MediasType.IMG + "\" s=\"" + name + "\"");
		int i = name.lastIndexOf("_");
		if(i != -1){
			String[] args = name.substring(i + 1, name.lastIndexOf(".")).split("x");
			// Width and height are added only when the text between the last '_' and the last '.'
			// splits on 'x' into exactly two parts.
			if(args != null && args.length == 2){
				sb.append(" w=\"" + StrUtil.nullToInt(args[0]) + "\"");
				sb.append(" h=\"" + StrUtil.nullToInt(args[1]) + "\"");
			}
		}
		sb.append(" /]");
		return sb.toString();
	}
	
}
