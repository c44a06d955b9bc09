/*
 * Joins the parts in order. A nested Object[] prints as [a, b] and a null part prints as "null";
 * primitive arrays are not Object[], so they print through their default toString.
 */
package com.weldevex.dyutils.str;

import java.util.Arrays;

public class DYStrUtils
{
	/**
	 * Joins the string forms of the parts; arrays are written element by element.
	 */
	public static String buildStr(Object... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (Object part : parts)
			sb.append(part instanceof Object[] ? Arrays.toString((Object[]) part) : String.valueOf(part));
		return sb.toString();
	}
}
