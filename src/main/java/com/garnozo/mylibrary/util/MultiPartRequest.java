package com.garnozo.mylibrary.util;

import java.io.File;
import java.util.Map;

public interface MultiPartRequest {

	/**
	 * Returns a map of {String(name), File} elements. Note that the 'String name'
	 * value refers to the name of the file upload and not the actual filename.
	 * That can be accessed from the File itself by file.getName()
	 */
	Map<String, File> getFileUploads();

	/**
	 * The name becomes the key in getFileUploads, separate from the file's own filename.
	 */
	void addFileUpload(String name, File file);
	void addStringUpload(String key,String value);
	Map<String,String> getStringUploads();
}
