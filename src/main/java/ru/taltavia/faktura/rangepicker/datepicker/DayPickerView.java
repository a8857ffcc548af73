package ru.taltavia.faktura.rangepicker.datepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import ru.taltavia.faktura.rangepicker.R;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

/**
 * Grid of the days of one month, with arrows to the previous and next month. Positions number the
 * months from the month of the minimum date. A tap on a day reports onDaySelected. In range mode a
 * long press on a day starts a range that follows the finger until it is lifted.
 */
public class DayPickerView extends LinearLayout {

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    private final TextView title;
    private final TextView prevButton;
    private final TextView nextButton;
    private final TextView[] weekDayLabels = new TextView[DAYS_IN_WEEK];
    private final LinearLayout weeks;
    private final TextViewWithDescription[] cells = new TextViewWithDescription[WEEKS * DAYS_IN_WEEK];

    private final Calendar minDate = Calendar.getInstance();
    private final Calendar maxDate = Calendar.getInstance();
    /**
     * Midnight of the first day of the shown month.
     */
    private final Calendar month = Calendar.getInstance();
    private int position;
    private int firstDayOfWeek = month.getFirstDayOfWeek();

    private boolean canPickRange;
    private SelectedDate selection;
    private boolean showSelection;
    private ProxyDaySelectionEventListener listener;

    /**
     * Ends of the range being dragged; null when no drag is going on.
     */
    private Calendar dragStart;
    private Calendar dragEnd;

