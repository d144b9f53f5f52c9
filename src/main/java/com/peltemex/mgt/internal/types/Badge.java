package com.peltemex.mgt.internal.types;

/**
 * A badge: name and icon are shown in the check-in result; the lock text comes from &lt;unlock&gt;.
 */
public class Badge implements MaopaoType {
	private String mDescription;
	private String mIcon;
	private String mId;
	private String mName;
	private String mLock;

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setLock(String lock) {
		mLock = lock;
	}
}
