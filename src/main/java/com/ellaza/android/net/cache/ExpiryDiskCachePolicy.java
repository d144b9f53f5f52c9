/*
 * Treats a cache file as expired once its last-modified time is more than 24 hours (86,400,000 ms)
 * before now.
 */
package com.ellaza.android.net.cache;

import java.io.File;

class ExpiryDiskCachePolicy implements CacheBase.DiskCachePolicy {
	private static final long EXPIRING_TIME = 24 * 3600 * 1000;

	@Override
	public boolean eject(File f) {
		// A missing file reports 0, so it always counts as expired.
		long lastModifiedAt = f.lastModified();
		if (System.currentTimeMillis() - lastModifiedAt > EXPIRING_TIME)
			return true;
		else
			return false;
	}
}
