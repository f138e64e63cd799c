package com.garnozo.mylibrary.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that MultiPartStack sends as multipart/form-data: its string and file uploads
 * become the parts, and the reply's body reaches the listener as text.
 */
public class MultiPartStringRequest extends StringRequest implements MultiPartRequest {

	private final Map<String, File> mFileUploads = new HashMap<String, File>();
	private final Map<String, String> mStringUploads = new HashMap<String, String>();

	public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	@Override
	public Map<String, File> getFileUploads() {
		return mFileUploads;
	}

	@Override
	public void addFileUpload(String name, File file) {
		mFileUploads.put(name, file);
	}

	@Override
	public void addStringUpload(String key, String value) {
		mStringUploads.put(key, value);
	}

	@Override
	public Map<String, String> getStringUploads() {
		return mStringUploads;
	}
}
