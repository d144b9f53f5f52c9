package com.peltemex.mgt.internal.types;

/**
 * The update check answer: newest version, its download url, description lines (';'-separated)
 * and market flag ("1").
 */
public class Download implements MaopaoType {
	private String mVer;
	private String mUrl;
	private String mDesc;
	private String mMarket;

	public String getVer() {
		return mVer;
	}

	public void setVer(String ver) {
		mVer = ver;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public String getMarket() {
		return mMarket;
	}

	public void setMarket(String market) {
		mMarket = market;
	}
}
