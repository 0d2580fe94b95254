/*
 * Shared date patterns: a compact seventeen-digit timestamp of year to milliseconds, plus 12-hour
 * and 24-hour time and date-time forms.
 */
package com.mellera.android.utils;

import java.text.SimpleDateFormat;

public class DateFormatter {
	/**
	 * Digits run year, month, day, 24-hour hour, minutes, seconds, then three digits of
	 * milliseconds.
	 */
	public static final SimpleDateFormat formatter_ = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	public static final SimpleDateFormat formatterTime_ = new SimpleDateFormat("h:mm a");
	public static final SimpleDateFormat formatterDate_ = new SimpleDateFormat("d-MMM-yyyy h:mm a");
	public static final SimpleDateFormat formatterTimeExtended_ = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat formatterDateExtended_ = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss");
}
