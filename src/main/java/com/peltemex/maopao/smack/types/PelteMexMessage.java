package com.peltemex.maopao.smack.types;

import org.jivesoftware.smack.util.StringUtils;

/**
 * PelteMexMessage Maopao type carrying the <peltemex> element of a message: a
 * message type and a creation time.
 * 
 */
public class PelteMexMessage implements MaopaoType {
	private String m_MessageType;
	private String m_DateTime;

	/**
	 * Creates a new PelteMexMessage. The type must not be null.
	 * 
	 * @param type
	 *            the message type.
	 * @param time
	 *            the creation time.
	 */
	public PelteMexMessage(String type, String time) {
		if (null == type) {
			throw new NullPointerException("Type cannot be null.");
		}

		m_MessageType = type;
		m_DateTime = time;
	}

	/**
	 * Creates an empty peltemex message.
	 */
	public PelteMexMessage() {
	}

	public void setMessageType(String message) {
		m_MessageType = message;
	}

	public void setCreateTime(String message) {
		m_DateTime = message;
	}

	public String getMessageType() {
		return m_MessageType;
	}

	public String getCreateTime() {
		return m_DateTime;
	}

	/**
	 * Provides the XML representation of the PelteMex Message in a single XML
	 * Message tag, e.g.
	 * <peltemex type="1" time="2009-12-12 12:12:12"></peltemex>
	 * 
	 * @return the XML representation.
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<peltemex");
		if (this.getMessageType() != null) {
			buf.append(" type=\"").append(
					StringUtils.escapeForXML(getMessageType())).append("\"");
		}
		if (this.getCreateTime() != null) {
			buf.append(" time=\"").append(
					StringUtils.escapeForXML(getCreateTime())).append("\"");
		}
		buf.append(">");

		buf.append("</peltemex>");
		return buf.toString().length() > 0 ? buf.toString() : null;
	}
}
