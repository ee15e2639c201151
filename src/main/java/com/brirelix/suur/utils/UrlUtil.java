package com.brirelix.suur.utils;

import android.util.Log;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Utils for dealing with URLs.
 */
public class UrlUtil
{
	private static final String TAG = UrlUtil.class.getSimpleName();
	
	/**
	 * Wrapper to URLEncoder to avoid the checked exception.
	 */
	public static String encode(final String string)
	{
		try
		{
			// Uses the platform charset, so the same text can encode differently on devices with
			// different defaults.
			return URLEncoder.encode(string, Charset.defaultCharset().displayName());
		}
		catch (final UnsupportedEncodingException e)
		{
			Log.d(TAG, "Couldn't encode " + string);
		}
		
		// On failure the input is returned unencoded.
		return string;
	}
	
	/**
	 * Encodes a parameter value so that it can be appended as a query
	 * parameter, using UTF-8 and encoding spaces as %20.
	 * 
	 * @return the encoded string
	 */
	public static String encodeParameter(final String string)
	{
		try
		{
			final String encoded = URLEncoder.encode(string, Charsets.UTF_8.displayName());
			// URLEncoder turns spaces into plus signs; use %20 instead.
			return encoded.replaceAll("\\+", "%20");
		}
		catch (final UnsupportedEncodingException e)
		{
			Log.d(TAG, "Couldn't encode " + string);
		}
		
		return string;
	}
}
