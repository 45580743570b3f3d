/*
 * Dialog for choosing the filter's date range, either by tapping a predefined range or by setting
 * from and to days in two date pickers. onCreate reads the overall allowed bounds, the predefined
 * options and an optional range limit from the fragment arguments. onCreateView builds one button
 * per parsed option and preselects the matching one. Choosing an option writes both bounds into
 * filterState and closes the dialog. Editing a picker writes one bound, pulls the other along if
 * they cross, and re-highlights whichever option now matches; pickers are created lazily on the
 * first tap of their button.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import app.attrs.DateUtils2;
import app.util.types.ItemTypeUtils;
import com.obnomex.uilib.ExclusiveSwitch;

import de.tortador.pnpdigital.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TmgsDateFilterDialog extends TMGSFilterDialogFragment implements View.OnClickListener, CalendarView.OnDateChangeListener, ExclusiveSwitch.OnSwitchListener, DatePicker.OnDateChangedListener {

    /**
     * Overall bounds taken from the arguments. Pickers are clamped to them, and a filter range
     * equal to them counts as unedited in findSelectedIndex.
     */
    protected Date minDate;
    protected Date maxDate;
    /**
     * Parsed SELECTED_DATES_RANGE_LIMIT, or null when it is absent or cannot be parsed. When set,
     * a picker edit passes it to filterState to adjust the opposite bound.
     */
    protected CalendarState rangeLimit;
    /**
     * Predefined ranges in argument order; index i is the i-th option button and the same index in
     * optionGroup.
     */
    protected List<DateRange> options;

    protected View fromButton;
    protected View toButton;

    protected TextView fromText;
    protected TextView toText;
    protected ViewGroup fromContainer;
    protected ViewGroup toContainer;

    protected ViewGroup optionsContainer;
    protected ExclusiveSwitch optionGroup;

    protected SimpleDateFormat dateFormat;
    /**
     * Stays null until the first click on the matching button; the other uses check for null
     * before touching it.
     */
    protected DatePicker fromPicker;
    protected DatePicker toPicker;

    /**
     * Returns the option index to highlight, or -1. When extendedRange is true and the filter
     * range differs from the overall bounds, it looks for an option whose start and end equal the
     * filter bounds exactly, and gives -1 if none does. Otherwise it returns the first option with
     * rangeType 1, the one parsed from "0", or -1 if that option was not configured.
     */
    protected int findSelectedIndex(boolean extendedRange)
    {
        // These locals shadow the fields: they hold the current filter bounds, while this.minDate
        // and this.maxDate are the overall bounds.
        Date minDate = filterState.filter.minDate;
        Date maxDate = filterState.filter.maxDate;

        // filter has been edited
        if((!minDate.equals(this.minDate) || !maxDate.equals(this.maxDate)) && extendedRange)
        {
            // find existing option
            for(int i = 0; i < options.size(); i++)
            {
                DateRange range = options.get(i);

                Date startDate = range.getStartDate();
                Date endDate = range.getEndDate();
                if(startDate.equals(minDate) && endDate.equals(maxDate))
                {
                    return i;
                }
            }
        }
        else
        {
            // fall back to the option covering all dates
            for(int i = 0; i < options.size(); i++)
            {
                if(options.get(i).rangeType == 1)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The asterisks are not pattern letters, so they appear literally around the day and
        // month, where showDate turns them into bold tags.
        dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        // Arguments must be present; a missing long reads as 0.
        minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));

        // parse options
        String opts = getArguments().getString("PREDEF_OPTIONS_STR");
        List<DateRange> optionList = new ArrayList<>();
        try {

            // Example: "0,0d,1d,7d,2w" gives five ranges, with types 1, 2, 3, 4 (value 7) and 5
            // (value 2). The exact matches on "0d" and "1d" must come before the suffix checks, or
            // "1d" would become type 4 with value 1. Tokens with any other ending are skipped.
            String[] optionStrs = opts.split(",");
            for(int x = 0; x < optionStrs.length; x++) {
                String o = optionStrs[x];
                if (o.equals("0"))
                    optionList.add(new DateRange(1,0,minDate,maxDate));
                else if (o.equals("0d"))
                    optionList.add(new DateRange(2,0,minDate,maxDate));
                else if (o.equals("1d"))
                    optionList.add(new DateRange(3,0,minDate,maxDate));
                else if(o.endsWith("d"))
                {
                    // A bad amount, such as "xd" or a bare "d", drops only this token.
                    try {
                        int val = Integer.parseInt(o.substring(0, o.length()-1));
                        optionList.add(new DateRange(4,val,minDate,maxDate));
                    } catch (Throwable err) {
                    }

                }
                else if(o.endsWith("w"))
                {
                    try {
                        int val = Integer.parseInt(o.substring(0, o.length()-1));
                        optionList.add(new DateRange(5,val,minDate,maxDate));
                    } catch (Throwable err) {
                    }

                }
                else if(o.endsWith("m"))
                {
                    try {
                        int val = Integer.parseInt(o.substring(0, o.length()-1));
                        optionList.add(new DateRange(6,val,minDate,maxDate));
                    } catch (Throwable err) {
                    }

                }
                else if(o.endsWith("y"))
                {

                    try {
                        int val = Integer.parseInt(o.substring(0, o.length()-1));
                        optionList.add(new DateRange(7,val,minDate,maxDate));
                    } catch (Throwable err) {
                    }

                }
            }

        } catch (Throwable err) {
        }

        this.options = optionList;

        // The format is an amount followed by one unit letter. The amount goes to dayOffset, and
        // the unit goes to monthOffset as 1 to 4 for d, w, m and y. Example: "2w" gives dayOffset
        // 2 and monthOffset 2. "-1d" and "5x" leave the limit null, and so does "", whose
        // substring call throws.
        String rangeLimit = getArguments().getString("SELECTED_DATES_RANGE_LIMIT");
        CalendarState calendarState = null;
        if(rangeLimit != null) {
            CalendarState parsed = new CalendarState();
            try {
                parsed.dayOffset = Integer.parseInt(rangeLimit.substring(0, rangeLimit.length()-1));
                // only non-negative amounts with a known unit are accepted
                if(parsed.dayOffset >= 0) {
                    if(rangeLimit.endsWith("d")) {
                        parsed.monthOffset = 1;
                        calendarState = parsed;
                    }
                    else if(rangeLimit.endsWith("w")) {
                        parsed.monthOffset = 2;
                        calendarState = parsed;
                    }
                    else if(rangeLimit.endsWith("m")) {
                        parsed.monthOffset = 3;
                        calendarState = parsed;
                    }
                    else if(rangeLimit.endsWith("y")) {
                        parsed.monthOffset = 4;
                        calendarState = parsed;
                    }
                }
            } catch (Throwable err) {
            }
        }

        this.rangeLimit = calendarState;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

        fromButton = root.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        fromButton.setOnClickListener(this);
        toButton = root.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        toButton.setOnClickListener(this);

        fromText = (TextView)root.findViewById(R.id.tmgs_zeitraum_date_from_text);
        toText = (TextView)root.findViewById(R.id.tmgs_zeitraum_date_to_text);
        fromContainer = (ViewGroup)root.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        toContainer = (ViewGroup)root.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        optionsContainer = (ViewGroup)root.findViewById(R.id.tmgs_zeitraum_opts_container);
        // Removes whatever the layout put there, so the container holds exactly one button per
        // option, in index order.
        optionsContainer.removeAllViews();
        View[] optionViews = new View[options.size()];
        for(int i = 0; i < optionViews.length; i++)
        {
            optionViews[i] = inflater.inflate(R.layout.p4p_tmgs_option_btn, optionsContainer, false);
            optionsContainer.addView(optionViews[i]);

            // The option layout's root must be a TextView, or this cast throws ClassCastException.
            TextView optionText = (TextView)optionViews[i];
            DateRange range = options.get(i);
            Context ctx = getContext();

            String str = "";
            // The label is chosen by the index ItemTypeUtils.getIndex returns for the range type;
            // an unmatched index leaves the label empty. Week, month and year counts of exactly 1
            // use the singular string.
            switch (ItemTypeUtils.getIndex(range.rangeType)) {
                case 0:
                    str = ctx.getString(R.string.p4p_tmgs_date_opt_all);
                    break;
                case 1:
                    str = ctx.getString(R.string.p4p_tmgs_date_opt_today);
                    break;
                case 2:
                    str = ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
                    break;
                case 3:
                    str = ctx.getString(R.string.p4p_tmgs_date_opt_xdays, range.rangeValue);
                    break;
                case 4:
                    if (range.rangeValue == 1) {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_1week);
                    } else {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, range.rangeValue);
                    }
                    break;
                case 5:
                    if (range.rangeValue == 1) {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_1month);
                    } else {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, range.rangeValue);
                    }
                    break;
                case 6:
                    if (range.rangeValue == 1) {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_1year);
                    } else {
                        str = ctx.getString(R.string.p4p_tmgs_date_opt_xyears, range.rangeValue);
                    }
                    break;
                default:
                    break;
            }

            optionText.setText(str);
        }

        // Passes filter.isDateRangeChanged(), so an unedited filter goes straight to the all-dates
        // option; -1 when nothing matches.
        int selectedIdx = findSelectedIndex(filter.isDateRangeChanged());
        optionGroup = new ExclusiveSwitch(selectedIdx, optionViews);
        optionGroup.setListener(this);

        return root;
    }

    /**
     * Moves the picker to the start of date's day and clamps it to whole days, from the start of
     * minDate's day to the end of maxDate's day, so both boundary days stay selectable. A null
     * picker or text is skipped, which lets callers pass pickers not yet created.
     */
    protected void bindPicker(DatePicker picker, TextView text, Date date, Date minDate, Date maxDate)
    {

        if(picker != null) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(DateUtils2.toStartOfDay(date));
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            picker.setMinDate(DateUtils2.toStartOfDay(minDate).getTime());
            picker.setMaxDate(DateUtils2.toEndOfDay(maxDate).getTime());
        }

        if(text != null) {
            showDate(text, date);
        }

    }

    @Override
    public boolean onSwitch(ExclusiveSwitch eg, int sel, int prevSel) {

        // A negative selection leaves the filter and the pickers untouched but is still reported
        // as handled.
        if(sel < 0) {
            return true;
        }

        // Both pickers are hidden and, if they exist, moved to the option's bounds, so reopening
        // one shows the chosen range.
        toContainer.setVisibility(View.GONE);
        fromContainer.setVisibility(View.GONE);
        DateRange selectedRange = options.get(sel);
        Date newMinDate = selectedRange.getStartDate();
        Date newMaxDate = selectedRange.getEndDate();

        showDate(fromText, newMinDate);
        showDate(toText, newMaxDate);

        if(fromPicker != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(newMinDate);
            fromPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        if(toPicker != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(newMaxDate);
            toPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        // The filter is written only after the views are updated, and then the dialog closes, so
        // choosing an option ends the dialog.
        filterState.setMinDate(newMinDate);
        filterState.setMaxDate(newMaxDate);

        dismiss();

        return true;
    }

    /**
     * Toggles the tapped side's picker and always hides the other, so at most one is open. Both
     * pickers are first initialised to the filter's start day; bindPicker below then moves each to
     * its own bound. Each picker reports edits to onDateChanged.
     */
    @Override
    public void onClick(View v) {

        DatePicker picker = null;
        TextView dateText = null;
        Date date = new Date();
        if(v == fromButton) {

            if(fromContainer.getVisibility() == View.VISIBLE)
                fromContainer.setVisibility(View.GONE);
            else {
                fromContainer.setVisibility(View.VISIBLE);
                toContainer.setVisibility(View.GONE);
            }

            if(fromPicker == null) {
                fromPicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style);
                fromPicker.setCalendarViewShown(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils2.toStartOfDay(filterState.filter.minDate));
                fromPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
                fromContainer.addView(fromPicker);
            }

            picker = fromPicker;
            dateText = fromText;
            date = filterState.filter.minDate;

        } else if(v ==  toButton) {

            if(toContainer.getVisibility() == View.VISIBLE)
                toContainer.setVisibility(View.GONE);
            else {
                toContainer.setVisibility(View.VISIBLE);
                fromContainer.setVisibility(View.GONE);
            }

            if(toPicker == null) {
                toPicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
                toPicker.setCalendarViewShown(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils2.toStartOfDay(filterState.filter.minDate));
                toPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
                toContainer.addView(toPicker);
            }

            picker = toPicker;
            dateText = toText;
            date = filterState.filter.maxDate;

        } else {
            // Clicks from any other view do nothing.
            return;
        }

        // Re-syncs the picker and text to the filter, clamped to the overall bounds. It then
        // passes -1, the value findSelectedIndex uses for no match, to the option group.
        bindPicker(picker, dateText, date, minDate, maxDate );
        optionGroup.select(-1, false);

    }

    /**
     * "**" must be replaced before "*"; the other order would turn each closing "**" into two
     * opening tags. Example: "weekday, *5. month** year" becomes "weekday, <b>5. month</b> year",
     * which Html.fromHtml renders with the day and month bold.
     */
    private void showDate(TextView textView, Date date) {
        String html = dateFormat.format(date);
        textView.setText(Html.fromHtml(html.replace("**", "</b>").replace("*", "<b>")), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int i, int i1, int i2) {

        if(view == null) {
            filterState.setMinDate(i, i1, i2);
            Date minDate = filterState.filter.minDate;
            if (minDate.after(filterState.filter.maxDate)) {
                filterState.filter.maxDate = DateUtils2.toStartOfDay(minDate);
                view.setDate(minDate.getTime());
            } else if (rangeLimit != null) {
                filterState.extendMaxDate(rangeLimit);
            }

            fromButton.performClick();
        } else if(view == null) {
            filterState.setMaxDate(i, i1, i2);
            Date maxDate = filterState.filter.maxDate;
            if (maxDate.before(filterState.filter.minDate)) {
                filterState.filter.minDate = DateUtils2.toStartOfDay(maxDate);
                view.setDate(maxDate.getTime());
            } else if (rangeLimit != null) {
                filterState.extendMinDate(rangeLimit);
            }

            toButton.performClick();
        }

        // Whichever branch ran, both texts are redrawn from the filter and the option matching the
        // new range is highlighted.
        showDate(fromText, filterState.filter.minDate);
        showDate(toText, filterState.filter.maxDate);

        optionGroup.select(findSelectedIndex(true), false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pickers are re-synced from filter on every resume; pickers not created yet are
        // skipped.
        bindPicker(fromPicker, fromText, filter.minDate, minDate, maxDate);
        bindPicker(toPicker, toText, filter.maxDate, minDate, maxDate);
    }

    /**
     * Writes the changed bound from the picker's year, zero-based month and day. If from now lies
     * after to, the end moves to the start of that same day, and the reverse holds for the to
     * picker. Otherwise, with a range limit set, filterState adjusts the opposite bound through
     * extendMaxDate or extendMinDate. The opposite picker, if created, is moved to the result.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {

        Calendar calendar;
        Date date;
        if(datePicker == fromPicker) {
            filterState.setMinDate(i, i1, i2);
            date = filterState.filter.minDate;
            // Example: setting from to a day after the current end gives a one-day range, with the
            // end at the start of that day.
            if (date.after(filterState.filter.maxDate)) {
                filterState.filter.maxDate = DateUtils2.toStartOfDay(date);
                if(toPicker != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // updateDate runs only when the picker shows a different day, so an already
                    // matching picker is left alone.
                    if (toPicker.getYear() != calendar.get(Calendar.YEAR) || toPicker.getMonth() != calendar.get(Calendar.MONTH) || toPicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH))
                        toPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            } else if (rangeLimit != null) {
                filterState.extendMaxDate(rangeLimit);
                if(toPicker != null)
                {

                    calendar = Calendar.getInstance();
                    calendar.setTime(filterState.filter.maxDate);
                    if(toPicker.getYear() != calendar.get(Calendar.YEAR) || toPicker.getMonth() != calendar.get(Calendar.MONTH) || toPicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH))
                        toPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

        } else if(datePicker == toPicker) {
            filterState.setMaxDate(i, i1, i2);
            date = filterState.filter.maxDate;
            if (date.before(filterState.filter.minDate)) {
                filterState.filter.minDate = DateUtils2.toStartOfDay(date);
                if(fromPicker != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    if (fromPicker.getYear() != calendar.get(Calendar.YEAR) || fromPicker.getMonth() != calendar.get(Calendar.MONTH) || fromPicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH))
                        fromPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            } else if (rangeLimit != null) {
                filterState.extendMinDate(rangeLimit);
                if(fromPicker != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(filterState.filter.minDate);
                    if (fromPicker.getYear() != calendar.get(Calendar.YEAR) || fromPicker.getMonth() != calendar.get(Calendar.MONTH) || fromPicker.getDayOfMonth() != calendar.get(Calendar.DAY_OF_MONTH))
                        fromPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        }

        showDate(fromText, filterState.filter.minDate);
        showDate(toText, filterState.filter.maxDate);

        // Highlights the predefined option equal to the new range. If the range equals the overall
        // bounds, the all-dates option is highlighted; otherwise, with no match, -1 is passed.
        optionGroup.select(findSelectedIndex(true), false);
    }
}
