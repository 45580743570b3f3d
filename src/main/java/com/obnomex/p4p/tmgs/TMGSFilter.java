/*
 * Holds the search filter: an option code, a content type, a date range with the range it started
 * from, and the set of selected content-type groups. The filter is Parcelable so it can pass
 * between Android components. Builder edits a deep copy of an existing filter, or of a default
 * one, and hands that copy out from build. Its extend methods narrow the date range by a step
 * taken from a CalendarState. Defaults come from TMGSManager2's app callback when the manager
 * exists, otherwise from the current time.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.catalog.ProductGroup;

import app.attrs.DateUtils2;
import support.enums.util.EnumOrdinals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TMGSFilter implements Parcelable {

    public static class Builder {
        protected TMGSFilter originalFilter;
        /**
         * The copy being edited. build returns this same instance, so builder calls made after
         * build still change the returned filter.
         */
        protected TMGSFilter filter;
        protected Calendar calendar;

        protected boolean minDateSetToToday;
        protected boolean maxDateSetToToday;

        public Builder(TMGSFilter original) {
            originalFilter = original;
            filter = new TMGSFilter(original);
            calendar = Calendar.getInstance();
            // The time of day is cleared once here. Later year/month/day setters then produce
            // midnight dates on this shared calendar.
            DateUtils2.clearTime(calendar);
        }

        public Builder() {
            originalFilter = new TMGSFilter();
            filter = new TMGSFilter();
            calendar = Calendar.getInstance();
            DateUtils2.clearTime(calendar);
        }

        public TMGSFilter build() {
            // Option 1 is refined on build: a minimum set to today gives 3, otherwise a maximum
            // set to today gives 2. TMGSQuery sets the flags from the server's "onlyDownloaded"
            // and "onlyBought" filter values.
            if (filter.selectedOption == 1) {
                if (minDateSetToToday)
                    filter.selectedOption = 3;
                else if (maxDateSetToToday)
                    filter.selectedOption = 2;
            }
            return filter;
        }

        /**
         * Month follows Calendar.MONTH and starts at 0 for January. Fields are set one at a time
         * on the shared calendar, which keeps its lenient handling of out-of-range days.
         */
        public Builder setMinDate(int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            setMinDate(calendar.getTime());
            return this;
        }

        public Builder setMinDate(Date date) {
            filter.minDate = DateUtils2.truncateToDay(date);
            return this;
        }

        public Builder setMaxDate(int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            setMaxDate(calendar.getTime());
            return this;
        }

        public Builder setMaxDate(Date date) {
            filter.maxDate = DateUtils2.truncateToDay(date);
            return this;
        }

        public Builder setMinDateSetToToday(boolean value) {
            minDateSetToToday = value;
            return this;
        }

        public Builder setMaxDateSetToToday(boolean value) {
            maxDateSetToToday = value;
            return this;
        }

        public Builder setContentTypeSelected(ProductGroup pg, boolean selected) {
            // Deselecting deletes the key rather than storing false. The array therefore holds
            // only selected groups, and hasContentTypes can test its size.
            if (selected)
                filter.selectedContentTypes.put(pg.getGroupId(), selected);
            else
                filter.selectedContentTypes.delete(pg.getGroupId());
            return this;
        }

        public Builder extendMinDate(CalendarState cs) {
            if (cs == null)
                return this;

            Date minDate = filter.minDate, maxDate = filter.maxDate;

            // The ordinal of monthOffset picks the unit, in the order day, week, month, year. The
            // candidate is maxDate stepped back by dayOffset units, and any other ordinal leaves
            // it at maxDate. This mutates cs.calendar.
            switch (EnumOrdinals.ordinal(cs.monthOffset)) {
                case 0:
                    cs.calendar.setTime(maxDate);
                    cs.calendar.add(Calendar.DAY_OF_YEAR, -cs.dayOffset);
                    maxDate = cs.calendar.getTime();
                    break;

                case 1:
                    cs.calendar.setTime(maxDate);
                    cs.calendar.add(Calendar.WEEK_OF_YEAR, -cs.dayOffset);
                    maxDate = cs.calendar.getTime();
                    break;

                case 2:
                    cs.calendar.setTime(maxDate);
                    cs.calendar.add(Calendar.MONTH, -cs.dayOffset);
                    maxDate = cs.calendar.getTime();
                    break;
                case 3:
                    cs.calendar.setTime(maxDate);
                    cs.calendar.add(Calendar.YEAR, -cs.dayOffset);
                    maxDate = cs.calendar.getTime();
                    break;
            }
            // The minimum only ever moves later, up to at most maxDate. With min on day 1, max on
            // day 20 and a 7-day step, the candidate is day 13, so min becomes day 13. With a
            // 30-day step the candidate falls before day 1 and min is unchanged.
            if (!maxDate.before(minDate))
                minDate = maxDate;
            if (minDate.after(filter.minDate)) {
                filter.minDate = DateUtils2.truncateToDay(minDate);
            }
            return this;
        }

        public Builder extendMaxDate(CalendarState cs) {
            if (cs == null)
                return this;

            Date minDate = filter.minDate, maxDate = filter.maxDate;

            // Mirrors extendMinDate: the candidate is minDate stepped forward by dayOffset units
            // of the chosen type, written through cs.calendar.
            switch (EnumOrdinals.ordinal(cs.monthOffset)) {
                case 0:
                    cs.calendar.setTime(minDate);
                    cs.calendar.add(Calendar.DAY_OF_YEAR, cs.dayOffset);
                    minDate = cs.calendar.getTime();
                    break;

                case 1:
                    cs.calendar.setTime(minDate);
                    cs.calendar.add(Calendar.WEEK_OF_YEAR, cs.dayOffset);
                    minDate = cs.calendar.getTime();
                    break;

                case 2:
                    cs.calendar.setTime(minDate);
                    cs.calendar.add(Calendar.MONTH, cs.dayOffset);
                    minDate = cs.calendar.getTime();
                    break;
                case 3:
                    cs.calendar.setTime(minDate);
                    cs.calendar.add(Calendar.YEAR, cs.dayOffset);
                    minDate = cs.calendar.getTime();
                    break;
            }
            // The maximum only ever moves earlier, never below minDate. With min on day 1, max on
            // day 20 and a 7-day step, max becomes day 8.
            if (!minDate.after(maxDate))
                maxDate = minDate;
            if (maxDate.before(filter.maxDate)) {
                filter.maxDate = DateUtils2.truncateToDay(maxDate);
            }
            return this;
        }
    }


    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator() {
        @Override
        public TMGSFilter createFromParcel(Parcel state) {
            return new TMGSFilter(state);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    public boolean isDateRangeChanged() {
        // The selected dates are fixed at construction to the initial range, and the builder never
        // changes them. Any builder change to min or max, down to the millisecond, therefore
        // reports true.
        if (!minDate.equals(selectedMinDate) || !maxDate.equals(selectedMaxDate))
            return true;
        return false;
    }

    public boolean hasContentTypes() {
        return selectedContentTypes.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = true;
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        TMGSFilter tmgsFilter = (TMGSFilter) obj;

        // Equality ignores the selected dates, the two content-type flags and pdfGroups. hashCode
        // combines the same five fields.
        eq &= selectedOption == tmgsFilter.selectedOption;
        eq &= selectedContentType == tmgsFilter.selectedContentType;
        eq &= minDate.equals(tmgsFilter.minDate);
        eq &= maxDate.equals(tmgsFilter.maxDate);
        eq &= selectedContentTypes.equals(tmgsFilter.selectedContentTypes);

        return eq;
    }

    @Override
    public int hashCode() {
        return EnumOrdinals.ordinal(selectedOption) ^ EnumOrdinals.ordinal(selectedContentType) ^ minDate.hashCode() ^ maxDate.hashCode() ^ selectedContentTypes.hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor's read order exactly: option, content
        // type, min, selected min, max, selected max, the group array, the two boxed flags, then
        // pdfGroups.
        out.writeInt(EnumOrdinals.ordinal(selectedOption));
        out.writeInt(EnumOrdinals.ordinal(selectedContentType));
        out.writeLong(minDate.getTime());
        out.writeLong(selectedMinDate.getTime());
        out.writeLong(maxDate.getTime());
        out.writeLong(selectedMaxDate.getTime());
        out.writeSparseBooleanArray(selectedContentTypes);
        out.writeValue(contentTypeFilterEnabled);
        out.writeValue(contentTypeFilterSet);
        out.writeSerializable(pdfGroups);
    }

    /**
     * Defaults to 1, which Builder.build may refine to 2 or 3.
     */
    protected int selectedOption;
    protected int selectedContentType;

    protected Date minDate;
    protected Date maxDate;
    protected Date selectedMinDate;
    protected Date selectedMaxDate;
    protected SparseBooleanArray selectedContentTypes;
    protected boolean contentTypeFilterEnabled;
    protected boolean contentTypeFilterSet;
    protected ArrayList<Integer> pdfGroups;

    /**
     * Without TMGSManager2, both dates default to the current time, the content-type filter is off
     * and pdfGroups is empty. Otherwise they come from the app callback.
     */
    protected TMGSFilter() {
        selectedOption = 1;
        selectedContentType = 1;
        minDate = TMGSManager2.get() == null ? new Date() : TMGSManager2.get().getAppCallback().getMinSearchDate();
        maxDate = TMGSManager2.get() == null ? new Date() : TMGSManager2.get().getAppCallback().getMaxSearchDate();
        selectedMinDate = minDate;
        selectedMaxDate = maxDate;
        selectedContentTypes = new SparseBooleanArray();
        contentTypeFilterEnabled = false;
        contentTypeFilterSet = TMGSManager2.get() != null && TMGSManager2.get().getAppCallback().contentTypeFilterEnabled();
        pdfGroups = TMGSManager2.get() == null ? new ArrayList<>() : ProductGroup.getGroupIds(TMGSManager2.get().getAppCallback().getSearchablePdfGroups(null));
    }

    protected TMGSFilter(Parcel in) {
        // Parcelled ordinals are mapped back through EnumOrdinals' value arrays, so an ordinal
        // outside those arrays throws.
        selectedOption = EnumOrdinals.selectedOptionValues()[in.readInt()];
        selectedContentType = EnumOrdinals.selectedContentTypeValues()[in.readInt()];
        minDate = new Date(in.readLong());
        selectedMinDate = new Date(in.readLong());
        maxDate = new Date(in.readLong());
        selectedMaxDate = new Date(in.readLong());
        selectedContentTypes = in.readSparseBooleanArray();
        // writeValue stored the flags boxed, so readValue returns a Boolean that is unboxed here.
        contentTypeFilterEnabled = (Boolean) in.readValue(getClass().getClassLoader());
        contentTypeFilterSet = (Boolean) in.readValue(getClass().getClassLoader());
        pdfGroups = (ArrayList<Integer>) in.readSerializable();
    }

    protected TMGSFilter(TMGSFilter other) {
        selectedOption = other.selectedOption;
        selectedContentType = other.selectedContentType;
        // Dates, the sparse array and the group list are copied, so Builder edits never reach the
        // original filter.
        minDate = new Date(other.minDate.getTime());
        selectedMinDate = new Date(other.selectedMinDate.getTime());
        maxDate = new Date(other.maxDate.getTime());
        selectedMaxDate = new Date(other.selectedMaxDate.getTime());
        selectedContentTypes = other.selectedContentTypes.clone();
        contentTypeFilterEnabled = other.contentTypeFilterEnabled;
        contentTypeFilterSet = other.contentTypeFilterSet;
        pdfGroups = new ArrayList<Integer>(other.pdfGroups);
    }
}
