/* Stand-in for the licensing library (com.macrovision.flexlm): a licence refusal with its error code. */
package com.macrovision.flexlm;

public class FlexlmException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int code;

	public FlexlmException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
