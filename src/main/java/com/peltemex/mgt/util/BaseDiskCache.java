/*
 * Disk cache that keeps one file per key in a directory on external storage, using the key as the
 * file name. The constructor creates the directory or throws. The store methods copy through a
 * buffered stream. The stream versions delete a partly written file on an I/O error and then set
 * the file's modification time, which callers can use to judge age. cleanup deletes the files in
 * the directory but keeps the directory.
 */
package com.peltemex.mgt.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 基于SD卡目录的磁盘缓存：&lt;SD卡&gt;/dirPath/name/，每个uri一个文件，uri即文件名
 */
public class BaseDiskCache implements DiskCache {
	private static final String TAG = "BaseDiskCache";

	private File mStorageDirectory;

	/**
	 * @throws IllegalStateException 目录无法创建时（如没有SD卡）
	 */
	public BaseDiskCache(String dirPath, String name) {
		mStorageDirectory = new File(Environment.getExternalStorageDirectory(), dirPath + File.separator + name);
		// mkdirs runs only when the directory is missing, so an existing directory is reused.
		if (!mStorageDirectory.isDirectory() && !mStorageDirectory.mkdirs()) {
			throw new IllegalStateException("Unable to create cache directory " + mStorageDirectory);
		}
	}

	public boolean exists(String uri) {
		return getFile(uri).exists();
	}

	public InputStream getInputStream(String uri) throws IOException {
		return new FileInputStream(getFile(uri));
	}

	public File getFile(String uri) {
		return new File(mStorageDirectory, uri);
	}

	public void store(String uri, InputStream is) {
		store(uri, is, System.currentTimeMillis());
	}

	public void store(String uri, Bitmap bm) {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(getFile(uri)));
			// PNG is lossless, so Android ignores the quality value of 100 here.
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			Log.w(TAG, "store " + uri, e);
		} finally {
			close(os);
		}
	}

	public boolean store(String uri, InputStream is, long lastmodify) {
		File file = getFile(uri);
		OutputStream os = null;
		boolean stored = false;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buf = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read returns -1. The caller owns is; it is not closed
			// here.
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			stored = true;
		} catch (IOException e) {
			Log.w(TAG, "store " + uri, e);
		} finally {
			close(os);
		}
		// Deleting the partial file stops exists() from reporting a truncated entry.
		if (!stored) {
			file.delete();
			return false;
		}
		// The result comes from setLastModified, so a copy that succeeded can still return false.
		return file.setLastModified(lastmodify);
	}

	public void invalidate(String uri) {
		getFile(uri).delete();
	}

	public void cleanup() {
		File[] files = mStorageDirectory.listFiles();
		// listFiles gives null for a missing or unreadable directory. A non-empty subdirectory
		// would fail to delete and stay.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static void close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}
}
