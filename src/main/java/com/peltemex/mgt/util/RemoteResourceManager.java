package com.peltemex.mgt.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application's remote-image cache: AsyncLoadImage, with the cached file looked up by Uri.
 */
public class RemoteResourceManager extends AsyncLoadImage {

	public RemoteResourceManager(DiskCache cache) {
		super(cache);
	}

	public InputStream getInputStream(Uri uri) throws IOException {
		return getInputStream(uri.toString());
	}
}
