package com.peltemex.mgt.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.peltemex.mgt.internal.activity.UserDetailsActivity;
import com.peltemex.mgt.internal.providers.FriendDBHelper;
import com.peltemex.mgt.internal.providers.FriendsTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标出文字中的话题（#话题#）和@好友（UserContact插入的"@昵称 (帐号)"，或手写的"@昵称"）。
 */
public class SpanFilter {

	private static final int LINK_COLOR = Color.rgb(15, 147, 184);
	private static final Pattern TOPIC = Pattern.compile("#[^#]+#");
	private static final Pattern AT = Pattern.compile("@[^@\\s]+(?: \\(([^)]+)\\))?");

	/**
	 * Topics only get the link colour: the app has no page for a topic, so clickable changes
	 * nothing here.
	 */
	public static SpannableString filterTopic(Context context, String text, boolean clickable) {
		SpannableString ss = new SpannableString(text);
		Matcher m = TOPIC.matcher(ss);
		while (m.find()) {
			ss.setSpan(new ForegroundColorSpan(LINK_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	/**
	 * With clickable, a mention that carries an account opens that friend's page (the TextView
	 * needs LinkMovementMethod); otherwise it only gets the link colour.
	 */
	public static SpannableString filterAt(Context context, SpannableString ss, boolean clickable) {
		Matcher m = AT.matcher(ss);
		while (m.find()) {
			Object span;
			if (clickable && m.group(1) != null) {
				span = new AtSpan(context, m.group(1));
			} else {
				span = new ForegroundColorSpan(LINK_COLOR);
			}
			ss.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}

	private static class AtSpan extends ClickableSpan {
		private Context context;
		private String account;

		AtSpan(Context context, String account) {
			this.context = context;
			this.account = account;
		}

		/**
		 * The @ picker lists only friends, so the account is looked up in the local friends table;
		 * an account not found there does nothing.
		 */
		@Override
		public void onClick(View widget) {
			Cursor c = FriendDBHelper.getInstance(context).query(FriendsTable.Friend.CONTENT_URI,
					new String[] { FriendsTable.Friend.USERID }, FriendsTable.Friend.ACCOUNT + "=?",
					new String[] { account }, null);
			if (c.moveToFirst()) {
				Intent intent = new Intent(context, UserDetailsActivity.class);
				intent.putExtra("com.peltemex.mgt.internal.UserDetailsActivity.EXTRA_USER_ID", c.getString(0));
				context.startActivity(intent);
			}
			c.close();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(LINK_COLOR);
			ds.setUnderlineText(false);
		}
	}
}
