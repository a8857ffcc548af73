/*
 * A grid of month labels lets the user pick one month, marks it with the activated state and
 * reports its child index to a listener. Both setMonth and clicks go through setCheckedMonth,
 * which keeps at most one child activated; only clicks notify the listener, and only when the
 * selection actually changed.
 */
package ru.taltavia.faktura.rangepicker.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;

import ru.taltavia.faktura.rangepicker.R;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

/**
 * Выбор месяца. Вызывает листенер с индексом
 * выбранного месяца.
 */
public class MonthPickerView extends GridLayout implements View.OnClickListener {

    private TextViewWithDescription selectedView;
    private OnMonthSelectedListener listener;

    public MonthPickerView(Context context) {
        this(context, null);
    }

    public MonthPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MonthPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Landscape gets three columns and portrait two, so the same labels form fewer, wider rows
        // on a wide screen.
        setColumnCount(PickerUtils.isLandscapeMode(context) ? 3 : 2);
        String[] monthsText = context.getResources().getStringArray(R.array.months_picker);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.sp_month_label_text_view,
                monthsText);

        for (int i = 0; i < adapter.getCount(); i++) {
            // Children are added in array order, so a child's index equals its month index in the
            // string array.
            View item = adapter.getView(i, null, this);
            item.setOnClickListener(this);
            addView(item);
        }
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * @param monthIndex индекс месяца
     */
    public void setMonth(int monthIndex) {
        // getChildAt returns null for an out-of-range index, which clears the selection; the
        // listener is not called here.
        setCheckedMonth(getChildAt(monthIndex));
    }

    @Override
    public void onClick(View v) {
        boolean isChanged = setCheckedMonth(v);
        if (isChanged) {
            listener.onMonthChanged(indexOfChild(v));
        }
    }

    private boolean setCheckedMonth(View item) {
        // The item layout's root must be a TextViewWithDescription, or this cast throws.
        TextViewWithDescription view = (TextViewWithDescription) item;
        // Проверяем, если изменено
        if (view == selectedView) {
            return false;
        }
        if (selectedView != null) {
            selectedView.setActivated(false);
        }
        if (view != null) {
            view.setActivated(true);
        }
        selectedView = view;
        return true;
    }

    public interface OnMonthSelectedListener {

        /**
         * Вызывается при смене месяца
         *
         * @param monthIndex индекс месяца
         */
        void onMonthChanged(int monthIndex);
    }
}
