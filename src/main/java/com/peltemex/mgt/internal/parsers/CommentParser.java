/*
 * Turns one comment element into a Comment by walking its direct children in order and copying
 * each recognised value into a setter. The user and touser children each get their own UserParser,
 * and any other child is passed to skipSubTree.
 */
package com.peltemex.mgt.internal.parsers;

import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.types.Comment;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <?xml version="1.0" encoding="GBK"?>
 * <comments sinceid="125">
 * <comment>
 * <id>123</id>
 *  <text>都在打酱油，我也加入吧</text>
 *  <user>
 *   <id>123</id>
 *   <name>A</name>
 *   <nickname>abc</nickname>
 *   <gender>男</gender>
 *   <location>地址</location>
 *   <flag>1</flag>
 *   <levelId>级别id</levelId>
 *   <levelIconUrl>iconurl</levelIconUrl>
 *   <occupation>职业</occupation>
 *   <description>描述</description>
 *   <avatar>头像地址</avatar>
 *   <touserid></touserid>
 *   <tousername> </tousername>
 *  </user>
 *  <created>发布日期</created>
 * </comment>
 *</comments>
 *
 */
public class CommentParser extends AbstractParser<Comment> {

	private static final boolean DEBUG = false;
	private static final Logger LOG = Logger.getLogger(CommentParser.class
			.getCanonicalName());

	@Override
	public Comment parseInner(XmlPullParser parser)
			throws XmlPullParserException, IOException, MaopaoError,
			MaopaoParseException, MaopaoCredentialsException {

		// The caller must leave the parser on the comment start tag; otherwise require throws
		// XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, null);

		Comment comment = new Comment();

		// nextTag skips whitespace and stops at the next tag, so the loop ends at the comment end
		// tag and leaves the parser there for the caller.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("created".equals(name)) {
				comment.setCreated(parser.nextText());
			} else if ("id".equals(name)) {
				comment.setId(parser.nextText());
			} else if ("text".equals(name)) {
				comment.setText(parser.nextText());
			} else if ("user".equals(name)) {
				final UserParser userParser = new UserParser();
				comment.setUser(userParser.parse(parser));
			} else if ("touser".equals(name)) {
				final UserParser userParser = new UserParser();
				comment.setToUser(userParser.parse(parser));
			} else if ("deleteflag".equals(name)) {
				// Boolean.parseBoolean gives true only for the text true in any letter case, so 1
				// or an empty value yields false.
				comment.setDeleteflag(Boolean.parseBoolean(parser.nextText()));
			} else {
				skipSubTree(parser);
			}
		}

		return comment;

	}

}
