/*
 * Reads the old Contacts provider through Activity.managedQuery and turns phone and email rows
 * into strings or an AddressBookEmailBuilder. Phone rows become comma-separated
 * {name='…',contact='…',flag='0'} records, where contact is an MD5 digest of the trimmed number
 * plus a fixed salt. Email addresses are joined with semicolons. Only
 * getAllContactsEmailAddressesInfo stops managing and closes its cursor; the other methods leave
 * their cursors to the activity.
 */
package com.peltemex.mgt.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.Phones;
import android.text.TextUtils;

/**
 * AddressBookUtils5 for API levels 3 and 4, on the old Contacts provider: the same queries and
 * the same output.
 */
@SuppressWarnings("deprecation")
public class AddressBookUtils3and4 extends AddressBookUtils {
	/**
	 * Appended to each trimmed number before hashing, so a record's contact is MD5(number + token)
	 * rather than the number itself.
	 */
	private static final String token = "hjkluiop!@#$%^&*()";

	/**
	 * Column order fixes the indexes used below: 1 is NAME and 2 is NUMBER.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phones._ID, Phones.NAME, Phones.NUMBER };

	private static final String[] EMAIL_PROJECTION = new String[] { ContactMethods._ID, ContactMethods.NAME,
			ContactMethods.DATA };

	@Override
	public String getAllContactsPhoneNumbers(Activity activity) {
		StringBuilder strbuild = new StringBuilder();
		Cursor phonesCursor = activity.managedQuery(Phones.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		while (phonesCursor.moveToNext()) {
			// The separator goes only between records, so two rows give {…},{…} with no comma at
			// either end.
			if (strbuild.length() > 0) {
				strbuild.append(",");
			}
			// A null or empty name is written as an empty value. The number is trimmed before
			// salting, so " 12345 " and "12345" give the same digest.
			strbuild.append("{name='")
					.append(TextUtils.isEmpty(phonesCursor.getString(1)) ? "" : phonesCursor.getString(1).trim())
					.append("',contact='")
					.append(MD5.md5(phonesCursor.getString(2).trim() + token)).append("',flag='0'}");
		}
		return strbuild.toString();
	}

	@Override
	public String getAllContactsEmailAddresses(Activity activity) {
		StringBuilder strbuild = new StringBuilder();
		Cursor emailCursor = activity.managedQuery(ContactMethods.CONTENT_EMAIL_URI, EMAIL_PROJECTION, null, null,
				null);
		while (emailCursor.moveToNext()) {
			if (strbuild.length() > 0) {
				strbuild.append(";");
			}
			strbuild.append(emailCursor.getString(2).trim());
		}
		return strbuild.toString();
	}

	@Override
	public AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity) {
		Cursor emailCursor = activity.managedQuery(ContactMethods.CONTENT_EMAIL_URI, EMAIL_PROJECTION, null, null,
				null);
		AddressBookEmailBuilder addrbuilder = new AddressBookEmailBuilder();
		while (emailCursor.moveToNext()) {
			// Raw NAME and DATA values are stored without trimming, unlike
			// getAllContactsEmailAddresses.
			addrbuilder.addContact(emailCursor.getString(1), emailCursor.getString(2));
		}
		// Management is stopped first, so the activity will not later requery or close a cursor
		// that is already closed here.
		activity.stopManagingCursor(emailCursor);
		emailCursor.close();
		return addrbuilder;
	}

	@Override
	public String findNameByPhone(Activity activity, String phoneNum) {
		// Null or empty input returns "" without running a query.
		if (TextUtils.isEmpty(phoneNum))
			return "";
		Cursor phonesCursor = activity.managedQuery(Phones.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		while (phonesCursor.moveToNext()) {
			// Exact comparison with the raw NUMBER column, with no trimming or normalising, so
			// "138 0000" does not match "1380000". The name of the first matching row is returned.
			if (phoneNum.equals(phonesCursor.getString(2)))
				return phonesCursor.getString(1);
		}
		return "";
	}
}
