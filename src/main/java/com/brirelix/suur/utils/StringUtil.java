/*
 * Emptiness checks for strings, JSON values and numbers, where the literal text "null" counts as
 * empty. The JSON-key overload reads the value and passes it to the typed overload that matches
 * its runtime class.
 */
package com.brirelix.suur.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil 
{
	public static String getString(String text)
	{
		// Maps null and the exact text "null" to ""; "NULL" or " null" pass through unchanged.
		if (text == null || text.compareTo("null") == 0)
		{
			return "";
		}
		
		return text;
	}
	
	public static boolean isNullOrEmpty(final JSONObject json, final String key) throws JSONException
	{
		boolean isNullOrEmpty = true;

		if (!json.has(key) || json.isNull(key))
		{
			return true;
		}

		final Object o = json.get(key);

		if (o == null)
		{
			return true;
		}

		// Other types such as Boolean or Double count as non-empty, so false or 0.0 are not empty
		// while an Integer 0 is.
		if (o instanceof String)
			isNullOrEmpty = isNullOrEmpty((String) o);
		else if (o instanceof JSONArray)
			isNullOrEmpty = isNullOrEmpty((JSONArray) o);
		else if (o instanceof JSONObject)
			isNullOrEmpty = isNullOrEmpty((JSONObject) o);
		else if (o instanceof Long)
			isNullOrEmpty = isNullOrEmpty((Long) o);
		else if (o instanceof Integer)
			isNullOrEmpty = isNullOrEmpty((Integer) o);
		else
			isNullOrEmpty = false;

		return isNullOrEmpty;
	}

	public static boolean isNullOrEmpty(final String value)
	{
		if (value == null || value.compareTo("null") == 0 || value.length() == 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isNullOrEmpty(final JSONArray value)
	{
		if (value == null || value.length() == 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isNullOrEmpty(final JSONObject value)
	{
		if (value == null || value.length() == 0)
		{
			return true;
		}

		return false;
	}

	public static boolean isNullOrEmpty(final Long value)
	{
		// Zero and negatives count as empty, e.g. -5L returns true.
		if (value == null || value <= 0L)
		{
			return true;
		}

		return false;
	}

	public static boolean isNullOrEmpty(final Integer value)
	{
		if (value == null || value <= 0)
		{
			return true;
		}
		return false;
	}
}
