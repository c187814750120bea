/*
 * Stand-in for the device security SDK's signing result (the real SDK can't be had here).
 */
package com.ccit.mmwlan.vo;

public class SignView {
	private final int result;
	private final String errMsg;
	private final String sidSignature;

	public SignView(int result, String errMsg, String sidSignature) {
		this.result = result;
		this.errMsg = errMsg;
		this.sidSignature = sidSignature;
	}

	public int getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getSidSignature() {
		return sidSignature;
	}
}
