/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves and
 * whose push service cannot be had here. The outcome of a registration.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private final String account;

	XGPushRegisterResult(String account) {
		this.account = account;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult[account=" + account + "]";
	}
}
