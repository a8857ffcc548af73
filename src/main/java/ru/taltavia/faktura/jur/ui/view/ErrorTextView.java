/*
 * Text line that shows either an error message in the error color or a hint in the secondary
 * color; a non-null view tag marks the error state. A hint stored with setErrorHint overrides the
 * message passed to showError. hideError falls back to the hint, or hides the line when there is
 * no hint.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.taltavia.faktura.jur.utils.UiUtils;

public class ErrorTextView extends AppCompatTextView {

    public static final String ERROR_TAG = "ertg";

    private String errorHint;

    public ErrorTextView(Context context) {
        super(context);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean hasError() {
        return getTag() != null;
    }

    /**
     * Stores the hint and redraws the current state, so the new hint appears whether or not an
     * error is showing.
     */
    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
        if (hasError()) {
            showError(errorHint);
        } else {
            hideError();
        }
    }

    public void showError(String errorHint) {
        setTag(ERROR_TAG);
        // When a hint is stored, the argument is ignored and the hint is shown in the error color.
        setText(this.errorHint != null ? this.errorHint : errorHint);
        setVisibility(VISIBLE);
        setTextColor(UiUtils.ERROR_COLOR);
    }

    public void hideError() {
        setTag(null);
        setText(this.errorHint);
        if (getText().length() > 0) {
            setVisibility(VISIBLE);
            setTextColor(UiUtils.SECONDARY_TEXT);
        } else {
            if (getVisibility() == VISIBLE) {
                // INVISIBLE keeps the line's space so the layout doesn't jump; a view that is
                // already GONE stays GONE.
                setVisibility(INVISIBLE);
            }
        }
    }
}
