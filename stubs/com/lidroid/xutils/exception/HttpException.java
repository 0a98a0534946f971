// Stands in for xUtils' HttpException: a failed request (transport error or HTTP status >= 300).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(Throwable cause) {
		super(cause);
	}

	public HttpException(int exceptionCode, String msg) {
		super(exceptionCode + " " + msg);
	}
}
