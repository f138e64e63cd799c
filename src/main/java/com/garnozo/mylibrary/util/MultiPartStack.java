package com.garnozo.mylibrary.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Volley's HttpStack for MultiPartRequest: such a request goes out as a multipart/form-data POST
 * of its string uploads (UTF-8 text parts) and file uploads (file parts under the file's own
 * name); every other request goes as HurlStack sends it.
 */
public class MultiPartStack extends HurlStack {

	@Override
	public HttpResponse performRequest(final Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		if (!(request instanceof MultiPartRequest)) {
			return super.performRequest(request, additionalHeaders);
		}
		MultiPartRequest multiPart = (MultiPartRequest) request;
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> entry : multiPart.getStringUploads().entrySet()) {
			builder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create("text/plain", Consts.UTF_8));
		}
		for (Map.Entry<String, File> entry : multiPart.getFileUploads().entrySet()) {
			builder.addBinaryBody(entry.getKey(), entry.getValue());
		}
		final HttpEntity entity = builder.build();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);

		// HurlStack sends the body and reads the reply; this request only carries them.
		Request<Void> post = new Request<Void>(Request.Method.POST, request.getUrl(), null) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return request.getHeaders();
			}

			@Override
			public String getBodyContentType() {
				return entity.getContentType().getValue();
			}

			@Override
			public byte[] getBody() {
				return body.toByteArray();
			}

			@Override
			protected Response<Void> parseNetworkResponse(NetworkResponse response) {
				return null;
			}

			@Override
			protected void deliverResponse(Void response) {
			}
		};
		post.setRetryPolicy(request.getRetryPolicy());
		return super.performRequest(post, additionalHeaders);
	}
}
