/*
 * Holds a calendar with month and day offsets for use within this package.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;

public class CalendarState {

	protected Calendar calendar = Calendar.getInstance();
	protected int monthOffset, dayOffset;

	protected CalendarState() {

	}

}
