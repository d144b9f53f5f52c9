/*
 * Reads the device contacts through the ContactsContract phone and email providers and turns the
 * rows into strings, an AddressBookEmailBuilder, or a single display name. Each method runs an
 * unfiltered managed query over every row and walks the cursor from first to last. Only the info
 * method stops managing and closes its cursor.
 */
package com.peltemex.mgt.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

public class AddressBookUtils5 extends AddressBookUtils {
	/**
	 * Appended to each trimmed number before hashing, so the contact field holds MD5.md5(number +
	 * token) rather than the number itself.
	 */
	private static final String token = "hjkluiop!@#$%^&*()";
	@Override
	public String getAllContactsPhoneNumbers(Activity activity) {
		StringBuilder strbuild = new StringBuilder();

		String[] PHONES_PROJECTION = new String[] {
				"_id",
				"display_name",
				Phone.NUMBER
		};
		
		Cursor phonesCursor = activity.managedQuery(
				Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		// Each row becomes {name='...',contact='...',flag='0'}. The first row is written before
		// the loop so that commas only go between rows: two contacts give "{...},{...}" and none
		// give "". An empty display name is written as ''.
		if (phonesCursor.moveToFirst()){
			strbuild.append("{name='").append(TextUtils.isEmpty(phonesCursor.getString(1)) ? "" : phonesCursor.getString(1).trim()).append("',contact='").append(MD5.md5(phonesCursor.getString(2).trim()+token)).append("',flag='0'}");
			while (phonesCursor.moveToNext()){
				strbuild.append(",");
				strbuild.append("{name='").append(TextUtils.isEmpty(phonesCursor.getString(1)) ? "" : phonesCursor.getString(1).trim()).append("',contact='").append(MD5.md5(phonesCursor.getString(2).trim()+token)).append("',flag='0'}");
			}
		}
		return strbuild.toString();
	}

	@Override
	public String getAllContactsEmailAddresses(Activity activity) {
		StringBuilder strbuild = new StringBuilder();
		
		String[] EMAIL_PROJECTION = new String[] {
				Email.DISPLAY_NAME,		//邮箱显示名
				Email.DATA				//联系人邮箱
		};

		Cursor emailCursor = activity.managedQuery(Email.CONTENT_URI,
				EMAIL_PROJECTION,
				null,
				null, null);

		if (emailCursor.moveToFirst()){
			// Column 1 is Email.DATA, so the ";"-joined result holds the addresses.
			strbuild.append(emailCursor.getString(1).trim());
			while (emailCursor.moveToNext()){
				strbuild.append(";");
				strbuild.append(emailCursor.getString(1).trim());
			}
		}
		return strbuild.toString();
	}

	@Override
	public AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity) {
		String[] EMAIL_PROJECTION = new String[] {
				"_id",
				"display_name",
				Email.DATA
		};

		Cursor emailCursor = activity.managedQuery(
				Email.CONTENT_URI, EMAIL_PROJECTION, null, null, null);

		AddressBookEmailBuilder addrbuilder = new AddressBookEmailBuilder();
		// Column 1 is the display name and column 2 the address, and addContact is called once for
		// each row.
		if (emailCursor.moveToFirst()){
			addrbuilder.addContact(emailCursor.getString(1), emailCursor.getString(2));
			while (emailCursor.moveToNext()){
				addrbuilder.addContact(emailCursor.getString(1), emailCursor.getString(2));
			}
		}

		// Takes the cursor away from the activity's lifecycle handling before closing it here, so
		// the activity no longer requeries or closes it itself.
		activity.stopManagingCursor(emailCursor);
		emailCursor.close();
		
		return addrbuilder;
	}
	
	@Override
	public String findNameByPhone(Activity activity,String phoneNum){
		// A null or empty number returns "" without querying.
		if(TextUtils.isEmpty(phoneNum))
			return "";

		String[] PHONES_PROJECTION = new String[] {
				"_id",
				"display_name",
				Phone.NUMBER
		};
		
		Cursor phonesCursor = activity.managedQuery(
				Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		if (phonesCursor.moveToFirst()){
			// The match is exact string equality with the stored number, so "123 456" does not
			// match "123456". The first matching row's name is returned, and no match gives "".
			if(phoneNum.equals(phonesCursor.getString(2)))
				return phonesCursor.getString(1);
			while (phonesCursor.moveToNext()){
				if(phoneNum.equals(phonesCursor.getString(2)))
					return phonesCursor.getString(1);
			}
		}
		return "";
	}
}
