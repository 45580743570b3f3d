/*
 * Lets the user pick a start and end day for a filter, either by tapping a predefined range option
 * or by opening an inline picker for each end. onCreate reads the full search range, the
 * predefined options and an optional range limit from the arguments, and onCreateView must run
 * next to build the option rows and their selection group. The two pickers are built lazily on the
 * first toggle click: DatePicker on Lollipop and newer, CalendarView before that, and the same SDK
 * test decides which widget is updated everywhere else. Every change goes into filterHelper, after
 * which both labels are redrawn and the highlighted option is derived again from the new range.
 */
package com.obnomex.p4p.tmgs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.uilib.SelectionGroup;
import com.obnomex.uilib.SelectionGroupListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own toggles, both widget kinds and the option group; all four callbacks write to
 * filterHelper, whose dates then drive the labels and the option highlight.
 */
public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener, CalendarView.OnDateChangeListener, DatePicker.OnDateChangedListener, SelectionGroupListener {

    /**
     * Clickable rows that open and close the matching picker container through onClick.
     */
    protected View
            startToggle,
            endToggle;

    /**
     * Pre-Lollipop widgets; they stay null until the matching toggle is first clicked, so every
     * later use checks for null or uses the callback's own view.
     */
    protected CalendarView
            startCalendar,
            endCalendar;

    /**
     * Lollipop and newer widgets; null until first opened, and each use checks for null.
     */
    protected DatePicker
            startDatePicker,
            endDatePicker;

    /**
     * Start and end containers receive the lazily added widget; opening one of them hides the
     * other.
     */
    protected ViewGroup
            startContainer,
            endContainer,
            optionsContainer;

    protected TextView
            startDateLabel,
            endDateLabel;

    /**
     * The pattern carries * and ** markers, which showDate turns into bold tags.
     */
    protected SimpleDateFormat dateFormat;

    protected List<DateRangeOption> predefinedOptions;

    protected SelectionGroup optionsAdapter;

    /**
     * Bounds of the selectable range, taken from the arguments; a selection equal to exactly this
     * range maps to the ALL option.
     */
    protected Date
            minSearchDate,
            maxSearchDate;

    /**
     * May be null, in which case moving one end never clamps the other.
     */
    protected DateRangeLimit rangeLimit;

    // Index of the predefined option matching the selected range (-1 if none); the ALL option
    // is used when the whole search range is selected or no exact check is requested
    private int findOptionIndex(boolean exactCheck){

        final Date
                rangeStart = filterHelper.getStartDate(),
                rangeEnd = filterHelper.getEndDate();

        // True when either end differs from the full search range; Date.equals compares
        // milliseconds, so the same days with another time of day still count as overridden.
        boolean
                defaultOverride = !rangeStart.equals(minSearchDate) || !rangeEnd.equals(maxSearchDate);

        if(defaultOverride && exactCheck) {
            // The first option whose start and end both equal the range wins; with no match the
            // method returns -1 and no row is highlighted.
            for(int i=0; i<predefinedOptions.size(); i++){

                DateRangeOption
                        that = predefinedOptions.get(i);

                Date
                        thatStart = that.getStartDate(),
                        thatEnd = that.getEndDate();

                if(thatStart.equals(rangeStart) && thatEnd.equals(rangeEnd))
                    return i;
            }
        } else {
            // Reached for the full range or when exactCheck is false; onCreateView passes false
            // while no date range is active, so ALL is highlighted whatever the dates are, and
            // without an ALL option the result is -1.
            for(int i=0; i<predefinedOptions.size(); i++)
                if(predefinedOptions.get(i).type == DateRangeOptionType.ALL)
                    return i;
        }

        return -1;
    }

    private void setupCalendar(CalendarView calendar, TextView label, Date currentDate, Date minDate, Date maxDate){

        if(calendar != null){

            if(calendar.getFirstDayOfWeek() != Calendar.MONDAY)
                calendar.setFirstDayOfWeek(Calendar.MONDAY);

            // Bounds are widened to the start of the first day and the end of the last day, so
            // both boundary days stay selectable even when the limits carry a time of day.
            calendar.setMinDate(com.obnomex.util.DateUtil.startOfDay(minDate).getTime());
            calendar.setMaxDate(com.obnomex.util.DateUtil.endOfDay(maxDate).getTime());

            calendar.setDate(currentDate.getTime());
        }

        // The label is refreshed even when the widget is null, so onResume can set labels before
        // any picker exists.
        if(label != null)
            showDate(label, currentDate);
    }

    private void setupDatePicker(DatePicker dp, TextView label, Date currentDate, Date minDate, Date maxDate){

        if(dp != null){

            // Calendar splits the day into year, month and day fields; the month is zero-based
            // both here and in DatePicker.
            Calendar c = Calendar.getInstance();
            c.setTime(com.obnomex.util.DateUtil.startOfDay(currentDate));

            dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dp.setMinDate(com.obnomex.util.DateUtil.startOfDay(minDate).getTime());
            dp.setMaxDate(com.obnomex.util.DateUtil.endOfDay(maxDate).getTime());
        }

        if(label != null)
            showDate(label, currentDate);
    }

    private void showDate(TextView label, Date date){
        // ** must be replaced first, or each ** would become two <b> tags; a formatted text such
        // as "Friday, *3. May** ..." becomes "Friday, <b>3. May</b> ...", which Html.fromHtml
        // shows with day and month in bold.
        label.setText(Html.fromHtml(dateFormat.format(date).replace("**", "</b>").replace("*", "<b>")), TextView.BufferType.SPANNABLE);
    }

    /**
     * Applies a tapped predefined option: it collapses both pickers, moves the labels and any
     * existing widgets to the option's range, stores that range in filterHelper and closes the
     * dialog.
     */
    @Override
    public final boolean onOptionSelected(SelectionGroup adapter, int id){

        // A negative id means no option is selected; it returns true without touching the dates or
        // dismissing.
        if(id < 0)
            return true;

        endContainer.setVisibility(View.GONE);
        startContainer.setVisibility(View.GONE);

        DateRangeOption
                that = predefinedOptions.get(id);

        Date
                thatStart = that.getStartDate(),
                thatEnd = that.getEndDate();

        showDate(startDateLabel, thatStart);
        showDate(endDateLabel, thatEnd);

        // Same SDK split as onClick, so only the kind of widget that can exist is updated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            if(startDatePicker != null){

                Calendar c = Calendar.getInstance();
                c.setTime(thatStart);

                startDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }

            if(endDatePicker != null){

                Calendar c = Calendar.getInstance();
                c.setTime(thatEnd);

                endDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
        }else {

            if(startCalendar != null)
                startCalendar.setDate(thatStart.getTime());

            if(endCalendar != null)
                endCalendar.setDate(thatEnd.getTime());
        }

        // The range is stored before dismiss, so it is already in filterHelper when the dialog
        // closes.
        filterHelper.setStartDate(thatStart);
        filterHelper.setEndDate(thatEnd);
        dismiss();
        return true;
    }

    @Override
    public void onClick(View v) {

        // Each toggle either closes its own container or opens it and hides the other one.
        if(v == startToggle){

            if(startContainer.getVisibility() == View.VISIBLE)
                startContainer.setVisibility(View.GONE);
            else {

                startContainer.setVisibility(View.VISIBLE);
                endContainer.setVisibility(View.GONE);
            }

                // Runs on every click, opening or closing, so the picker is re-synced to
                // filterHelper's current start date each time.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                    if(startDatePicker == null){

                        // Built once in spinner mode with the calendar hidden and this fragment as
                        // change listener; later clicks reuse it.
                        startDatePicker = new DatePicker(getContext(), null, R.style.FilterDatePicker);
                        startDatePicker.setCalendarViewShown(false);

                        Calendar c = Calendar.getInstance();
                        c.setTime(com.obnomex.util.DateUtil.startOfDay(filterHelper.getStartDate()));

                        startDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);

                        startContainer.addView(startDatePicker);
                    }

                    // Applies the date and the min/max bounds, which init alone does not set, both
                    // for a new picker and for a reused one.
                    setupDatePicker(startDatePicker, startDateLabel, filterHelper.getStartDate(), minSearchDate, maxSearchDate);

                }else {

                    // Pre-Lollipop counterpart: a CalendarView is created once, wired to
                    // onSelectedDayChange and then synced by setupCalendar.
                    if(startCalendar == null){

                        startCalendar = new CalendarView(getContext());
                        startCalendar.setOnDateChangeListener(this);
                        startContainer.addView(startCalendar);
                    }

                    setupCalendar(startCalendar, startDateLabel, filterHelper.getStartDate(), minSearchDate, maxSearchDate);
                }

            // RESET PREDEF OPTIONS
            optionsAdapter.setSelectedIndex(-1, false);
            return;
        }

        if(v == endToggle){

            if(endContainer.getVisibility() == View.VISIBLE)
                endContainer.setVisibility(View.GONE);
            else {

                endContainer.setVisibility(View.VISIBLE);
                startContainer.setVisibility(View.GONE);
            }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                    if(endDatePicker == null){

                        // Built lazily like the start picker, then setupDatePicker moves it to
                        // filterHelper's end date and applies the bounds.
                        endDatePicker = new DatePicker(getContext(), null, R.style.FilterDatePicker, R.style.FilterDatePicker);
                        endDatePicker.setCalendarViewShown(false);

                        Calendar c = Calendar.getInstance();
                        c.setTime(com.obnomex.util.DateUtil.startOfDay(filterHelper.getStartDate()));

                        endDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);

                        endContainer.addView(endDatePicker);
                    }

                    setupDatePicker(endDatePicker, endDateLabel, filterHelper.getEndDate(), minSearchDate, maxSearchDate);
                }else {

                    if(endCalendar == null){

                        endCalendar = new CalendarView(getContext());
                        endCalendar.setOnDateChangeListener(this);
                        endContainer.addView(endCalendar);
                    }

                    setupCalendar(endCalendar, endDateLabel, filterHelper.getEndDate(), minSearchDate, maxSearchDate);
                }

            // RESET PREDEF OPTIONS
            optionsAdapter.setSelectedIndex(-1, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Day and month names follow the default locale; * is not a pattern letter, so the markers
        // pass through formatting unchanged.
        dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());

        // getArguments must be non-null and supply these keys; Bundle.getLong yields 0 for a
        // missing key.
        minSearchDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
        maxSearchDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));

        // The predefined options are parsed with the search range passed along.
        predefinedOptions = DateRangeOption.parse(getArguments().getString("PREDEF_OPTIONS_STR"), minSearchDate, maxSearchDate);
        rangeLimit = DateRangeLimit.parse(getArguments().getString("SELECTED_DATES_RANGE_LIMIT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tmgs_filter_dates_fragment, container, false);

        startToggle = v.findViewById(R.id.filter_start_date_toggle);
        startToggle.setOnClickListener(this);

        endToggle = v.findViewById(R.id.filter_end_date_toggle);
        endToggle.setOnClickListener(this);

        startDateLabel = (TextView)v.findViewById(R.id.filter_start_date_label);
        endDateLabel = (TextView)v.findViewById(R.id.filter_end_date_label);

        startContainer = (ViewGroup)v.findViewById(R.id.filter_start_date_container);
        endContainer = (ViewGroup)v.findViewById(R.id.filter_end_date_container);

        optionsContainer = (ViewGroup)v.findViewById(R.id.filter_date_options_container);
        // Cleared first so each option appears once, as one row per option in list order.
        optionsContainer.removeAllViews();

        final int
                optionCnt = predefinedOptions.size();

        final View[]
                optionViews = new View[optionCnt];

        for(int i=0; i<optionCnt; i++){

            // The row's root view is cast to TextView, so the row layout must be a TextView.
            View v1 = optionViews[i] = inflater.inflate(R.layout.tmgs_filter_date_option_row, optionsContainer, false);
            optionsContainer.addView(v1);

            TextView
                    label = (TextView)v1;

            DateRangeOption
                    data = predefinedOptions.get(i);

            label.setText(data.getLabel(getContext()));
        }

        // Row index equals option index, which onOptionSelected relies on; an exact match is only
        // looked for while the filter has an active date range.
        optionsAdapter = new SelectionGroup(findOptionIndex(filter.isDateRangeActive()), optionViews);
        optionsAdapter.setListener(this);

        return v;
    }

    /**
     * Handles edits in the Lollipop and newer pickers.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        if(view == startDatePicker){

            // Only the day is passed in; the date read back from filterHelper is the one that is
            // compared.
            filterHelper.setStartDay(year, monthOfYear, dayOfMonth);
            Date thatDate = filterHelper.getStartDate();

            // A start after the end drags the end along, so start never passes end; moving the
            // start to the 12th while the end is on the 10th sets the end to the 12th as well.
            if(thatDate.after(filterHelper.getEndDate())){

                filterHelper.setEndDate(thatDate);

                if(endDatePicker != null){

                    Calendar c = Calendar.getInstance();
                    c.setTime(thatDate);

                    // The update is skipped when the picker already shows that day; a real
                    // updateDate notifies this listener again, this time with endDatePicker as the
                    // view.
                    if(endDatePicker.getYear() != c.get(Calendar.YEAR) || endDatePicker.getMonth() != c.get(Calendar.MONTH) || endDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))
                        endDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }else if(rangeLimit != null){

                // The start is still before the end, so filterHelper applies rangeLimit to the end
                // date, and the end picker is moved to match any change.
                filterHelper.limitEndDate(rangeLimit);

                if(endDatePicker != null){

                    Calendar c = Calendar.getInstance();
                    c.setTime(filterHelper.getEndDate());

                    if(endDatePicker.getYear() != c.get(Calendar.YEAR) || endDatePicker.getMonth() != c.get(Calendar.MONTH) || endDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))
                        endDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }
        }else if(view == endDatePicker){

            // Mirror image for the end picker: an end before the start pulls the start back,
            // otherwise rangeLimit is applied to the start.
            filterHelper.setEndDay(year, monthOfYear, dayOfMonth);
            Date thatDate = filterHelper.getEndDate();

            if(thatDate.before(filterHelper.getStartDate())){

                filterHelper.setStartDate(thatDate);

                if(startDatePicker != null){

                    Calendar c = Calendar.getInstance();
                    c.setTime(thatDate);

                    if(startDatePicker.getYear() != c.get(Calendar.YEAR) || startDatePicker.getMonth() != c.get(Calendar.MONTH) || startDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH))
                        startDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            }else if(rangeLimit != null){

                filterHelper.limitStartDate(rangeLimit);

                Calendar c = Calendar.getInstance();
                c.setTime(filterHelper.getStartDate());

                if(startDatePicker != null && (startDatePicker.getYear() != c.get(Calendar.YEAR) || startDatePicker.getMonth() != c.get(Calendar.MONTH) || startDatePicker.getDayOfMonth() != c.get(Calendar.DAY_OF_MONTH)))
                    startDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
        }

        // Labels are read from filterHelper, not from the picker arguments, so any clamping shows
        // up in them.
        showDate(startDateLabel, filterHelper.getStartDate());
        showDate(endDateLabel, filterHelper.getEndDate());

        // The exact check highlights the option matching the new range, ALL for the full search
        // range, and nothing (-1) for a custom range.
        final int
                newPredefIndex = findOptionIndex(true); // exactCheck

        optionsAdapter.setSelectedIndex(newPredefIndex, false);
    }

    /**
     * Resyncs existing widgets and both labels from filter rather than filterHelper; the setup
     * helpers skip null widgets but always set the labels.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            setupDatePicker(startDatePicker, startDateLabel, filter.getStartDate(), minSearchDate, maxSearchDate);
            setupDatePicker(endDatePicker, endDateLabel, filter.getEndDate(), minSearchDate, maxSearchDate);
        }else {

            setupCalendar(startCalendar, startDateLabel, filter.getStartDate(), minSearchDate, maxSearchDate);
            setupCalendar(endCalendar, endDateLabel, filter.getEndDate(), minSearchDate, maxSearchDate);
        }
    }

    /**
     * Pre-Lollipop counterpart of onDateChanged, using the same start/end ordering and rangeLimit
     * rules.
     */
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

        if(view == startCalendar){

            filterHelper.setStartDay(year, month, dayOfMonth);
            Date thatDate = filterHelper.getStartDate();

            if(thatDate.after(filterHelper.getEndDate())){
                filterHelper.setEndDate(thatDate);

                view.setDate(thatDate.getTime());
            }else if(rangeLimit != null){

                filterHelper.limitEndDate(rangeLimit);

                if(endCalendar != null)
                    endCalendar.setDate(filterHelper.getEndDate().getTime());
            }

            // performClick runs onClick, which hides the open start container, re-syncs its
            // calendar and clears the option highlight; the lines below then recompute the labels
            // and the highlight, overriding that reset.
            startToggle.performClick();
        }else if(view == endCalendar){

            filterHelper.setEndDay(year, month, dayOfMonth);
            Date thatDate = filterHelper.getEndDate();

            if(thatDate.before(filterHelper.getStartDate())){

                filterHelper.setStartDate(thatDate);
                view.setDate(thatDate.getTime());
            }else if(rangeLimit != null){

                filterHelper.limitStartDate(rangeLimit);

                if(startCalendar != null)
                    startCalendar.setDate(filterHelper.getStartDate().getTime());
            }

            // The same closing step for the end calendar, followed by the same label and highlight
            // refresh.
            endToggle.performClick();
        }

        showDate(startDateLabel, filterHelper.getStartDate());
        showDate(endDateLabel, filterHelper.getEndDate());

        final int
            newPredefIndex = findOptionIndex(true); // exactCheck

        optionsAdapter.setSelectedIndex(newPredefIndex, false);
    }
}
