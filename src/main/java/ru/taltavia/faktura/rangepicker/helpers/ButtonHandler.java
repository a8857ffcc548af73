/*
 * Wires the three action buttons of a range picker layout to one callback: the constructor finds
 * them among the picker's views, applyOptions attaches the listener and shows or hides Clear, and
 * updateValidity enables or disables OK. Clicks reach the callback only after applyOptions,
 * because that is where the listeners are set.
 */
package ru.taltavia.faktura.rangepicker.helpers;

import android.view.View;
import android.widget.Button;

import ru.taltavia.faktura.rangepicker.R;
import ru.taltavia.faktura.rangepicker.RangePicker;

/**
 * The OK, Cancel and Clear buttons of the RangePicker layout.
 */
public class ButtonHandler implements View.OnClickListener {

    private final Button okButton;
    private final Button cancelButton;
    private final Button clearButton;
    private Callback callback;

    public ButtonHandler(RangePicker picker) {
        // The casts assume these ids exist in the picker layout as Button views; findViewById
        // returns null for an id it does not find.
        okButton = (Button) picker.findViewById(R.id.sp_button_ok);
        cancelButton = (Button) picker.findViewById(R.id.sp_button_cancel);
        clearButton = (Button) picker.findViewById(R.id.sp_button_clear);
    }

    public void applyOptions(Callback callback, boolean showClear) {
        this.callback = callback;
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // GONE rather than INVISIBLE, so a hidden Clear button takes up no room.
        clearButton.setVisibility(showClear ? View.VISIBLE : View.GONE);
    }

    /**
     * OK is enabled only while the selection is valid.
     */
    public void updateValidity(boolean valid) {
        okButton.setEnabled(valid);
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the three stored buttons; a view that is none of them is
        // ignored.
        if (v == okButton) {
            callback.onOkay();
        } else if (v == cancelButton) {
            callback.onCancel();
        } else if (v == clearButton) {
            callback.onClear();
        }
    }

    public interface Callback {

        void onOkay();

        void onCancel();

        void onClear();
    }
}
