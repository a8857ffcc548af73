package ru.taltavia.faktura.rangepicker.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.taltavia.faktura.rangepicker.R;

/**
 * A label of the picker (month, year or day) whose spoken description says whether it is
 * selected (activated).
 */
public class TextViewWithDescription extends TextView {

    public TextViewWithDescription(Context context) {
        super(context);
    }

    public TextViewWithDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Without a description the text itself is read.
        setContentDescription(activated ? getContext().getString(R.string.sp_cd_selected, getText()) : null);
    }
}
