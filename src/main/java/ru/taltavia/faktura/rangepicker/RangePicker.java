/*
 * A FrameLayout that inflates the range picker layout inside a theme taken from rangePickerStyle,
 * then waits for initializePicker to configure the embedded RangeDatePicker and the ButtonHandler.
 * Button presses go through mButtonLayoutCallback: OK hands the date picker's selected date to the
 * listener, Cancel notifies it, and Clear resets the picker. The date picker reports validity
 * through onDatePickerValidationChanged, and that value is forwarded to the button layout. The OK
 * and Cancel buttons use listener without a null check, so initializePicker must be called before
 * they can be pressed.
 */
package ru.taltavia.faktura.rangepicker;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.taltavia.faktura.rangepicker.datepicker.RangeDatePicker;
import ru.taltavia.faktura.rangepicker.helpers.ButtonHandler;
import ru.taltavia.faktura.rangepicker.helpers.RangeListenerAdapter;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

/**
 * View for picking date range.
 */
public class RangePicker extends FrameLayout implements RangeDatePicker.OnDateChangedListener, RangeDatePicker.DatePickerValidationCallback {

    private ViewGroup llMainContentHolder;
    private ButtonHandler buttonLayout;
    private RangeDatePicker datePicker;
    private RangeListenerAdapter listener;
    /**
     * Last validity reported by the date picker; it starts as true and changes only through
     * onDatePickerValidationChanged.
     */
    private boolean datePickerValid = true;
    private boolean datePickerSyncStateCalled;

    private final ButtonHandler.Callback mButtonLayoutCallback = new ButtonHandler.Callback() {
        @Override
        public void onOkay() {
            listener.onDateSet(RangePicker.this, datePicker.getSelectedDate());
        }

        @Override
        public void onCancel() {
            listener.onCancelled();
        }

        @Override
        public void onClear() {
            datePicker.clear();
        }
    };

    public RangePicker(Context context) {
        this(context, null);
    }

    public RangePicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.rangePickerStyle);
    }

    public RangePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        // The theme wrapper is built before super runs, so getContext() returns the themed context
        // and the inflated layout picks up the picker style.
        super(createThemeWrapper(context), attrs, defStyleAttr);
        initializeLayout(getContext());
    }

    @TargetApi(21)
    public RangePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(createThemeWrapper(context), attrs, defStyleAttr, defStyleRes);
        initializeLayout(getContext());
    }

    private static ContextThemeWrapper createThemeWrapper(Context context) {
        // Reads rangePickerStyle from the caller's theme and falls back to RangePickerStyleLight
        // when it is not set; recycle releases the TypedArray once the id has been read.
        final TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.rangePickerStyle});
        final int style = ta.getResourceId(0, R.style.RangePickerStyleLight);
        ta.recycle();
        return new ContextThemeWrapper(context, style);
    }

    private void initializeLayout(Context context) {
        // The layout is attached directly to this view, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.range_picker_view_layout, this, true);

        llMainContentHolder = (ViewGroup) findViewById(R.id.llMainContentHolder);
        buttonLayout = new ButtonHandler(this);

        datePicker = (RangeDatePicker) findViewById(R.id.datePicker);
    }

    public void initializePicker(@NonNull RangeListenerAdapter listener,
                                 boolean hideDay, boolean secondHalfNotIncluded, boolean showClearButton,
                                 long startMs, long endMs) {
        this.listener = listener;
        // Options must be applied before updateDisplay makes the date picker and content holder
        // visible.
        processOptions(hideDay, secondHalfNotIncluded, showClearButton, startMs, endMs);
        updateDisplay();
    }

    private void updateDisplay() {
        datePicker.setVisibility(View.VISIBLE);
        llMainContentHolder.setVisibility(View.VISIBLE);

        if (!datePickerSyncStateCalled) {
            datePickerSyncStateCalled = true;
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        // After the framework restores child state, the content is made visible again.
        updateDisplay();
    }

    private void processOptions(boolean hideDaySelection, boolean secondHalfNotIncluded, boolean showClearButton,
                                long startMs, long endMs) {
        final LayoutTransition transition = new LayoutTransition();
        // The CHANGING transition type is turned on only on API 16 and above; older versions keep
        // the default transition types.
        if (PickerUtils.isApi16OrHigher()) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
        setLayoutTransition(transition);

        // This view is registered both as the date-change listener and as the validation callback,
        // which routes validity into reassessValidity.
        datePicker.init(hideDaySelection, secondHalfNotIncluded, startMs, endMs, this);
        datePicker.setValidationCallback(this);

        // The clear button is shown only when showClearButton is true, and its presses clear the
        // date picker.
        buttonLayout.applyOptions(mButtonLayoutCallback, showClearButton);
    }


    // Reassess the valid state. OK is only allowed while the date picker is in a valid state.
    private void reassessValidity() {
        buttonLayout.updateValidity(datePickerValid);
    }

    @Override
    public void onCancelled() {
        // This path checks for a missing listener, unlike the button callback.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onDatePickerValidationChanged(boolean valid) {
        datePickerValid = valid;
        reassessValidity();
    }
}