    public DayPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int cellSize = getResources().getDimensionPixelSize(R.dimen.sp_day_cell_size);
        ColorStateList labelColors = ContextCompat.getColorStateList(context, R.color.sp_label_text);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = createArrow(context, "\u2039", R.string.sp_prev_month, labelColors);
        nextButton = createArrow(context, "\u203A", R.string.sp_next_month, labelColors);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(labelColors);
        header.addView(prevButton, new LayoutParams(cellSize, cellSize));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(nextButton, new LayoutParams(cellSize, cellSize));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekDays = new LinearLayout(context);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(ContextCompat.getColor(context, R.color.sp_text_secondary));
            addCell(weekDays, label, cellSize);
            weekDayLabels[i] = label;
        }
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weeks = new LinearLayout(context);
        weeks.setOrientation(VERTICAL);
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(context);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                TextViewWithDescription cell = new TextViewWithDescription(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cell.setTextColor(labelColors);
                cell.setBackgroundResource(R.drawable.sp_label_bg);
                cell.setOnClickListener(onDayClick);
                cell.setOnLongClickListener(onDayLongClick);
                addCell(row, cell, cellSize);
                cells[w * DAYS_IN_WEEK + d] = cell;
            }
            weeks.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        addView(weeks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        render();
    }

    private TextView createArrow(Context context, String text, int description, ColorStateList colors) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setContentDescription(context.getString(description));
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        arrow.setTextColor(colors);
        arrow.setOnClickListener(onArrowClick);
        return arrow;
    }

    /**
     * Cells share the row width equally, but are never narrower than cellSize.
     */
    private static void addCell(LinearLayout row, TextView cell, int cellSize) {
        cell.setMinWidth(cellSize);
        row.addView(cell, new LayoutParams(0, cellSize, 1f));
    }

    public void setProxyDaySelectionEventListener(ProxyDaySelectionEventListener listener) {
        this.listener = listener;
    }

    /**
     * In range mode the days between start and end are marked and a long press drags a range.
     */
    public void setCanPickRange(boolean canPickRange) {
        this.canPickRange = canPickRange;
        render();
    }

    /**
     * @param date          the selection to show
     * @param animate       fade the days in if the month changes
     * @param setSelected   mark the selection; false for an empty one
     * @param goToPosition  show the month of the start (or end) date
     * @param goToEnd       go to the end date's month instead of the start date's
     */
    public void setDate(SelectedDate date, boolean animate, boolean setSelected, boolean goToPosition, boolean goToEnd) {
        selection = date;
        showSelection = setSelected;
        if (goToPosition) {
            showMonth(positionOf(goToEnd ? date.getEndDate() : date.getStartDate()), animate);
        } else {
            render();
        }
    }

    /**
     * Shows the month of the given time.
     */
    public void goToDate(long timeInMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeInMillis);
        showMonth(positionOf(date), true);
    }

    /**
     * Position of the shown month, for setPosition.
     */
    public int getMostVisiblePosition() {
        return position;
    }

    public void setPosition(int position) {
        showMonth(position, false);
    }

    /**
     * @param firstDayOfWeek Calendar.SUNDAY .. Calendar.SATURDAY; the first column of the grid
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        render();
    }

    /**
     * Days before it can't be picked; the shown month stays unless it falls out of range.
     */
    public void setMinDate(long timeInMillis) {
        minDate.setTimeInMillis(timeInMillis);
        showMonth(positionOf(month), false);
    }

    /**
     * Days after it can't be picked; the shown month stays unless it falls out of range.
     */
    public void setMaxDate(long timeInMillis) {
        maxDate.setTimeInMillis(timeInMillis);
        showMonth(positionOf(month), false);
    }

    private int positionOf(Calendar date) {
        return (date.get(Calendar.YEAR) - minDate.get(Calendar.YEAR)) * 12
                + date.get(Calendar.MONTH) - minDate.get(Calendar.MONTH);
    }

    private void showMonth(int newPosition, boolean animate) {
        newPosition = Math.max(0, Math.min(newPosition, positionOf(maxDate)));
        if (animate && newPosition != position) {
            weeks.setAlpha(0f);
            weeks.animate().alpha(1f).setDuration(200);
        }
        position = newPosition;
        month.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), 1);
        month.add(Calendar.MONTH, position);
        render();
    }

    private void render() {
        Context context = getContext();
        title.setText(PickerUtils.formatMonthAndYear(context, month));
        prevButton.setEnabled(position > 0);
        nextButton.setEnabled(position < positionOf(maxDate));

        String[] weekDayNames = new DateFormatSymbols(PickerUtils.getLocale(context)).getShortWeekdays();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            weekDayLabels[i].setText(weekDayNames[(firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1]);
        }

        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean marked = showSelection && selection != null;
        Calendar day = (Calendar) month.clone();
        for (int i = 0; i < cells.length; i++) {
            TextViewWithDescription cell = cells[i];
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > days) {
                cell.setTag(null);
                cell.setText(null);
                cell.setEnabled(false);
                cell.setSelected(false);
                cell.setActivated(false);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cell.setTag(dayOfMonth);
            cell.setText(String.valueOf(dayOfMonth));
            cell.setEnabled(SelectedDate.compareDates(day, minDate) >= 0 && SelectedDate.compareDates(day, maxDate) <= 0);
            int fromStart = marked ? SelectedDate.compareDates(day, selection.getStartDate()) : -1;
            int fromEnd = marked ? SelectedDate.compareDates(day, selection.getEndDate()) : 1;
            cell.setSelected(marked && canPickRange && fromStart > 0 && fromEnd < 0);
            cell.setActivated(marked && (fromStart == 0 || fromEnd == 0));
        }
    }

    private Calendar dayOf(View cell) {
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, (Integer) cell.getTag());
        return day;
    }

    /**
     * The enabled day under the point (in this view's coordinates), or null.
     */
    private Calendar dayAt(float x, float y) {
        for (TextViewWithDescription cell : cells) {
            if (!cell.isEnabled()) {
                continue;
            }
            float left = 0;
            float top = 0;
            for (View v = cell; v != this; v = (View) v.getParent()) {
                left += v.getLeft();
                top += v.getTop();
            }
            if (x >= left && x < left + cell.getWidth() && y >= top && y < top + cell.getHeight()) {
                return dayOf(cell);
            }
        }
        return null;
    }

    private SelectedDate dragRange() {
        return SelectedDate.compareDates(dragStart, dragEnd) <= 0
                ? new SelectedDate(dragStart, dragEnd) : new SelectedDate(dragEnd, dragStart);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragStart == null) {
            return super.dispatchTouchEvent(event);
        }
        // While a range is dragged this view takes the gesture; the pressed cell gets a cancel.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            Calendar day = dayAt(event.getX(), event.getY());
            if (day != null && SelectedDate.compareDates(day, dragEnd) != 0) {
                dragEnd = day;
                listener.onDateRangeSelectionUpdated(dragRange());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            SelectedDate range = dragRange();
            dragStart = null;
            dragEnd = null;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            listener.onDateRangeSelectionEnded(range);
        }
        return true;
    }

    private final OnClickListener onDayClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnabled()) {
                listener.onDaySelected(DayPickerView.this, dayOf(v));
            }
        }
    };

    private final OnLongClickListener onDayLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!canPickRange || !isEnabled()) {
                return false;
            }
            dragStart = dayOf(v);
            dragEnd = dragStart;
            getParent().requestDisallowInterceptTouchEvent(true);
            listener.onDateRangeSelectionStarted(new SelectedDate(dragStart));
            return true;
        }
    };

    private final OnClickListener onArrowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showMonth(v == prevButton ? position - 1 : position + 1, true);
        }
    };

    public interface ProxyDaySelectionEventListener {

        /**
         * A day was tapped.
         */
        void onDaySelected(DayPickerView view, Calendar date);

        /**
         * A long press started a range on one day.
         */
        void onDateRangeSelectionStarted(SelectedDate date);

        /**
         * The dragged range ended; the date is the final range.
         */
        void onDateRangeSelectionEnded(SelectedDate date);

        /**
         * The dragged range changed.
         */
        void onDateRangeSelectionUpdated(SelectedDate date);
    }
}
