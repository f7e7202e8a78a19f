/*
 * String key names for stored user preferences: login token and type, user id, version, the
 * selected test person's id, image and name, profile fields such as city, nickname, province, open
 * id, age, gender, birthday, create time and telephone, the before and after cosmetic test records
 * with their times and step, and the first test person. Each constant's value is the key text
 * itself, so changing a value changes which stored entry is read or written.
 */
package com.ld.standard.config;

public class UserPref {
//用户偏好设置
	
	public static final String Token = "token";
	
	//用户偏好设置的名称
	
	public static final String Login = "login";

	public static final String LoginType = "loginType";	
	
	public static final String UserId = "userId";
	

	public static final String Version = "version";


	public static final String SelectedTestPersonID = "selectedTestPersonID";
	public static final String SelectedTestPersonImg = "selectedTestPersonImg";
	public static final String SelectedTestPersonName = "selectedTestPersonName";

	public static final String HeaderImg = "headerImg";
	public static final String CityName = "cityName";
	public static final String NickName = "nickName";
	public static final String Province = "province";
	public static final String OpenId = "openId";
	public static final String Age = "age";
	public static final String Gender = "gender";

	public static final String ComsmeticTestBefore = "comsmeticTestBefore";
	public static final String ComsmeticTestAfter = "comsmeticTestAfter";
	public static final String ComsmeticTestStep = "comsmeticTestStep";
	public static final String ComsmeticTestBeforeTime = "comsmeticTestBeforeTime";
	public static final String ComsmeticTestAfterTime = "comsmeticTestAfterTime";

	public static final String Birthday="birthday";
	public static final String CreateTime = "createTime";
	public static final String Telephone = "telephone";

	public static final String FirstTestPerson = "firstTestPerson";
}
