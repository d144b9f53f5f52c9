/*
 * Picks a contact reader for the device's API level and declares the four contact queries every
 * implementation supplies: phone strings, email strings, an email builder and a name lookup.
 */
package com.peltemex.mgt.util;

import android.app.Activity;
import android.os.Build;

public abstract class AddressBookUtils {

	public static AddressBookUtils addressBookUtils() {
		// Build.VERSION.SDK holds the API level as a string, so levels below 5 get
		// AddressBookUtils3and4 and all others get AddressBookUtils5.
		int sdkVersion = new Integer(Build.VERSION.SDK).intValue();
		if (sdkVersion < 5)
			return new AddressBookUtils3and4();

		return new AddressBookUtils5();
	}

	public abstract String getAllContactsPhoneNumbers(Activity activity);

	public abstract String getAllContactsEmailAddresses(Activity activity);

	public abstract AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Activity activity);
	
	public abstract String findNameByPhone(Activity activity,String phoneNum);
}
