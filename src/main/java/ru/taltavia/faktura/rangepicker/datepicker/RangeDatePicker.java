/*
 * A FrameLayout that lets the user pick one date or a start–end range between two bounds. It shows
 * the chosen dates in a header of two tappable labels above a year list and either a month grid or
 * a day grid. The constructors inflate the layout and read the bounds from styled attributes; init
 * must then be called to build the date formats and the first selection and to add the grid. Child
 * pickers report picks through the three listener interfaces, each handler changes currentDate,
 * and onDateChanged pushes that state back into the grids and the header. Whichever header label
 * is activated decides whether an edit goes to the start or to the end of the range.
 */
package ru.taltavia.faktura.rangepicker.datepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.taltavia.faktura.rangepicker.R;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

public class RangeDatePicker extends FrameLayout implements
        YearPickerView.OnYearSelectedListener, MonthPickerView.OnMonthSelectedListener,
        DayPickerView.ProxyDaySelectionEventListener {

    /**
     * Fallback bounds, used when the min or max attribute is absent or PickerUtils.parseDate
     * rejects it, so the default span is 1 January 1900 to 31 December 2100.
     */
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    /**
     * Which header label is active: NONE in single-date mode, START or END in range mode; saved
     * and restored with the instance state.
     */
    private static final int RANGE_ACTIVATED_NONE = 0;
    private static final int RANGE_ACTIVATED_START = 1;
    private static final int RANGE_ACTIVATED_END = 2;

    private LinearLayout pickerContainer;
    private TextView tvHeaderDateStart, tvHeaderDateEnd;
    private ViewGroup container;

    private OnDateChangedListener dateChangedListener;

    /**
     * Both grids stay null until init calls chooseViewsByType, so every use below null-checks
     * them.
     */
    @Nullable
    private MonthPickerView monthPickerView;
    @Nullable
    private DayPickerView dayPickerView;
    /**
     * Found in the inflated layout by initializeLayout, so unlike the grids it is set once
     * construction finishes.
     */
    private YearPickerView yearPickerView;

    private Calendar minDate;
    private Calendar maxDate;

    /**
     * Scratch calendar: setMinDate and setMaxDate load incoming millis into it for comparison, and
     * its default first day of week seeds the day grid.
     */
    private Calendar tempDate;
    /**
     * The live selection, null until init. Drag and tap handlers replace it with a new
     * SelectedDate, while the year and month handlers and setMinDate/setMaxDate change it in
     * place.
     */
    private SelectedDate currentDate;
    private Locale currentLocale;
    /**
     * Built in setCurrentLocale, so header text can only be formatted after init.
     */
    private SimpleDateFormat monthDayFormat;
    private SimpleDateFormat yearFormat;

    private int currentlyActivatedRangeItem = RANGE_ACTIVATED_NONE;

    private DatePickerValidationCallback validationCallback;

    public RangeDatePicker(Context context) {
        this(context, null);
    }

    public RangeDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spDatePickerStyle);
    }

    public RangeDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The three-argument form supplies R.style.RangeDatePickerStyle as the default style
        // resource; the four-argument form uses the caller's.
        initializeLayout(attrs, defStyleAttr, R.style.RangeDatePickerStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RangeDatePicker(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initializeLayout(attrs, defStyleAttr, defStyleRes);
    }

    private void initializeLayout(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Context context = getContext();

        // Seeded with the default bounds first; the values parsed from attributes below overwrite
        // them.
        tempDate = Calendar.getInstance();
        minDate = Calendar.getInstance();
        maxDate = Calendar.getInstance();
        minDate.set(DEFAULT_START_YEAR, Calendar.JANUARY, 1);
        maxDate.set(DEFAULT_END_YEAR, Calendar.DECEMBER, 31);

        // Inflated without attaching and then added, so container is the direct child whose
        // enabled flag setEnabled and isEnabled use.
        container = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.date_picker_layout, this, false);
        addView(container);

        ViewGroup headerLayout = (ViewGroup) container.findViewById(R.id.date_picker_header);

        tvHeaderDateStart = (TextView) headerLayout.findViewById(R.id.tv_header_date_start);
        tvHeaderDateStart.setOnClickListener(onHeaderClickListener);

        tvHeaderDateEnd = (TextView) headerLayout.findViewById(R.id.tv_header_date_end);
        tvHeaderDateEnd.setOnClickListener(onHeaderClickListener);

        ImageView ivHeaderDateClose = (ImageView) headerLayout.findViewById(R.id.iv_header_date_close);
        ivHeaderDateClose.setOnClickListener(onHeaderClickListener);

        final TypedArray attributesArray = context.obtainStyledAttributes(
                attrs, R.styleable.RangeDatePicker, defStyleAttr, defStyleRes);

        if (attributesArray.hasValue(R.styleable.RangeDatePicker_spHeaderBackground)) {
            @SuppressWarnings("deprecation")
            Drawable headerBackground = attributesArray.getDrawable(
                    R.styleable.RangeDatePicker_spHeaderBackground);
            PickerUtils.setViewBackground(headerLayout, headerBackground);
        }

        final String minDateAttribute = attributesArray.getString(
                R.styleable.RangeDatePicker_spMinDate);
        final String maxDateAttribute = attributesArray.getString(
                R.styleable.RangeDatePicker_spMaxDate);

        // One calendar serves both attributes: the min value is read out as millis before the max
        // parse overwrites it. The fallback set() changes only year, month and day, so the time of
        // day stays whatever the calendar held.
        final Calendar calendar = Calendar.getInstance();

        if (!PickerUtils.parseDate(minDateAttribute, calendar)) {
            calendar.set(DEFAULT_START_YEAR, Calendar.JANUARY, 1);
        }

        final long minDate = calendar.getTimeInMillis();

        if (!PickerUtils.parseDate(maxDateAttribute, calendar)) {
            calendar.set(DEFAULT_END_YEAR, Calendar.DECEMBER, 31);
        }

        final long maxDate = calendar.getTimeInMillis();

        // Thrown before the fields are changed, so they still hold the default bounds.
        if (maxDate < minDate) {
            throw new IllegalArgumentException("maxDate must be >= minDate");
        }

        this.minDate.setTimeInMillis(minDate);
        this.maxDate.setTimeInMillis(maxDate);

        // Recycled only after the last attribute read; the array must not be touched after this.
        attributesArray.recycle();

        pickerContainer = (LinearLayout) container.findViewById(R.id.linear_container);
        // Landscape places the year list and grid side by side, portrait stacks them.
        pickerContainer.setOrientation(PickerUtils.isLandscapeMode(context) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        yearPickerView = (YearPickerView) pickerContainer.findViewById(R.id.date_picker_year_picker);
        yearPickerView.setRange(this.minDate, this.maxDate);
        yearPickerView.setOnYearSelectedListener(this);
    }

    /**
     * Must run once before the selection is used, since most methods dereference currentDate.
     * hideDay selects the month grid instead of the day grid; onlyFirstDate hides the end label
     * and the slash and makes the selection a single date.
     */
    public void init(boolean hideDay, boolean onlyFirstDate, long firstDate, long secondDate, OnDateChangedListener onDateChangedListener) {

        setCurrentLocale(PickerUtils.getLocale(getContext()), hideDay);

        // Clamped into the bounds by millis; with default bounds, a value before 1 January 1900
        // becomes the minDate millis.
        firstDate = PickerUtils.constrain(firstDate, minDate.getTimeInMillis(), maxDate.getTimeInMillis());

        long secDate;
        if (onlyFirstDate) {
            View slashLayout = container.findViewById(R.id.slash);
            if (slashLayout != null) {
                slashLayout.setVisibility(GONE);
            }
            // In single-date mode secondDate is ignored and the range starts and ends on the same
            // instant.
            secDate = firstDate;
        } else {
            secDate = PickerUtils.constrain(secondDate, minDate.getTimeInMillis(), maxDate.getTimeInMillis());
        }

        // If either value is -1 the selection is still built from the values but flagged empty, so
        // headers show placeholders and the month grid shows no month.
        if (firstDate == -1 || secDate == -1) {
            // if dates are null - create date range picker with empty selected dates
            currentDate = new SelectedDate(currentLocale, firstDate, secDate);
            currentDate.setEmpty(true);
        } else {
            currentDate = new SelectedDate(currentLocale, firstDate, secDate);
        }

        // Must run before onDateChanged, which pushes the state into whichever grid this creates.
        chooseViewsByType(onlyFirstDate, hideDay);

        if (dayPickerView != null) {
            // Dragging out a range in the day grid is enabled only in range mode.
            dayPickerView.setCanPickRange(!onlyFirstDate);
        }
        dateChangedListener = onDateChangedListener;
        // First refresh: no vibration, month scroll animated.
        onDateChanged(false, true);
    }

    public void clear() {
        // The stored dates are kept but flagged empty, so the refresh shows the placeholder titles
        // in range mode.
        currentDate.setEmpty(true);
        onDateChanged(false, true);
    }

    @Override
    public void onDaySelected(DayPickerView view, Calendar date) {
        boolean fullAnim = true;

        if (tvHeaderDateEnd.getVisibility() == VISIBLE) {
            if (tvHeaderDateStart.isActivated()) {
                if (currentDate.isEmpty() || SelectedDate.compareDates(date, currentDate.getEndDate()) > 0) {
                    // if we have empty date or picked first date is after second date - start a new selection
                    currentDate = new SelectedDate(date);
                } else {
                    currentDate = new SelectedDate(date, currentDate.getEndDate());
                    fullAnim = false;
                }
                // Hands activation to the end label so the next tap sets the end; the click also
                // scrolls to the new end date, since currentDate was already replaced.
                tvHeaderDateEnd.callOnClick();
            } else if (tvHeaderDateEnd.isActivated()) {
                if (currentDate.isEmpty() || SelectedDate.compareDates(date, currentDate.getStartDate()) < 0) {
                    // if we have empty date or second picked date is less then first date - start a new selection
                    currentDate = new SelectedDate(date);
                } else {
                    currentDate = new SelectedDate(currentDate.getStartDate(), date);
                    fullAnim = false;
                }
            }
        } else {
            // Single-date mode: every tap replaces the selection with a one-day range.
            currentDate = new SelectedDate(date);
        }

        onDateChanged(true, fullAnim);
    }

    @Override
    public void onDateRangeSelectionStarted(@NonNull SelectedDate date) {
        // The three drag callbacks copy the grid's selection and refresh without vibrating or
        // animating the month.
        currentDate = new SelectedDate(date);
        onDateChanged(false, false);
    }

    @Override
    public void onDateRangeSelectionEnded(@Nullable SelectedDate date) {
        // A null result from the grid leaves the current selection unchanged.
        if (date != null) {
            currentDate = new SelectedDate(date);
            onDateChanged(false, false);
        }
    }

    @Override
    public void onDateRangeSelectionUpdated(@NonNull SelectedDate date) {
        currentDate = new SelectedDate(date);
        onDateChanged(false, false);
    }

    @Override
    public void onYearChanged(int year) {
        // Applied to the active end; in single-date mode chooseViewsByType keeps the start
        // activated, so the first year is always edited.
        if (tvHeaderDateStart.isActivated()) {
            currentDate.setFirstYear(year);
        } else {
            currentDate.setSecondYear(year);
        }

        onDateChanged(true, true);
    }

    @Override
    public void onMonthChanged(int month) {
        if (tvHeaderDateStart.isActivated()) {
            currentDate.setFirstMonth(month);
        } else {
            currentDate.setSecondMonth(month);
        }
        // A picked month makes the selection non-empty, since in month mode a month is a complete
        // choice.
        currentDate.setEmpty(false);

        // In range mode picking the start month moves activation to the end label, as the day path
        // does.
        if (tvHeaderDateEnd.getVisibility() == VISIBLE && tvHeaderDateStart.isActivated()) {
            tvHeaderDateEnd.callOnClick();
        }
        onDateChanged(true, true);
    }

    private void checkHeadersActivated() {
        // Both labels are rebuilt as plain strings, dropping earlier spans, then the active one is
        // enlarged by 10%; when the start is not activated the end label gets the span even if
        // hidden.
        SpannableString firstSpannableTitle = new SpannableString(tvHeaderDateStart.getText().toString());
        SpannableString secondSpannableTitle = new SpannableString(tvHeaderDateEnd.getText().toString());
        if (tvHeaderDateStart.isActivated()) {
            firstSpannableTitle.setSpan(new RelativeSizeSpan(1.1f), 0, firstSpannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            secondSpannableTitle.setSpan(new RelativeSizeSpan(1.1f), 0, secondSpannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvHeaderDateStart.setText(firstSpannableTitle);
        tvHeaderDateEnd.setText(secondSpannableTitle);
    }

    private void goToDate(Calendar date, boolean animate) {
        // Null means there is no selection to scroll to yet.
        if (date == null) {
            return;
        }

        if (dayPickerView != null) {
            // The day grid is scrolled in both modes; animate only decides how the month grid and
            // year list move.
            dayPickerView.goToDate(date.getTimeInMillis());
        }
        if (monthPickerView != null && animate) {
            monthPickerView.setMonth(date.get(Calendar.MONTH));
        }
        // setYear animates the year list, goToYear jumps to the year without animation.
        if (animate) {
            yearPickerView.setYear(date.get(Calendar.YEAR));
        } else {
            yearPickerView.goToYear(date.get(Calendar.YEAR));
        }
    }

    /**
     * Shared by both date labels and the close icon. animate is passed as true only when the
     * tapped label was not already active, so re-tapping the active label jumps without animation.
     * The close icon only notifies the listener, and checkHeadersActivated runs after any tap.
     */
    private final OnClickListener onHeaderClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PickerUtils.vibrateForDatePicker(RangeDatePicker.this);
            if (v.getId() == R.id.tv_header_date_start) {
                currentlyActivatedRangeItem = RANGE_ACTIVATED_START;
                PickerUtils.getPulseAnimator(tvHeaderDateStart, 0.9f, 1.05f).start();
                goToDate(currentDate != null ? currentDate.getStartDate() : null, !tvHeaderDateStart.isActivated());
                tvHeaderDateStart.setActivated(true);
                tvHeaderDateEnd.setActivated(false);
            } else if (v.getId() == R.id.tv_header_date_end) {
                currentlyActivatedRangeItem = RANGE_ACTIVATED_END;
                PickerUtils.getPulseAnimator(tvHeaderDateEnd, 0.9f, 1.05f).start();
                goToDate(currentDate != null ? currentDate.getEndDate() : null, !tvHeaderDateEnd.isActivated());
                tvHeaderDateStart.setActivated(false);
                tvHeaderDateEnd.setActivated(true);
            } else if (v.getId() == R.id.iv_header_date_close && dateChangedListener != null) {
                dateChangedListener.onCancelled();
            }
            checkHeadersActivated();
        }
    };

    private void changedHeadersOnDateChanged() {
        if (currentDate == null) return;

        // The end label is visible only in range mode, where dates take two lines.
        boolean isTallView = tvHeaderDateEnd.getVisibility() == View.VISIBLE;

        // Empty range: placeholder titles, and performClick reruns the header listener to make the
        // start label active so the next pick begins a new range.
        if (isTallView && currentDate.isEmpty()) {
            tvHeaderDateStart.setText(R.string.sp_cd_title_from);
            tvHeaderDateStart.performClick();
            tvHeaderDateEnd.setText(R.string.sp_cd_title_to);
        } else if (!isTallView && monthPickerView != null && currentDate.isEmpty()) {
            tvHeaderDateStart.setText(null);
        } else {
            String firstYear = yearFormat.format(currentDate.getStartDate().getTime());
            String firstMonthDay = monthDayFormat.format(currentDate.getStartDate().getTime());
            // Month and day on one line and the year on the next in range mode, joined by a space
            // otherwise, with the first letter upper-cased.
            String firstDate = PickerUtils.upperCaseFirstLetter(firstMonthDay + (isTallView ? "\n" : " ") + firstYear);

            String secondYear = yearFormat.format(currentDate.getEndDate().getTime());
            String secondMonthDay = monthDayFormat.format(currentDate.getEndDate().getTime());
            String secondDate = PickerUtils.upperCaseFirstLetter(secondMonthDay + (isTallView ? "\n" : " ") + secondYear);

            tvHeaderDateStart.setText(firstDate);
            tvHeaderDateEnd.setText(secondDate);
            checkHeadersActivated();
        }
    }

    /**
     * Central refresh after any change: pushes currentDate into the day grid, with animateMonth
     * and whether the end is being edited, sets the year list and month grid from the active end,
     * then redraws the headers. vibrate is true for picks that come from the user.
     */
    private void onDateChanged(boolean vibrate, boolean animateMonth) {
        if (dayPickerView != null) {
            dayPickerView.setDate(currentDate, false, !currentDate.isEmpty(), animateMonth, tvHeaderDateEnd.isActivated());
        }

        Calendar activatedDate = tvHeaderDateStart.isActivated() ? currentDate.getFirstDate() : currentDate.getEndDate();
        yearPickerView.setYear(activatedDate.get(Calendar.YEAR));
        if (monthPickerView != null) {
            if (currentDate.isEmpty()) {
                // -1 clears the month highlight while nothing is selected.
                monthPickerView.setMonth(-1);
            } else {
                monthPickerView.setMonth(activatedDate.get(Calendar.MONTH));
            }
        }
        changedHeadersOnDateChanged();

        if (vibrate) {
            PickerUtils.vibrateForDatePicker(RangeDatePicker.this);
        }
    }

    /**
     * After this runs, exactly one of monthPickerView and dayPickerView is set, depending on
     * hideDay.
     */
    private void chooseViewsByType(boolean onlyFirstDate, boolean hideDay) {
        if (onlyFirstDate) {
            currentlyActivatedRangeItem = RANGE_ACTIVATED_NONE;
            tvHeaderDateStart.setActivated(true);
            tvHeaderDateEnd.setVisibility(View.GONE);
        } else {
            // Range mode keeps a previously active end, such as one restored from saved state, and
            // defaults to the start.
            if (currentlyActivatedRangeItem == RANGE_ACTIVATED_NONE) {
                currentlyActivatedRangeItem = RANGE_ACTIVATED_START;
            }
            tvHeaderDateStart.setActivated(currentlyActivatedRangeItem == RANGE_ACTIVATED_START);
            tvHeaderDateEnd.setActivated(currentlyActivatedRangeItem == RANGE_ACTIVATED_END);
        }

        if (hideDay) {
            monthPickerView = new MonthPickerView(getContext());
            monthPickerView.setOnMonthSelectedListener(this);
            pickerContainer.addView(monthPickerView);
        } else {
            dayPickerView = new DayPickerView(getContext());
            // Called after the grid exists because setFirstDayOfWeek skips a null grid; the value
            // is the default calendar's first day of week.
            setFirstDayOfWeek(tempDate.getFirstDayOfWeek());
            dayPickerView.setMinDate(minDate.getTimeInMillis());
            dayPickerView.setMaxDate(maxDate.getTimeInMillis());
            dayPickerView.setProxyDaySelectionEventListener(this);
            pickerContainer.addView(dayPickerView);
        }
    }

    public SelectedDate getSelectedDate() {
        return new SelectedDate(currentDate);
    }

    /**
     * Requires init. A new bound on the same calendar day as the current one returns early, since
     * only year and day of year are compared. If the start lies before the new bound it is moved
     * to exactly the new millis and the view refreshed before the bound fields change.
     */
    public void setMinDate(long minDate) {
        tempDate.setTimeInMillis(minDate);
        if (tempDate.get(Calendar.YEAR) == this.minDate.get(Calendar.YEAR)
                && tempDate.get(Calendar.DAY_OF_YEAR) == this.minDate.get(Calendar.DAY_OF_YEAR)) {
            return;
        }

        if (currentDate.getStartDate().before(tempDate)) {
            currentDate.getStartDate().setTimeInMillis(minDate);
            onDateChanged(false, true);
        }

        this.minDate.setTimeInMillis(minDate);
        if (dayPickerView != null) {
            dayPickerView.setMinDate(minDate);
        }
        yearPickerView.setRange(this.minDate, maxDate);
    }

    /**
     * Mirror of setMinDate for the upper bound: a later end is pulled back to the new millis.
     */
    public void setMaxDate(long maxDate) {
        tempDate.setTimeInMillis(maxDate);
        if (tempDate.get(Calendar.YEAR) == this.maxDate.get(Calendar.YEAR)
                && tempDate.get(Calendar.DAY_OF_YEAR) == this.maxDate.get(Calendar.DAY_OF_YEAR)) {
            return;
        }

        if (currentDate.getEndDate().after(tempDate)) {
            currentDate.getEndDate().setTimeInMillis(maxDate);
            onDateChanged(false, true);
        }

        this.maxDate.setTimeInMillis(maxDate);
        if (dayPickerView != null) {
            dayPickerView.setMaxDate(maxDate);
        }
        yearPickerView.setRange(minDate, this.maxDate);
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Values outside SUNDAY (1) to SATURDAY (7), such as 0, fall back to the selection
        // calendar's first day of week; needs currentDate set in that case.
        if (firstDayOfWeek < Calendar.SUNDAY || firstDayOfWeek > Calendar.SATURDAY) {
            firstDayOfWeek = currentDate.getFirstDate().getFirstDayOfWeek();
        }

        if (dayPickerView != null) {
            dayPickerView.setFirstDayOfWeek(firstDayOfWeek);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled flag lives on container because isEnabled is overridden to read it.
        if (isEnabled() == enabled) {
            return;
        }

        container.setEnabled(enabled);
        if (monthPickerView != null) {
            monthPickerView.setEnabled(enabled);
        }
        if (dayPickerView != null) {
            dayPickerView.setEnabled(enabled);
        }
        yearPickerView.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return container.isEnabled();
    }

    private void setCurrentLocale(Locale locale, boolean hideDay) {
        // Formats are rebuilt only when the locale differs from the one already stored.
        if (locale.equals(currentLocale)) {
            return;
        }

        currentLocale = locale;

        // "LLLL" is the stand-alone month name for month mode; "d MMMM" is day plus month name;
        // "y" is the year.
        monthDayFormat = new SimpleDateFormat(hideDay ? "LLLL" : "d MMMM", currentLocale);

        yearFormat = new SimpleDateFormat("y", currentLocale);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Saves the selection as start and end millis, the bounds, the year list scroll, the day
        // grid's most visible position (0 with the month grid) and the active header item.
        final Parcelable superState = super.onSaveInstanceState();

        final int monthListPosition = dayPickerView != null ? dayPickerView.getMostVisiblePosition() : 0;

        final int yearListPosition = yearPickerView.findFirstVisibleItemPosition();
        final int listPositionOffset = yearPickerView.getFirstPositionOffset();

        return new SavedState(superState, currentDate, minDate.getTimeInMillis(),
                maxDate.getTimeInMillis(), yearListPosition, monthListPosition,
                listPositionOffset, currentlyActivatedRangeItem);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above; the selection is
        // rebuilt with the current locale.
        final BaseSavedState ss = (BaseSavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        final SavedState savedState = (SavedState) ss;
        currentDate = new SelectedDate(currentLocale, savedState.selectedStart, savedState.selectedEnd);

        minDate.setTimeInMillis(savedState.minDate);
        maxDate.setTimeInMillis(savedState.maxDate);

        currentlyActivatedRangeItem = savedState.ssCurrentlyActivatedRangeItem;

        if (dayPickerView != null) {
            dayPickerView.setPosition(savedState.dayPickerListPosition);
        }
        // The day grid is positioned first, then everything is refreshed without vibration or
        // animation.
        onDateChanged(false, false);

        // Applied last so the saved year list scroll is the one that remains after onDateChanged
        // set the year.
        yearPickerView.setSelectionFromTop(
                savedState.yearListPosition, savedState.listPositionOffset);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Returns true after adding only this view's text; children are not asked to populate the
        // event.
        onPopulateAccessibilityEvent(event);
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // Only the start date is announced, in Date.toString form.
        event.getText().add(currentDate.getStartDate().getTime().toString());
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return RangeDatePicker.class.getName();
    }

    public void setValidationCallback(DatePickerValidationCallback validationCallback) {
        this.validationCallback = validationCallback;
    }

    protected void onValidationChanged(boolean valid) {
        // Silently does nothing while no callback is registered.
        if (validationCallback != null) {
            validationCallback.onDatePickerValidationChanged(valid);
        }
    }

    /**
     * Reports only the close icon; selected dates are read with getSelectedDate.
     */
    public interface OnDateChangedListener {

        void onCancelled();
    }

    private static class SavedState extends BaseSavedState {

        private final long selectedStart;
        private final long selectedEnd;
        private final long minDate;
        private final long maxDate;

        private final int yearListPosition;
        private final int dayPickerListPosition;
        private final int listPositionOffset;

        private final int ssCurrentlyActivatedRangeItem;

        private SavedState(Parcelable superState, SelectedDate selectedDate,
                           long minDate, long maxDate, int yearListPosition, int dayPickerListPosition,
                           int listPositionOffset, int ssCurrentlyActivatedRangeItem) {
            super(superState);
            this.selectedStart = selectedDate.getStartDate().getTimeInMillis();
            this.selectedEnd = selectedDate.getEndDate().getTimeInMillis();
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.yearListPosition = yearListPosition;
            this.dayPickerListPosition = dayPickerListPosition;
            this.listPositionOffset = listPositionOffset;
            this.ssCurrentlyActivatedRangeItem = ssCurrentlyActivatedRangeItem;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them; a change to one method needs
         * the same change in the other.
         */
        private SavedState(Parcel in) {
            super(in);
            selectedStart = in.readLong();
            selectedEnd = in.readLong();
            minDate = in.readLong();
            maxDate = in.readLong();
            yearListPosition = in.readInt();
            dayPickerListPosition = in.readInt();
            listPositionOffset = in.readInt();
            ssCurrentlyActivatedRangeItem = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(selectedStart);
            dest.writeLong(selectedEnd);
            dest.writeLong(minDate);
            dest.writeLong(maxDate);
            dest.writeInt(yearListPosition);
            dest.writeInt(dayPickerListPosition);
            dest.writeInt(listPositionOffset);
            dest.writeInt(ssCurrentlyActivatedRangeItem);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public interface DatePickerValidationCallback {
        void onDatePickerValidationChanged(boolean isDateValid);
    }
}
