package com.peltemex.maopao.smack.types;

import com.peltemex.maopao.smack.parser.PelteMexMessageParser;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * PelteMexMessage Maopao type carrying the <peltemex> element of a message: a
 * message type and a creation time.
 * 
 */
public class PelteMexMessage implements MaopaoType, PacketExtension {
	public static final String ELEMENT = "peltemex";
	/**
	 * The element carries no xmlns of its own, so inside the stream it is in the stream's
	 * default namespace.
	 */
	public static final String NAMESPACE = "jabber:client";

	/** Reads the element into a PelteMexMessage; register it with Smack's ProviderManager. */
	public static final PacketExtensionProvider PROVIDER = new PacketExtensionProvider() {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new PelteMexMessageParser().parse(parser);
		}
	};

	/** The &lt;peltemex&gt; element of a message, or null. */
	public static PelteMexMessage from(Message message) {
		return (PelteMexMessage) message.getExtension(ELEMENT, NAMESPACE);
	}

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

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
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
