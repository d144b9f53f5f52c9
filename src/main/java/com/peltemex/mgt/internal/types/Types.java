/*
 * An ArrayList of type strings, also typed as a MaopaoType.
 */
package com.peltemex.mgt.internal.types;

import java.util.ArrayList;

public class Types extends ArrayList<String> implements MaopaoType
{
	private static final long serialVersionUID = 1L;
}
