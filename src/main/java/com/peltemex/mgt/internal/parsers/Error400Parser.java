/*
 * Extracts the message from an HTTP 400 error body, given as a string or a stream, by taking the
 * text between the first opening and the last closing error tag. Without both tags the whole text
 * is kept. The result is stored in the static errorInfo, so empty input returns the previous
 * message or the default.
 */
package com.peltemex.mgt.internal.parsers;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.util.CharArrayBuffer;

public class Error400Parser {

	static String errorInfo = "400错误";
	static final String ERROR_TAG = "error";

	public static String parse(String error) {

		if (!TextUtils.isEmpty(error)) {
			errorInfo = subStr(error);
		}
		return errorInfo;
	}

	public static String parse(InputStream in) {

		InputStreamReader r = null;
		CharArrayBuffer buffer = null;
		Log.d("error400parser", "in parser(inputstream)");

		try {
			r = new InputStreamReader(in);
			int l;
			char[] tmp = new char[1024];
			buffer = new CharArrayBuffer(1024);

			while ((l = r.read(tmp)) != -1) {

				buffer.append(tmp, 0, l);
			}
		} catch (Exception e) {
			// read errors are ignored; whatever was read so far is used

		} finally {
			try {
				r.close();
			} catch (IOException e) {
			}
		}
		if (buffer != null) {
			String error = buffer.toString();
			errorInfo = subStr(error);
		}

		return errorInfo;

	}

	public static String subStr(String error) {
		String errorInfo = error;
		int start = error.indexOf("<" + ERROR_TAG + ">");
		int end = error.lastIndexOf("</" + ERROR_TAG + ">");
		if (start != -1 && end != -1) {

			// Skips 7 characters, the tag name plus two angle brackets; an opening tag at index 1
			// means the text starts at index 8.
			errorInfo = error.substring(start + ERROR_TAG.length() + 2, end);
		}
		return errorInfo;
	}

}
