package com.peltemex.mgt.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class StringUtils {

	/**
	 * 将文字中的表情字符显示为表情图片。
	 * A face is one char whose code is the drawable's name in lowercase hex (0xE001 is drawable
	 * e001, see EmotionView and ImgInputView); ©, ® and ™ (a9, ae, 2122) are named e_fuck_a9,
	 * e_fuck_ae and e_fuck_2122. Each such char gets an ImageSpan of its drawable, textSize
	 * square. The text is changed in place.
	 */
	public static void develiverSpannable(SpannableString s, Context ctx, float textSize) {
		Resources res = ctx.getResources();
		int size = (int) textSize;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String name;
			if (c >= 0xe000 && c < 0xe600) {
				name = Integer.toHexString(c);
			} else if (c == 0xa9 || c == 0xae || c == 0x2122) {
				name = "e_fuck_" + Integer.toHexString(c);
			} else {
				continue;
			}
			int resId = res.getIdentifier(ctx.getPackageName() + ":drawable/" + name, null, null);
			if (resId != 0) {
				Drawable d = res.getDrawable(resId);
				d.setBounds(0, 0, size, size);
				s.setSpan(new ImageSpan(d), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
