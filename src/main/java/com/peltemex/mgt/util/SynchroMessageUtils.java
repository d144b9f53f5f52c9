/*
 * Returns the first message of the recommend type, scanning the group in iteration order.
 */
package com.peltemex.mgt.util;

import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.SynchroMessage;

public class SynchroMessageUtils {

	/**
	 * 第一条推荐好友消息，没有时为null
	 */
	public static SynchroMessage getRecommendMessage(Group<SynchroMessage> messages) {
		for (SynchroMessage message : messages) {
			// The constant is on the left, so a message with a null type is simply skipped.
			if (SynchroMessage.MESSAGE_TYPE_RECOMMEND.equals(message.getType())) {
				return message;
			}
		}
		return null;
	}
}
