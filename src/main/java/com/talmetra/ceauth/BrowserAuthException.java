/*
 * Exception carrying an integer reason code next to its message. fromErrorCode maps portal error
 * codes, in either "OAUTH_00nn" or bare numeric form, to those codes and takes the message from
 * HttpHandler.getErrorMessage.
 */
package com.talmetra.ceauth;

import com.esri.core.internal.io.handler.HttpHandler;

public class BrowserAuthException extends Exception {

	private static final long serialVersionUID = -8138901708706060051L;
	public static final int GENERAL_ERROR = 1;
	public static final int AUTHENTICATION_ABORTED = 2;
	public static final int CONNECTION_ERROR = 3;
	public static final int NO_LICENSE = 4;
	public static final int OAUTH_0020 = 20;
	public static final int OAUTH_0021 = 21;
	public static final int OAUTH_0033 = 33;


	private final int code;

	public BrowserAuthException(String message, int code) {
		super(message);
		this.code = code;
	}

	public BrowserAuthException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static final String INVALID_REQUEST_UNAUTHORIZED = "INVALID_REQUEST_Unauthorized";

	/**
	 * For example, "21" and "OAUTH_0021" both give 21. INVALID_REQUEST_UNAUTHORIZED gives
	 * NO_LICENSE, and any other string gives GENERAL_ERROR. A null errorCode throws in the String
	 * switch.
	 */
	public static BrowserAuthException fromErrorCode(String errorCode, String username) {
		int code;
		switch (errorCode) {
		case "OAUTH_0020":
		case "20":
			code = OAUTH_0020;
			break;
		case "OAUTH_0021":
		case "21":
			code = OAUTH_0021;
			break;
		case "OAUTH_0033":
		case "33":
			code = OAUTH_0033;
			break;
		case INVALID_REQUEST_UNAUTHORIZED:
			code = NO_LICENSE;
			break;
		default:
			code = GENERAL_ERROR;
			break;
		}
		return new BrowserAuthException(HttpHandler.getErrorMessage(errorCode, username, null), code);
	}
}
