// Stand-in for the Tencent MBox game-centre SDK (outside code no registry serves): one answer,
// a result code (0 = success) and its text.
package com.tencent.mbox.cp;

public final class ResponseInfo {
	private final int code;
	private final String message;

	public ResponseInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
