package com.tutk.P2PCam264.obj;

/**
 * The cloud's reply to a registration: result 1 when done, else the reason.
 */
public class RegistResult {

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
