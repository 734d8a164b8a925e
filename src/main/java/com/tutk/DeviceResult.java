package com.tutk;

/**
 * The cloud's reply: result 1 when done, else the reason.
 */
public class DeviceResult {

	private int result;
	private String reason;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
