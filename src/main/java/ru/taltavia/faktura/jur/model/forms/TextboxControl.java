/*
 * A form input control that wraps an EditText inside a TextInputLayout. It picks the keyboard
 * type, length limit and sum formatting from XML attributes or from a Field, and it validates the
 * current text through Validator. For sum fields, focus gain removes trailing zeros, focus loss
 * adds them back, and each edit is reformatted with the cursor kept in place, using the space
 * count taken in beforeTextChanged. The shared updating flag stops the control's own text rewrites
 * from re-entering the watcher and focus handler. The focus and text listeners are registered only
 * by setReadOnly(false). onChangeEvent fires when the value changed between focus gain and loss,
 * or when setValue is called on an unfocused field.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.SumFormatHelper;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.utils.NumberUtils;

/**
 * Текстовое поле ввода формы
 */
public class TextboxControl extends ValidateControl implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Обычные числа
     */
    protected static final int INTEGER = InputType.TYPE_CLASS_NUMBER;
    /**
     * Дроби
     */
    protected static final int FLOAT = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    /**
     * Количество знаков после запятой, по умолчанию - 2
     */
    protected int roundDecimals = 2;
    /**
     * Является ли это поле с суммой?
     */
    protected boolean sum;
    /**
     * В этом поле должны быть только числа
     */
    protected boolean digitOnly;
    /**
     * Для расчета курсора
     */
    protected int countSpaces;
    /**
     * Поле ввода
     */
    protected EditText value;
    /**
     * Постфикс
     */
    protected SumTextView postfix;
    /**
     * Set while this control rewrites its own text, so that the watcher and focus handler ignore
     * the edits SumFormatHelper makes.
     */
    protected boolean updating;
    /**
     * Value captured on focus gain and compared on focus loss to decide whether to fire
     * onChangeEvent. It is reset to null afterwards.
     */
    protected String oldValue;
    private TextInputLayout inputLayout;
    /**
     * Created only for sum fields, in generateInput(Field). getValue uses it to print the parsed
     * number.
     */
    private DecimalFormat format;

    public TextboxControl(Context context) {
        this(context, null);
    }

    public TextboxControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ValidateControl,
                defStyleAttr, 0);
        // The attributes are applied only when inputLayout has been found. Otherwise the array is
        // just recycled.
        if (inputLayout != null) {
            String hint = typedArray.getString(R.styleable.ValidateControl_vcNameText);
            if (!TextUtils.isEmpty(hint)) {
                inputLayout.setHint(hint);
            }

            sum = typedArray.getBoolean(R.styleable.ValidateControl_vcIsSum, false);
            digitOnly = typedArray.getBoolean(R.styleable.ValidateControl_vcDigitOnly, false);
            // Runs after sum and digitOnly are read, because generateInput() chooses the keyboard
            // from them.
            generateInput();

            final int maxLength = typedArray.getInt(R.styleable.ValidateControl_vcMaxLength, 0);
            if (maxLength > 0) {
                setMaxLength(maxLength);
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void findViews() {
        inputLayout = (TextInputLayout) findViewById(R.id.value_input_layout);
        value = (EditText) findViewById(R.id.value);
        postfix = (SumTextView) findViewById(R.id.postfix);
    }

    @Override
    protected boolean isChildrenFocused() {
        return value.isFocused();
    }

    @Override
    protected boolean isChildrenFocusable() {
        return getVisibility() == View.VISIBLE &&
                value.isFocusable() &&
                value.isEnabled();
    }

    @Override
    protected int getLayout() {
        return R.layout.form_edit_text;
    }

    @Override
    public void setField(Field field) {
        // Sets sum, the keyboard type, the length filter and the number format from the field
        // before the hint and the base handling are applied. This overrides the sum flag taken
        // from XML.
        generateInput(field);
        inputLayout.setHint(field.getName());
        super.setField(field);
        // Only MULTILINE_TEXT allows more than one line.
        value.setSingleLine(field.getInputType() != Field.InputType.MULTILINE_TEXT);
    }

    @Override
    public void setName(@StringRes int name) {
        inputLayout.setHint(getContext().getResources().getText(name));
    }

    @Override
    public String getValue() {
        // For sum fields, grouping spaces are stripped: "1 234.5" becomes "1234.5". When a format
        // exists, the text is then parsed, with unparsable text taken as 0, and printed by that
        // format.
        String result = value.getText().toString();
        if (sum && !TextUtils.isEmpty(result)) {
            result = result.replace(" ", "");
            if (format != null) {
                result = format.format(NumberUtils.parseDouble(result, 0D));
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(value.getText());
    }

    @Override
    public void setDefValue(@Nullable String defValue) {
        // The default is stored even when empty. Empty text leaves the field unchanged.
        this.defValue = defValue;

        if (!TextUtils.isEmpty(defValue)) {
            if (isNumberField()) {
                Double d = NumberUtils.parseDouble(defValue, null);
                // Unparsable numeric text clears the field instead of showing raw text.
                if (d == null) {
                    value.setText(null);
                    return;
                }
                value.setText(NumberUtils.formatNumber(d));
                if (sum) {
                    // Sum fields are padded with trailing zeros up to roundDecimals.
                    SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, roundDecimals);
                }
            } else {
                value.setText(defValue);
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        boolean editable = !readOnly;
        // The divider is shown only while the field is editable.
        if (this.divider != null) {
            this.divider.setVisibility(editable ? View.VISIBLE : View.GONE);
        }
        this.value.setSingleLine(editable);
        this.value.setFocusableInTouchMode(editable);
        this.value.setEnabled(editable);
        // Listeners are registered only here. Formatting and change events work only after
        // setReadOnly(false) has been called.
        if (editable) {
            this.value.setOnFocusChangeListener(this);
            this.value.addTextChangedListener(this);
        }
    }

    @Override
    public boolean isReadOnly() {
        // Read-only state is derived from the enabled flag that setReadOnly sets.
        return !value.isEnabled();
    }

    /**
     * Генерация правильной клавиатуры
     *
     * @param field
     */
    protected void generateInput(Field field) {
        sum = field.getType() == Field.Type.SUM;

        // -1 means the current input type is kept. The priority is: sum or counter gives FLOAT,
        // then digit gives INTEGER, then email.
        int inputType = -1;
        if (sum || field.getType() == Field.Type.COUNTERBOX) {
            inputType = FLOAT;
        } else if (digitOnly || field.getInputType() == Field.InputType.DIGIT) {
            inputType = INTEGER;
        } else if (field.getInputType() == Field.InputType.EMAIL) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        if (inputType != -1) {
            value.setInputType(inputType);
        }

        // A non-positive maximum leaves the existing filters in place.
        if (field.getMaxLength() > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(field.getMaxLength());
            value.setFilters(filters);
        }

        if (sum) {
            // The format captures roundDecimals as it is now. A later setRoundDecimals does not
            // rebuild it.
            format = NumberUtils.createFormat(roundDecimals, '.', false);
        }
    }

    /**
     * Генерация правильной клавиатуры
     */
    protected void generateInput() {
        if (sum) {
            value.setInputType(FLOAT);
        } else if (digitOnly) {
            value.setInputType(INTEGER);
        }
    }

    /**
     * Supports text, numeric, currency
     */
    @Override
    public boolean validate() {
        // Maps the keyboard to a validator type: sum gives CURRENCYBOX, decimal gives COUNTERBOX,
        // anything else gives TEXT. The last argument tells Validator that the keyboard is
        // integer-only.
        Field.Type fieldType = sum ? Field.Type.CURRENCYBOX :
                value.getInputType() == FLOAT ? Field.Type.COUNTERBOX :
                        Field.Type.TEXT;

        String errorText;

        // When checkValidators returns false, the field passes with no error text.
        if (!checkValidators()) {
            errorText = null;
        } else {
            errorText = Validator.validate(getContext(), validators, getValue(), fieldType, value.getInputType() == INTEGER);
        }

        if (TextUtils.isEmpty(errorText)) {
            hideError(value.hasFocus());
            return true;
        }

        showError(errorText);

        return false;
    }

    protected boolean isNumberField() {
        // Compares exact input-type values, so a type that carries any extra flag counts as
        // non-numeric.
        return value.getInputType() == FLOAT || value.getInputType() == INTEGER;
    }

    public void setInputType(int inputType) {
        value.setInputType(inputType);
    }

    public void clear() {
        value.setText(null);
    }

    /**
     * Reformats at once: edit form while focused (using the counted spaces), display form
     * (ADD_NULLS) otherwise.
     */
    protected void setRoundDecimals(int roundDecimals) {
        // An unchanged precision skips reformatting entirely.
        if (roundDecimals != this.roundDecimals) {
            this.roundDecimals = roundDecimals;
            if (value.hasFocus()) {
                SumFormatHelper.edit(value, this.roundDecimals, countSpaces);
            } else {
                SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, this.roundDecimals);
            }
        }
    }

    public void trim() {
        // The cursor is clamped to the trimmed length. For example, "  12 " with the cursor at 5
        // becomes "12" with the cursor at 2.
        int selectionEnd = value.getSelectionEnd();
        String trimmedText = value.getText().toString().trim();
        value.setText(trimmedText);
        if (value.hasFocus()) {
            value.setSelection(Math.min(trimmedText.length(), selectionEnd));
        }
    }

    @SuppressWarnings("unused")
    public Double getDoubleValue() {
        String val = getValue();
        try {
            // Parses getValue, which already has spaces removed for sum fields. Any non-numeric
            // text yields null.
            return Double.valueOf(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    ///////////
    // WATCHERS
    ///////////

    /**
     * Считать количество пробелов в сумме до десятичной точки
     *
     * @param s     The text
     * @param start The offset in the text that is starting editing
     * @param count The number of deleted characters.
     * @param after The number of characters to be added
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Counts spaces before the first '.'. For example, "1 234 567.89" gives 2.
        // SumFormatHelper.edit uses the count to keep the cursor in place.
        countSpaces = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                countSpaces++;
            }
            if (s.charAt(i) == '.') {
                break;
            }
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * TextWatcher
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Returns at once for changes made by this control, because SumFormatHelper.edit changes
        // the text and would call back into this method.
        if (updating) {
            return;
        }
        updating = true;

        if (sum) {
            // Uses the space count taken in beforeTextChanged to keep the cursor where the user
            // typed.
            SumFormatHelper.edit(value, roundDecimals, countSpaces);
        }

        updating = false;
    }

    /**
     * Обработчик фокуса на поле ввода
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // IME options are applied on every focus gain, even while updating.
            setImeOptions(value);
            if (updating) {
                return;
            }
            setAccent();
            updating = true;

            // Captured before trailing zeros are removed. The blur branch compares it with
            // getValue after they are added back.
            oldValue = getValue();

            if (sum) {
                SumFormatHelper.change(value, SumFormatHelper.REMOVE_NULLS, roundDecimals);
            }

            updating = false;
        } else {
            if (updating) {
                return;
            }
            updating = true;

            if (sum) {
                SumFormatHelper.change(value, SumFormatHelper.ADD_NULLS, roundDecimals);
            }

            updating = false;

            // The change event fires only if focus gain recorded a value and that value now
            // differs. Otherwise the accent is removed.
            if (oldValue != null && !oldValue.equals(getValue())) {
                onChangeEvent();
            } else {
                hideAccent();
            }
            oldValue = null;
        }
    }

    public TextView getTextView() {
        return value;
    }

    /**
     * Replaces all existing input filters with a single length filter.
     */
    public void setMaxLength(int maxlength) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxlength);
        value.setFilters(filters);
    }

    public void setValue(String data) {
        // Empty data clears the field. Other data goes through setDefValue, which also stores the
        // default and formats numbers.
        if (TextUtils.isEmpty(data)) {
            value.setText(null);
        } else {
            setDefValue(data);
        }

        // An unfocused field reports the change at once. A focused field only moves the cursor to
        // the end and leaves the event to focus loss.
        if (!value.isFocused()) {
            onChangeEvent();
        } else {
            // move cursor at end
            value.setSelection(value.getText().length());
        }
    }

    public String getHint() {
        CharSequence hint = inputLayout.getHint();
        // Returns null when the layout has no hint.
        return hint == null ? null : hint.toString();
    }
}
