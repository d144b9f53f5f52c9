/*
 * Holds three image size strings, 150x150, 306x306 and 625x625, as shared constants.
 */
package com.peltemex.mgt.util;

public class PicUtils {
	
	/** 图片放大尺寸150x150  */
	public static final String IMAGE_SIZE150_URL_EXTENSION = "150x150";
    /** 图片放大尺寸306x306  */
    public static final String IMAGE_SIZE306_URL_EXTENSION = "306x306";
    /** 图片放大尺寸625x625  */
    public static final String IMAGE_SIZE625_URL_EXTENSION = "625x625";
    
}
