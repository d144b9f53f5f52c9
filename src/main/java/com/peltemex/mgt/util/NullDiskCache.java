/*
 * A DiskCache that keeps nothing. Every lookup misses, reading throws FileNotFoundException,
 * stores are dropped, and the stream store reports false.
 */
package com.peltemex.mgt.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 没有SD卡时使用：什么都不存，什么都没有
 */
public class NullDiskCache implements DiskCache {

	public boolean exists(String uri) {
		return false;
	}

	public InputStream getInputStream(String uri) throws IOException {
		throw new FileNotFoundException(uri);
	}

	/**
	 * A file that never exists (callers test exists() before invalidating).
	 */
	public File getFile(String uri) {
		return new File("");
	}

	public void store(String uri, InputStream is) {
	}

	public void store(String uri, Bitmap bm) {
	}

	public boolean store(String uri, InputStream is, long lastmodify) {
		// false tells the caller that the stream was not kept.
		return false;
	}

	public void invalidate(String uri) {
	}

	public void cleanup() {
	}
}
