/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. A clicked notification.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final String customContent;

	XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult[customContent=" + customContent + "]";
	}
}
