/*
 * Hides itself (GONE) whenever its text is null or empty, and shows itself again when text is set.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

public class HideEmptyTextView extends AppCompatTextView {

    public HideEmptyTextView(Context context) {
        super(context);
    }

    public HideEmptyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideEmptyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's other setText overloads and its constructor pass through this method, so text
        // set from XML or code both update visibility; an empty text from the layout starts the
        // view hidden.
        super.setText(text, type);
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
