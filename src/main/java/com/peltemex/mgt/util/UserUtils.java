package com.peltemex.mgt.util;

import android.text.TextUtils;

import com.peltemex.mgt.internal.R;
import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.types.User;

/**
 * Tests on User.getFriendstatus() as the server sends it: "friend", "pendingthem" (you asked
 * them), "pendingyou" (they asked you), or no friendstatus node at all (no relation).
 */
public class UserUtils {

	public static boolean isFriend(User user) {
		return user != null && "friend".equals(user.getFriendstatus());
	}

	public static boolean isFriendStatusPendingThem(User user) {
		return user != null && "pendingthem".equals(user.getFriendstatus());
	}

	public static boolean isFriendStatusPendingYou(User user) {
		return user != null && "pendingyou".equals(user.getFriendstatus());
	}

	public static boolean isFriendStatusNode_Absent(User user) {
		return user != null && TextUtils.isEmpty(user.getFriendstatus());
	}

	/**
	 * The signed-in user (by id or account), as MaopaoApplication.isMe tells.
	 */
	public static boolean isSelf(User user) {
		return MaopaoApplication.getInstance().isMe(user);
	}

	public static int getDrawableForMeTabByGender(String gender) {
		return "male".equals(gender) ? R.drawable.tab_main_nav_me_boy_selector
				: R.drawable.tab_main_nav_me_girl_selector;
	}
}
