package com.brirelix.suur.utils;

import com.google.common.collect.ImmutableList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Date related utilty methods.
 */
public class DateUtil
{
	/**
	 * 格式为Jul 29, 2009的日期
	 */
	private static DateTimeFormatter FORMATTER_MMM_D_YYYY = DateTimeFormat.forPattern("MMM d, YYYY");
	
	/**
	 * "YYYY" is the year of era in Joda, not the week-based year it means in SimpleDateFormat.
	 */
	private static DateTimeFormatter FORMATTER_YMD_HM = DateTimeFormat.forPattern("YYYY/MM/dd HH:mm");
	
	private static DateTimeFormatter HH_MM = DateTimeFormat.forPattern("HH:mm");
	
	private static DateTimeFormatter FORMATTER_YYYY_MM_DD = DateTimeFormat.forPattern("YYYY/MM/dd");
	
	/**
	 * 灵活的日期输入格式
	 */
	private static final DateTimeParser[] PARSERS = { DateTimeFormat.forPattern("yyyy/MM/dd").getParser() };

	/**
	 * Accepts only "yyyy/MM/dd"; a null printer means this formatter can parse but never print.
	 */
	private static final DateTimeFormatter FLEXIBLE_PARSER = new DateTimeFormatterBuilder().append(null, PARSERS).toFormatter();

	/**
	 * Fallback for ISO-style dates found anywhere in the text, e.g. "on 2009-07-29 at noon".
	 */
	private static final List<Pattern> DATE_PATTERNS = ImmutableList.of(Pattern.compile("(\\d{4}-\\d{2}-\\d{2})"));
	
	/**
	 * @return Formats date in the local time zone as "Jul 29, 2009" (the same
	 *         date).
	 */
	public static String formatMonthDateYear(final DateTime dateTime)
	{
		return FORMATTER_MMM_D_YYYY.print(dateTime);
	}
	
	/**
	 * @return a string format of dataTime has the format "yyyy/MM/dd HH:mm"
	 */
	public static String formatYearMonthDayHourMinute(final DateTime dateTime)
	{
		return FORMATTER_YMD_HM.print(dateTime);
	}
	
	/**
	 * @return a string format of dataTime has the format "HH:mm"
	 */
	public static String formatHourMinute(final DateTime dateTime)
	{
		return HH_MM.print(dateTime);
	}
	
	/**
	 * @return a string format of dataTime has the format "yyyy/MM/dd"
	 */
	public static String formatYearMonthDay(final DateTime dateTime)
	{
		return FORMATTER_YYYY_MM_DD.print(dateTime);
	}
	
	// 根据指定的日期模式，将指定日期的字符串表现形式转化为DateTime实例，公共的方法
	@Nullable
	public static DateTime parseFlexible(final String dateString, final boolean logParseError)
	{
		DateTime result = null;
		
		if (dateString != null)
		{
			try
			{
				// Throws on any text that is not exactly "yyyy/MM/dd".
				result = FLEXIBLE_PARSER.parseDateTime(dateString);
			}
			catch (final Exception e)
			{
				// 若无法按指定的模式读出此日期的字符串表现形式，则按照DATE_PATTERNS提供的日期模式对此日期的字符串表现形式进行匹配
				// 当匹配成功，则递归调用parseFlexible(String)公用方法
				for (final Pattern p : DATE_PATTERNS)
				{
					final Matcher m = p.matcher(dateString);
					// find() takes the first match only, so "2009-07-29 to 2009-08-01" yields the
					// first date.
					if (m.find())
					{
						// Convert to the parser's "yyyy/MM/dd" form so the recursion terminates
						result = parseFlexible(m.group().replace('-', '/'));
						break;
					}
				}
			}
		}
		
		// Null for null input, for unparseable text and for a match that is not a real date, such
		// as "2009-13-45".
		return result;
	}
	
	/**
	 * Flexible parsing.
	 * 
	 * @return the field from s, null if cannot be parsed
	 */
	@Nullable
	public static DateTime parseFlexible(final String dateString)
	{
		return parseFlexible(dateString, true);
	}
	
	/**
	 * 获取系统时间
	 * 
	 */
	public static String getDateTime()
	{
		// Built per call because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		final Date date = new Date();// new Date()返回系统当前时间
		return df.format(date);
	}
}
