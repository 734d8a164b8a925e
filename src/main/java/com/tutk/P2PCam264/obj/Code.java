package com.tutk.P2PCam264.obj;

import com.tutk.DeviceResult;

/**
 * The cloud's reply to a verification code request: result 1 with the code sent, else the reason.
 */
public class Code extends DeviceResult {

	private Data data;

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
