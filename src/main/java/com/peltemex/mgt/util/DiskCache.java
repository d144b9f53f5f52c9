package com.peltemex.mgt.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于存储Cache的统一的接口
 *
 */
public interface DiskCache {
	
	/**
	 * @param uri
	 * @return true or false
	 */
	boolean exists(String uri);
	
	/**
	 * @param uri
	 * @return InputStream
	 * @throws IOException
	 */
	InputStream getInputStream(String uri) throws IOException;
	
	/**
	 * @param uri
	 * @return File
	 */
	File getFile(String uri);
	
	/**
	 * 在磁盘缓存中将存入InputStream对象，并以指定的文件名存储
	 * @param uri
	 * @param is
	 */
	void store(String uri, InputStream is);
	
	/**
	 * 在磁盘缓存中将存入Bitmap对象，并以指定的文件名存储
	 * @param uri
	 * @param bm
	 */
	void store(String uri, Bitmap bm);
	
	/**
	 * 在磁盘缓存中将存入InputStream对象，并以指定的文件名存储, 指定读取的时间
	 * @param uri
	 * @param is
	 * @param lastmodify
	 * @return true or false
	 */
	boolean store(String uri,InputStream is,long lastmodify);
	
	/**
	 * 删除指定的缓存
	 * @param uri
	 */
	void invalidate(String uri);
	
	/**
	 * 用于清空整个缓存目录
	 */
	void cleanup();
}
