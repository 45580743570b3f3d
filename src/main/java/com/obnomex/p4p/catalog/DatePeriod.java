/*
 * Cuts a date range into consecutive periods whose length follows a subscription period code.
 * Calendar months and years are used for the standard codes, and plain days for any other value.
 */
package com.obnomex.p4p.catalog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A date interval
 */
public class DatePeriod {


    public final Date start;
    public final Date end;


    /**
     * Each period starts where the previous one ended, beginning at start. Example: start 1
     * January, end 15 March and period 30 give 1 Jan to 1 Feb, 1 Feb to 1 Mar and 1 Mar to 1 Apr,
     * so the last period can run past end.
     */
    public static List<DatePeriod> splitPeriods(Date start, Date end, int subscriptionPeriod) {
        ArrayList<DatePeriod> rs = new ArrayList<>();
        Calendar i0,i1,i;
        i0 = Calendar.getInstance(Locale.US);
        i1 =  Calendar.getInstance(Locale.US);
        i0.setTime(start);
        // A period is added while its start is not after end; the loop advances only when the step
        // is positive.
        while(i0.getTimeInMillis() <= end.getTime()) {
            i1.setTime(i0.getTime());

            switch(subscriptionPeriod) {
                case  30:
                    // Calendar.add pins the day to the month's length, so 31 January plus one
                    // month gives the last day of February, and the next step starts from there.
                    i1.add(Calendar.MONTH, 1);
                    break;
                case  60:
                    i1.add(Calendar.MONTH, 2);
                    break;
                case  90:
                    i1.add(Calendar.MONTH, 3);
                    break;
                case  180:
                    i1.add(Calendar.MONTH, 6);
                    break;
                case  365:
                    i1.add(Calendar.YEAR, 1);
                    break;
                default:
                    // Any non-standard code is treated as a number of days.
                    i1.add(Calendar.DAY_OF_YEAR,  subscriptionPeriod);
                    break;
            }
            Date d0 = i0.getTime();
            Date d1 = i1.getTime();
            Calendar tmp;
            if(i0.after(i1)) {
                tmp = i1;
                i = i0;
            } else {
                tmp = i0;
                i = i1;
            }

            int diff = 0;
            int year0 = tmp.get(Calendar.YEAR);
            int year1 = i.get(Calendar.YEAR);

            // = same year =
            if(year1 == year0) {
                diff = i.get(Calendar.DAY_OF_YEAR) - tmp.get(Calendar.DAY_OF_YEAR);
                // different years
            } else {

                // include days from LOW year
                diff = tmp.getMaximum(Calendar.DAY_OF_YEAR) - tmp.get(Calendar.DAY_OF_YEAR);

                //include days until HIGH year
                diff += i.get(Calendar.DAY_OF_YEAR);

                //include days for all round years between
                year0++;
                if(year1 != year0) {
                    Calendar y = Calendar.getInstance();
                    while(year0 < year1) {
                        y.set(year0, 0, 1);
                        diff += y.getMaximum(Calendar.DAY_OF_YEAR);
                        year0++;
                    }

                }
            }
            // = set to next tick
            rs.add(new DatePeriod(d0,d1,diff,0));
            // The next period starts exactly at this one's end, so the periods never overlap or
            // leave gaps.
            i0.setTime(i1.getTime());
        }
        return rs;
    }

    protected DatePeriod(Date d0, Date d1, int daysSinceDiff, int reserved) {
        this.start = d0;
        this.end = d1;
    }



}
