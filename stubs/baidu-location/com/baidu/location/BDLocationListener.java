/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves and whose
 * location service cannot be had here. It reports Android's own last known location.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
