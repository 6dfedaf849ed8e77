package com.application;

import java.util.Calendar;

/**
 * The day each top speed was reached, one per connection type. Stored as JSON under
 * PREF_MAX_SPEED_DATES; a type that has no top speed yet keeps null.
 */
public class MaxSpeedDates
{
		public Calendar wifiDate;
		public Calendar mobileDate;
		public Calendar bluetoothDate;
}
