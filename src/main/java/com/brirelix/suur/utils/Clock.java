package com.brirelix.suur.utils;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Source of the current time; built with a DateTime it always reports that same instant.
 */
public class Clock
{
	private final DateTime dateTime;
	
	public Clock()
	{
		// A null time makes now() read the system clock on every call.
		dateTime = null;
	}
	
	public Clock(final DateTime dateTime)
	{
		this.dateTime = dateTime;
	}
	
	/**
	 * @return the fixed time if one was given, otherwise the current time, in milliseconds.
	 */
	public long now()
	{
		return dateTime != null ? dateTime.getMillis() : System.currentTimeMillis();
	}
	
	public Date toDate()
	{
		return new Date(now());
	}
	
	public DateTime toDateTime()
	{
		return new DateTime(now());
	}
}
