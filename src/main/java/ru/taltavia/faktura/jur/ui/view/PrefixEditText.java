/*
 * An input field that keeps a fixed prefix at the start of its text. A watcher on its own edits
 * puts the prefix back whenever the text stops starting with it, and strips a doubled prefix after
 * a paste. Focus changes add the prefix to an empty field or clear a field that holds only the
 * prefix. Selection changes keep the cursor out of the prefix. With the hidden flag the prefix is
 * not shown at all, but getPrefixText still adds it in front of the text.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import ru.taltavia.faktura.jur.R;

public class PrefixEditText extends TextInputEditText implements TextWatcher {

    private String prefix;
    private int prefixLength;
    private boolean isHidden;
    /**
     * Set in beforeTextChanged and read in the afterTextChanged call that follows for the same
     * edit.
     */
    private boolean isPasteAction;

    public PrefixEditText(Context context) {
        this(context, null, 0);
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PrefixEditText, 0, 0);
        setPrefix(typedArray.getString(R.styleable.PrefixEditText_prefixText));
        isHidden = typedArray.getBoolean(R.styleable.PrefixEditText_prefixHidden, false);
        typedArray.recycle();

        // The view listens to its own edits, so each setText inside afterTextChanged runs the
        // watcher again.
        addTextChangedListener(this);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        // A null prefix gives length 0, and afterTextChanged then returns at once, so no prefix is
        // enforced.
        this.prefixLength = prefix == null ? 0 : prefix.length();
    }

    public String getPrefixText() {
        String result = super.getText().toString();
        // With the hidden flag, prefix "+7" and text "9001" give "+79001"; when the prefix is
        // shown it is already in the text and is not added twice.
        return isHidden && prefixLength != 0 ? prefix + result : result;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // An edit that inserts text and changes the length by more than one counts as a paste.
        // Inserting 5 characters over 0 gives true; typing 1 character gives 1 and false.
        isPasteAction = after > 0 && Math.abs(after - count) > 1;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // An empty field without focus stays empty, so clearing it on blur is not undone here.
        if (prefixLength == 0 || (editable.length() == 0 && !isFocused())) {
            return;
        }

        String text = editable.toString();

        if (isHidden) {
            // In hidden mode only a pasted value that starts with the prefix is changed: the
            // prefix is cut off and the cursor goes to the end.
            if (isPasteAction && text.startsWith(prefix)) {
                setText(text.substring(prefixLength));
                setSelection(text.length() - prefixLength);
            }

            return;
        }

        if (!text.startsWith(prefix)) {
            // While focused, text without the prefix is replaced by the prefix alone and the typed
            // characters are dropped. Without focus, non-empty text gets the prefix added in
            // front.
            if (isFocused()) {
                text = prefix;
            } else if (!text.isEmpty()) {
                text = prefix + text;
            }

            setText(text);
            setSelection(text.length());
        } else if (isPasteAction && text.startsWith(prefix, prefixLength)) {
            setText(text.substring(prefixLength));
            setSelection(text.length() - prefixLength);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Gaining focus on an empty field shows the prefix, unless it is hidden; leaving with only
        // the prefix empties the field again.
        if (focused && length() == 0 && !isHidden) {
            setText(prefix);
        }

        if (!focused && getText().toString().equals(prefix)) {
            setText(null);
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (isHidden) return;

        // Capped by the text length, so with prefix length 2 and text length 1 the lower bound is
        // 1.
        int minSelection = Math.min(length(), prefixLength);

        // Any selection edge inside the prefix moves to just after it, and the end keeps its place
        // when it is past the prefix.
        if (selStart < minSelection || selEnd < minSelection) {
            setSelection(minSelection, Math.max(minSelection, selEnd));
        }
    }
}
