/*
 * Describes a date range whose bounds are either computed from the manager's current timestamp or
 * taken from the stored dates. The range type is mapped through ItemTypeUtils.ordinalOf. Ordinals
 * 1 to 6 give day-aligned bounds relative to today, and any other ordinal returns the dates passed
 * to the constructor.
 */
package com.obnomex.p4p.tmgs;

import app.attrs.DateUtils2;
import util.enums.mapping.ItemTypeUtils;

import java.util.Calendar;
import java.util.Date;

public class DateRange {

	protected int rangeType;
	protected int rangeValue;
	protected Date startDate;
	protected Date endDate;

	protected DateRange(int type, int value, Date start, Date end) {
		rangeType = type;
		rangeValue = value;
		startDate = start;
		endDate = end;
	}

	/**
	 * @return end date with time 00:00 or 00:00.000 of the end point included in range
	 */
	public Date getEndDate() {
		// For ordinals 1 and 3 to 6 the range ends at the start of today, and for ordinal 2 it
		// ends at the start of yesterday.
		switch (ItemTypeUtils.ordinalOf(rangeType)) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			return DateUtils2.startOfDay(new Date(TMGSManager2.get().getTimestampMillis()));
		case 2: {
			// yesterday
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(TMGSManager2.get().getTimestampMillis());
			DateUtils2.truncateTime(cal);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			DateUtils2.truncateTime(cal);
			return cal.getTime();
		}
		default:
			return endDate;
		}
	}

	/**
	 * @return start date with time 00:00 or 00:00.000
	 */
	public Date getStartDate() {
		// Example for ordinal 3 with rangeValue 7: the start is midnight 6 days before today, so
		// the range covers 7 days including today. Ordinals 4, 5 and 6 go back rangeValue whole
		// weeks, months or years from the start of today.
		switch (ItemTypeUtils.ordinalOf(rangeType)) {
		case 1:
			return DateUtils2.startOfDay(new Date(TMGSManager2.get().getTimestampMillis()));
		case 2: {
			// yesterday
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(TMGSManager2.get().getTimestampMillis());
			DateUtils2.truncateTime(cal);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			return cal.getTime();
		}
		case 3: {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(TMGSManager2.get().getTimestampMillis());
			DateUtils2.truncateTime(cal);
			// today plus the (rangeValue - 1) preceding days
			cal.add(Calendar.DAY_OF_YEAR, 1 - rangeValue);
			return cal.getTime();
		}
		case 4: {
			Date date = DateUtils2.startOfDay(new Date(TMGSManager2.get().getTimestampMillis()));
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.WEEK_OF_YEAR, -rangeValue);
			return cal.getTime();
		}
		case 5: {
			Date date = DateUtils2.startOfDay(new Date(TMGSManager2.get().getTimestampMillis()));
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.MONTH, -rangeValue);
			return cal.getTime();
		}
		case 6: {
			Date date = DateUtils2.startOfDay(new Date(TMGSManager2.get().getTimestampMillis()));
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.YEAR, -rangeValue);
			return cal.getTime();
		}
		default:
			return startDate;
		}
	}
}
