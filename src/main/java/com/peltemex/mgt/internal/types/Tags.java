/*
 * A list of tag strings that can start from an existing list, whose elements addAll copies in
 * order.
 */
package com.peltemex.mgt.internal.types;

import java.util.ArrayList;
import java.util.List;

public class Tags extends ArrayList<String> implements MaopaoType
{
	private static final long serialVersionUID = 1L;

	public Tags(List<String> tags)
	{
		addAll(tags);
	}

	public Tags()
	{
		
	}
}
