package ru.taltavia.faktura.rangepicker.datepicker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import ru.taltavia.faktura.rangepicker.R;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

/**
 * List of the years of the allowed range. A strip across the picker in portrait, a column beside
 * the day grid in landscape. A tap on a year reports it to the listener.
 */
public class YearPickerView extends RecyclerView {

    private final boolean vertical;
    private final LinearLayoutManager layoutManager;
    /**
     * Height of the strip (portrait) or width of the column (landscape).
     */
    private final int thickness;
    /**
     * Item extent along the list.
     */
    private final int itemSize;

    private int minYear;
    private int maxYear = -1;
    private int selectedYear;
    /**
     * Year to centre once the list has a size; 0 if none.
     */
    private int pendingYear;
    private OnYearSelectedListener listener;

    public YearPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = PickerUtils.isLandscapeMode(context);
        thickness = getResources().getDimensionPixelSize(vertical ? R.dimen.sp_year_column_width : R.dimen.sp_year_strip_height);
        itemSize = getResources().getDimensionPixelSize(vertical ? R.dimen.sp_year_item_height : R.dimen.sp_year_item_width);
        layoutManager = new LinearLayoutManager(context, vertical ? VERTICAL : HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(new YearAdapter());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The thickness is fixed whatever the layout asks, since the container's orientation is
        // only chosen in code.
        if (vertical) {
            widthSpec = MeasureSpec.makeMeasureSpec(thickness, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(thickness, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingYear != 0) {
            // Posted: a scroll requested while the list is being laid out would wait for the next
            // layout.
            post(centrePendingYear);
        }
    }

    private final Runnable centrePendingYear = new Runnable() {
        @Override
        public void run() {
            if (pendingYear != 0) {
                goToYear(pendingYear);
            }
        }
    };

    public void setRange(Calendar min, Calendar max) {
        minYear = min.get(Calendar.YEAR);
        maxYear = max.get(Calendar.YEAR);
        getAdapter().notifyDataSetChanged();
    }

    public void setOnYearSelectedListener(OnYearSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the year as selected and scrolls it to the middle. The listener is not called.
     */
    public void setYear(int year) {
        selectedYear = year;
        getAdapter().notifyDataSetChanged();
        goToYear(year);
    }

    /**
     * Scrolls the year to the middle without changing the selection.
     */
    public void goToYear(int year) {
        int position = year - minYear;
        if (position < 0 || year > maxYear) {
            return;
        }
        int extent = vertical ? getHeight() : getWidth();
        // Before the first layout the size is unknown, so centring waits for onSizeChanged.
        pendingYear = extent == 0 ? year : 0;
        layoutManager.scrollToPositionWithOffset(position, Math.max(0, (extent - itemSize) / 2));
    }

    public int findFirstVisibleItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Offset of the first visible item from the start of the list, for setSelectionFromTop.
     */
    public int getFirstPositionOffset() {
        View first = layoutManager.findViewByPosition(findFirstVisibleItemPosition());
        if (first == null) {
            return 0;
        }
        return vertical ? layoutManager.getDecoratedTop(first) - getPaddingTop()
                : layoutManager.getDecoratedLeft(first) - getPaddingLeft();
    }

    public void setSelectionFromTop(int position, int offset) {
        if (position == NO_POSITION) {
            return;
        }
        pendingYear = 0;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    private final OnClickListener onItemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getChildAdapterPosition(v);
            if (!isEnabled() || position == NO_POSITION || minYear + position == selectedYear) {
                return;
            }
            selectedYear = minYear + position;
            getAdapter().notifyDataSetChanged();
            listener.onYearChanged(selectedYear);
        }
    };

    private class YearAdapter extends Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextViewWithDescription label = new TextViewWithDescription(parent.getContext());
            label.setLayoutParams(new LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : itemSize,
                    vertical ? itemSize : ViewGroup.LayoutParams.MATCH_PARENT));
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setTextColor(ContextCompat.getColorStateList(parent.getContext(), R.color.sp_label_text));
            label.setBackgroundResource(R.drawable.sp_label_bg);
            label.setOnClickListener(onItemClick);
            return new ViewHolder(label) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TextViewWithDescription label = (TextViewWithDescription) holder.itemView;
            int year = minYear + position;
            label.setText(String.valueOf(year));
            label.setActivated(year == selectedYear);
        }

        @Override
        public int getItemCount() {
            return maxYear - minYear + 1;
        }
    }

    public interface OnYearSelectedListener {

        /**
         * Called when the user taps a year other than the selected one.
         */
        void onYearChanged(int year);
    }
}
