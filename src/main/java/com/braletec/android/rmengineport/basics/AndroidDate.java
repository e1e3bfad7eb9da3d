package com.braletec.android.rmengineport.basics;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * All methods share one Calendar and one result array. A later call overwrites an earlier returned
 * array.
 */
public class AndroidDate {
	private static Calendar calendar = Calendar.getInstance();
	private static int[] fieldValues = new int[7];
	private static int YEAR_INDEX = 0;
	private static int MONTH_INDEX = 1;
	private static int DAY_INDEX = 2;
	private static int HOUR_INDEX = 3;
	private static int MINUTE_INDEX = 4;
	private static int SECOND_INDEX = 5;
	
	// Retrieves local time offset
	public static int getLocalTimeOffset(int forDate)
	{
		// forDate and the result are in seconds. Example: an offset of 3600000 ms returns 3600.
		return TimeZone.getDefault().getOffset(forDate * 1000L)/1000;
	}
	
	// Retrieves number of seconds since epoch
	public static int getTimeSinceEpoch() 
	{
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	// This function retrieves international date day string (short name or complete, used only for day names)
	public static String getDayName( boolean shortName )
	{
		calendar.setTimeZone(TimeZone.getDefault());
    	if (shortName)
    	{
    		// Formats the time currently held in calendar, using the default locale: the creation
    		// time or the last value set by another method, not the present time.
    		return String.format( "%ta", calendar );
    	}
    	else 
    	{
    		return String.format("%tA", calendar);
		} 
	}

	// This function retrieves international date month string (short name or complete)
	public static String getMonthName( boolean shortName )
	{
		calendar.setTimeZone(TimeZone.getDefault());
    	if (shortName)
    	{
    		return String.format("%tb", calendar);
    	}
    	else 
    	{
    		return String.format("%tB", calendar);
		} 
	}
	
	// This function retrieves local date from time since epoch
	// Local date are represented as an array of integer, containing, at indexes
	// ==========================
	// 0: years
	// 1: months in [0..11] interval
	// 2: days
	// 3: hours
	// 4: minutes
	// 5: seconds
	// ==========================
	public static int[] getLocaleDateFromTimeSinceEpoch(long seconds) 
	{
		calendar.setTimeZone(TimeZone.getDefault());
		// Seconds are converted to milliseconds for Calendar.
		calendar.setTimeInMillis(seconds * 1000L);
		
		fieldValues[YEAR_INDEX] = calendar.get(Calendar.YEAR);
		fieldValues[MONTH_INDEX] = calendar.get(Calendar.MONTH);
		fieldValues[DAY_INDEX] = calendar.get(Calendar.DAY_OF_MONTH);
		fieldValues[HOUR_INDEX] = calendar.get(Calendar.HOUR_OF_DAY);
		fieldValues[MINUTE_INDEX] = calendar.get(Calendar.MINUTE);
		fieldValues[SECOND_INDEX] = calendar.get(Calendar.SECOND);

		// Index 6 is never written. The same array is returned on every call.
		return fieldValues;
	}
	
	// Get local time since epoch
	public static long getTimeSinceEpochFromLocaleDate(int[] localeDate)
	{
		calendar.setTimeZone(TimeZone.getDefault());
		// Month is 0-based. set() leaves milliseconds unchanged, and the division below drops
		// them.
		calendar.set(localeDate[YEAR_INDEX], localeDate[MONTH_INDEX],
				localeDate[DAY_INDEX], localeDate[HOUR_INDEX], 
				localeDate[MINUTE_INDEX], localeDate[SECOND_INDEX]);
		return calendar.getTimeInMillis() / 1000L;
	}
}
