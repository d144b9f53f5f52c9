package com.peltemex.mgt.internal.types;

/**
 * For check in action there is not response body in response but there is
 * &lt;response&gt; in response, so use {@link Response} to represent the
 * &lt;response&gt; in order to fit this means.
 *
 */
public class Response implements MaopaoType {
	
	/**
	 * This is the text of the response element; it stays null until setValue is called.
	 */
	private String mValue;
	 /**
     * The method to retrieve value of Response.
     * 
     * @return the value of this Response.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Set the value.
     * 
     * @param value
     */
    public void setValue(String value) {
        mValue = value;
    }
}
