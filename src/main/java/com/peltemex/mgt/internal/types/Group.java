package com.peltemex.mgt.internal.types;

import java.util.ArrayList;

/**
 * The list container of the parsers. type is the group's type attribute, shown as a section
 * header by the lists.
 */
public class Group<T extends MaopaoType> extends ArrayList<T> implements MaopaoType {
	private static final long serialVersionUID = 1L;

	private String mType;

	public void setType(String type) {
		mType = type;
	}

	public String getType() {
		return mType;
	}
}
