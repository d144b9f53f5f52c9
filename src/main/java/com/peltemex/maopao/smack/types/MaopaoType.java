package com.peltemex.maopao.smack.types;

/**
 * Maopao type interface, has the minimum functionality to function as a type in
 * this framework. Each Maopao type supports XML serialization, which is the only
 * mandatory functionality. It is recommended for each Maopao type to have a
 * default null or empty instance.
 * 
 */
public interface MaopaoType {
	/**
	 * XML serialization function for the Maopao type. All types (message,
	 * presence, info/query) should provide a standardized and atomic way to be
	 * serialized. That means the
	 * 
	 * <message> <body></body> </message>
	 * 
	 * message should not be composed into an outer request, the first element
	 * has to be the <message> tag itself.
	 * 
	 * 
	 * @return the XML representation on the data as string.
	 */
	public abstract String toXML();

}
