/*
 * Wraps a MaskedEditText inside a TextInputLayout and drives it from a Field: the field name
 * becomes the hint, its input type picks a phone or number keyboard, and its mask uses '_' as the
 * placeholder. Values are read back as the unmasked raw text. The value at focus gain is
 * remembered, and losing focus fires onChangeEvent only if the value changed.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.ui.view.MaskedEditText;

public class MaskControl extends ValidateControl implements View.OnFocusChangeListener {
    protected TextInputLayout inputLayout;
    protected MaskedEditText value;
    /**
     * Raw text captured when focus is gained; null while unfocused.
     */
    private String oldValue;

    public MaskControl(Context context) {
        super(context);
    }

    public MaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isChildrenFocused() {
        return value.isFocused();
    }

    @Override
    protected boolean isChildrenFocusable() {
        return value.isFocusable() && value.isEnabled();
    }

    @Override
    protected void findViews() {
        inputLayout = ((TextInputLayout) findViewById(R.id.value_input_layout));
        value = ((MaskedEditText) findViewById(R.id.value));
    }

    /**
     * Input type and hint are set before super.setField; the placeholder character is set before
     * the mask is applied.
     */
    @Override
    public void setField(Field field) {
        generateInput(field);
        inputLayout.setHint(field.getName());
        super.setField(field);
        value.setCharRepresentation('_');
        value.setMask(field.getMask());
    }

    /**
     * Other input types leave the keyboard type from the layout unchanged.
     */
    protected void generateInput(Field field) {
        if (field.getInputType() == Field.InputType.PHONE)
            value.setInputType(InputType.TYPE_CLASS_PHONE);
        else if (field.getInputType() == Field.InputType.DIGIT)
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Applies a mask without a Field, always with a numeric keyboard, and returns this for
     * chaining.
     */
    public MaskControl setMask(String mask, char charReplace) {
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        value.setCharRepresentation(charReplace);
        value.setMask(mask);
        return this;
    }

    @Override
    public void setDefValue(@Nullable String defValue) {
        this.defValue = defValue;
        // An empty default is stored but does not clear the current text.
        if (TextUtils.isEmpty(defValue)) return;
        setValue(defValue);
    }

    @Override
    protected void setReadOnly(boolean isReadOnly) {
        // Read-only disables editing and hides the divider; only editable controls get the focus
        // listener, so read-only controls never fire change events on focus loss.
        if (isReadOnly) {
            if (divider != null) divider.setVisibility(GONE);
            value.setEnabled(false);
        } else {
            value.setOnFocusChangeListener(this);
        }
    }

    @Override
    public String getValue() {
        return value.getRawText();
    }

    @Override
    protected boolean isReadOnly() {
        return !value.isEnabled();
    }

    @Override
    public boolean validate() {
        if (checkValidators()) {
            String s = getValue();
            // Checks against the MOBILEBOX type whatever the field's own type is.
            String errorText = Validator.validate(getContext(), validators, s, Field.Type.MOBILEBOX, false);
            if (!TextUtils.isEmpty(errorText)) {
                showError(errorText);
                return false;
            }
        }
        // hideError receives whether the input still has focus.
        hideError(value.hasFocus());
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        value.onFocusChange(hasFocus);
        if (hasFocus) {
            setImeOptions(value);
            setAccent();

            oldValue = getValue();
            if (TextUtils.isEmpty(oldValue)) {
                AnimUtils.appearWithAnimationAlpha(value);
            }
        } else {
            // The null check skips focus loss without a recorded focus gain.
            if (oldValue != null && !oldValue.equals(getValue())) {
                onChangeEvent();
            } else {
                hideAccent();
            }
            oldValue = null;
        }
    }

    /**
     * Keeps only digits and '+', drops a leading "+7", and drops a leading 8 only when more than
     * 10 characters remain. "8 (912) 345-67-89" becomes "89123456789" and then "9123456789"; "+7
     * 912 345 67 89" gives the same; "812345" stays as it is.
     */
    public void setValue(String val) {
        value.clear();
        if (TextUtils.isEmpty(val)) return;
        val = val.replaceAll("[^\\d+]", "");
        if (val.startsWith("+7")) {
            val = val.substring(2, val.length());
        } else if (val.startsWith("8")) {
            if (val.length() > 10) {
                val = val.substring(1, val.length());
            }
        }

        value.setText(val);
        // While focused, the change event is left to onFocusChange on focus loss.
        if (value.isFocused()) return;
        onChangeEvent();
    }

    @Override
    protected int getLayout() {
        return R.layout.form_masked_text;
    }

}
