/*
 * Collects address-book contacts as name and email pairs, one two-element array per contact, in
 * the order they are added.
 */
package com.peltemex.mgt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录中的联系人邮箱（姓名、邮箱）列表，一行数据一项
 */
public class AddressBookEmailBuilder {

	private List<String[]> mContacts = new ArrayList<String[]>();

	public void addContact(String name, String email) {
		mContacts.add(new String[] { name, email });
	}
}
