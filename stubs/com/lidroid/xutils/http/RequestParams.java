// Stands in for xUtils' RequestParams: a request body and its content type.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

public class RequestParams {
	public String contentType;
	public HttpEntity bodyEntity;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setBodyEntity(HttpEntity bodyEntity) {
		this.bodyEntity = bodyEntity;
	}
}
