/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves and whose
 * location service cannot be had here. One fix: coordinates and the address found for them.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String district;
	private final String city;
	private final String province;

	BDLocation(double latitude, double longitude, String addrStr, String district, String city, String province) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.district = district;
		this.city = city;
		this.province = province;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getDistrict() {
		return district;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}
}
