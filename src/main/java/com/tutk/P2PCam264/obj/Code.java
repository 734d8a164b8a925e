package com.tutk.P2PCam264.obj;

/**
 * The cloud's reply to a verification code request: result 1 with the code sent, else the reason.
 */
public class Code {

	private int result;
	private String reason;
	private Data data;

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

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}
}
