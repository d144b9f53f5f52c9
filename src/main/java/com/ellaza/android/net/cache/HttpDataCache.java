/*
 * Two-level cache from string keys to serializable objects: memory through the inherited get and
 * put, and disk as one file per key under cacheRoot, named by the MD5 hex of the key. loadData
 * checks memory first, then reads the file and puts the result back into memory. saveData writes
 * to memory and then to disk, and getStatus reports a disk hit on top of the base status.
 */
package com.ellaza.android.net.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class HttpDataCache extends CacheBase<String, Object> {
	private static HttpDataCache instance;

	private static final String logTag = HttpDataCache.class.getSimpleName();

	private static int capacity = 30;
	private static DiskCachePolicy defaultPolicy = new ExpiryDiskCachePolicy();

	private HttpDataCache(File cacheRoot, DiskCachePolicy diskPolicy,
			int capacity) {
		super(cacheRoot, diskPolicy, capacity);
	}

	public static HttpDataCache getInstance(File cacheRoot) {
		if (instance != null) {
			// An existing instance keeps its memory entries; only the disk root changes.
			instance.setCacheRoot(cacheRoot);
		} else {
			instance = new HttpDataCache(cacheRoot, defaultPolicy, capacity);
		}

		return instance;
	}

	public static void destory() {
		if (instance != null) {
			instance.removeAll();
			instance = null;
		}
	}

	protected static synchronized String md5(String s) throws Exception {
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so the same key could hash differently under
		// another charset.
		messageDigest.update(s.getBytes());
		byte[] bytes = messageDigest.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// No zero padding: 0x0A gives "a" and 0xFF gives "ff", so names are at most 32
			// characters and can be shorter.
			sb.append(Integer.toHexString(0xFF & bytes[i]));
		}

		return sb.toString();
	}

	public static File buildCachedPath(File cacheRoot, String cacheKey)
			throws Exception {
		return new File(cacheRoot, md5(cacheKey));
	}

	@Override
	public int getStatus(String key) {
		int status = super.getStatus(key);
		// When the base reports 3 and a file for the key exists, the result becomes 2; any error
		// keeps the base value.
		if (status == 3 && getCacheRoot() != null) {
			try {
				File f = buildCachedPath(key);
				if (f.exists())
					status = 2;
			} catch (Throwable e) {
				Log.e(logTag, "Exception getting cache status", e);
			}
		}
		return status;
	}

	public File buildCachedPath(String cacheKey) throws Exception {
		return getCacheRoot() == null ? null : buildCachedPath(getCacheRoot(),
				cacheKey);
	}

	public Object loadData(String cacheKey) {
		Object o = get(cacheKey);

		// readCachedObject returns null on any read failure, so a bad file is never put into
		// memory.
		if (o == null && getCacheRoot() != null) {
			try {
				File f = buildCachedPath(cacheKey);
				if (f.exists()) {
					o = readCachedObject(f);
					if (o != null) {
						put(cacheKey, o);
					}
				}
			} catch (Throwable e) {
				Log.e(logTag, "Exception loading data.", e);
			}
		}

		return o;
	}

	public void saveData(String cacheKey, Object data) {
		if (data != null) {
			// Memory is updated first, so the value stays available in memory even if the disk
			// write fails.
			put(cacheKey, data);

			if (getCacheRoot() != null) {
				try {
					File f = buildCachedPath(cacheKey);
					File cacheRoot = getCacheRoot();
					if (cacheRoot != null && data != null) {
						ObjectOutputStream oos = null;
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(f);
							oos = new ObjectOutputStream(fos);
							// Write errors are swallowed here; only failures in building the path
							// reach the log below.
							oos.writeObject(data);
						} catch (Exception e) {
						} finally {
							// Closing the object stream also closes the file stream; fos is closed
							// directly only when the ObjectOutputStream constructor failed.
							if (oos != null)
								try {
									oos.close();
								} catch (Exception e) {
								}
							else if (fos != null)
								try {
									fos.close();
								} catch (Exception e) {
								}
						}
					}
				} catch (Throwable e) {
					Log.e(logTag, "Exception saving data.", e);
				}
			}
		}
	}

	/**
	 * Returns null when the file cannot be opened or read or the object cannot be deserialized.
	 */
	private static Object readCachedObject(File f) {
		Object o = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			ois = new ObjectInputStream(fis);
			o = ois.readObject();
		} catch (Exception e) {
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (Exception e) {
				}
			else if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
				}
		}
		return o;
	}
}
