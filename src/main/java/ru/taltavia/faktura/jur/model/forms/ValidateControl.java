/*
 * Base class for form field widgets. Each one inflates a subclass layout, holds a list of
 * Validator rules and reports edits to the hosting fragment. A control is set up either from XML
 * attributes in the three-argument constructor or from a Field via setField. Subclasses supply the
 * layout, their own views, the value and the read-only handling, and the error, accent, tooltip
 * and createFieldToServer helpers build on these. The current value survives recreation through
 * SavedState: it is saved, restored into defValue, and pushed back through setDefValue when the
 * view is attached, with host notifications suppressed while that happens.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.jur.ui.view.ErrorTextView;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.utils.NumberUtils;
import ru.taltavia.faktura.jur.utils.TimeUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;

public abstract class ValidateControl extends RelativeLayout
        implements Validate {
    /**
     * Views looked up by id in the inflated layout. name, divider and the hint views are
     * null-checked before use, but showError, hideError and setErrorHint call error directly, so
     * those calls need a layout that contains R.id.error.
     */
    protected TextView name;
    protected ErrorTextView error;
    @Nullable
    protected View divider;
    @Nullable
    protected ImageButton hintBtn;
    @Nullable
    protected TextView hint;
    /**
     * Stays null until addValidator or setField supplies rules. setField replaces whatever was
     * added before, including the required rule created from XML attributes.
     */
    protected List<Validator> validators;
    protected Callable callable;
    /**
     * Passed to the host's onChangeEvent as reqFieldsOnly. It is set from the vcChangeEvent
     * attribute or from the Field.
     */
    private boolean onChangeEvent;
    /**
     * Value that setDefValue applies on every attach. onRestoreInstanceState overwrites it with
     * the saved value.
     */
    protected String defValue;
    /**
     * Raised only around setDefValue in onAttachedToWindow, so filling in the value does not
     * notify the host.
     */
    private boolean ignoreChangeEvent;
    protected DataDroidFragment fragment;

    public ValidateControl(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ValidateControl(Context context) {
        super(context);
        initializeViews(context);
    }

    protected abstract int getLayout();

    /**
     * Inflates getLayout() into this layout itself, finds the shared views, then lets the subclass
     * find its own. Both getLayout and findViews run from the superclass constructor, before the
     * subclass's field initializers and constructor body, so they must not depend on subclass
     * state.
     */
    private void initializeViews(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayout(), this);
        name = (TextView) findViewById(R.id.name);
        error = (ErrorTextView) findViewById(R.id.error);
        divider = findViewById(R.id.divider);
        hintBtn = (ImageButton) findViewById(R.id.hint_btn);
        hint = (TextView) findViewById(R.id.hint);
        findViews();
        setSaveEnabled(true);
    }

    protected abstract void findViews();

    public ValidateControl(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
        // Styled attributes are read only in this constructor.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValidateControl, defStyle, 0);
        if (name != null) {
            String textName = a.getString(R.styleable.ValidateControl_vcNameText);
            if (!TextUtils.isEmpty(textName)) {
                name.setText(textName);
            }
        }
        // A required attribute adds the shared REQUIRED_VALIDATOR. When a custom required text is
        // given, a new REQUIRED validator carries that text instead.
        final boolean isRequired = a.getBoolean(R.styleable.ValidateControl_vcIsRequired, false);
        if (isRequired) {
            String text = a.getString(R.styleable.ValidateControl_vcRequiredText);
            addValidator(TextUtils.isEmpty(text) ? Validator.REQUIRED_VALIDATOR
                    : new Validator(Validator.ValidatorType.REQUIRED, null, text));
        }
        if (a.getBoolean(R.styleable.ValidateControl_vcChangeEvent, false)) {
            onChangeEvent = true;
        }
        // Whenever attributes are present, the control starts editable. The other two constructors
        // leave the read-only state to the subclass.
        if (attrs != null) {
            setReadOnly(false);
        }
        // Recycled after the last read; the TypedArray must not be touched afterwards.
        a.recycle();
    }

    public void hideName() {
        if (name != null) {
            name.setVisibility(GONE);
        }
    }

    public void setName(@StringRes int name) {
        if (this.name != null) {
            this.name.setText(name);
        }
    }

    public void setErrorHint(final String hint) {
        error.setErrorHint(hint);
    }

    public void addValidator(@NonNull final Validator validator) {
        if (validators == null) {
            validators = new ArrayList<>(5);
        }
        validators.add(validator);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return (ev.getAction() == MotionEvent.ACTION_UP && stealNextAction())
                || super.onInterceptTouchEvent(ev);
    }

    protected boolean stealNextAction() {
        // The host is asked only when a fragment implementing ChangeEventHost is set and no child
        // holds focus. flyingFocus is true when the control has no focusable children.
        return fragment != null && !isChildrenFocused()
                && (fragment instanceof ChangeEventHost)
                && ((ChangeEventHost) fragment).stealNextAction(!isChildrenFocusable());
    }

    /**
     * By default the control has no focusable children. Subclasses with editable children override
     * this and isChildrenFocused, and these two drive both touch stealing and the choice of
     * keyboard action.
     */
    protected boolean isChildrenFocusable() {
        return false;
    }

    protected boolean isChildrenFocused() {
        return false;
    }

    public interface ChangeEventHost {
        boolean isUpdatingForm();

        void onChangeEvent(@Nullable String requestKey, boolean reqFieldsOnly);

        /**
         * @param flyingFocus true, если у контрола нет фокусируемых дочерних элементов.
         */
        boolean stealNextAction(boolean flyingFocus);

        boolean isAdded();
    }

    protected boolean isNextChildFocusable() {
        // Scans only the siblings after this view for a visible ValidateControl with focusable
        // children. The parent is cast to ViewGroup, so the control must already sit inside one.
        final ViewGroup vg = (ViewGroup) getParent();
        for (int i = vg.indexOfChild(this) + 1; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);
            if (child.getVisibility() == VISIBLE
                    && (child instanceof ValidateControl) && ((ValidateControl) child).isChildrenFocusable()) {
                return true;
            }
        }
        return false;
    }

    protected void setImeOptions(final EditText v) {
        // If a visible control with focusable children follows in the same parent, the keyboard
        // shows Next; otherwise it shows Done.
        v.setImeOptions(isNextChildFocusable() ? EditorInfo.IME_ACTION_NEXT
                : EditorInfo.IME_ACTION_DONE);
    }

    public void setField(final Field field) {
        setTag(R.id.tag_req_key, field.getRequestKey());
        setReadOnly(field.isReadOnly());
        if (name != null) {
            name.setText(field.getName());
        }
        // Replaces any validators added earlier, so addValidator calls meant to survive must come
        // after setField.
        validators = field.getValidators();
        onChangeEvent = field.isOnChangeEvent();
        defValue = field.getDefaultValue();
        setTooltip(field.getHint());
    }

    public void setCallable(final Callable callable) {
        this.callable = callable;
    }

    public void setFragmentWithTag(DataDroidFragment f, final String requestKey) {
        this.fragment = f;
        setTag(R.id.tag_req_key, requestKey);
    }

    public void setFragment(final DataDroidFragment f) {
        this.fragment = f;
    }

    protected void onChangeEvent() {
        // The host is notified only when events are not suppressed, validate() passes, the
        // fragment is a ChangeEventHost, and the host is added and not already updating the form.
        // It receives the request key and the onChangeEvent flag.
        if (!ignoreChangeEvent && validate()
                && fragment != null && fragment instanceof ChangeEventHost) {
            ChangeEventHost changeEventHost = (ChangeEventHost) fragment;
            if (!changeEventHost.isUpdatingForm() && changeEventHost.isAdded()) {
                changeEventHost.onChangeEvent(getReqKey(), onChangeEvent);
            }
        }
        // The callable runs in every case, even while events are suppressed or validation fails.
        if (callable != null) {
            callable.methodToPass();
        }
    }

    protected abstract boolean isReadOnly();

    protected abstract void setReadOnly(boolean readOnly);

    protected boolean isRequired() {
        // True as soon as any validator has type REQUIRED; a null or empty list gives false.
        if (validators != null && !validators.isEmpty()) {
            for (Validator validator : validators) {
                if (validator.getType() == Validator.ValidatorType.REQUIRED) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isOnChangeEvent() {
        return onChangeEvent;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Nullable
    public FieldToServer createFieldToServer() {
        String key = getReqKey();
        String value = getValue();
        // Returns null when either the request key tag or the value is empty.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            return new FieldToServer(key, value);
        }
        return null;
    }

    /**
     * Проверка по внешней кнопке вызова проверки.
     */
    @Override
    public boolean validateByBtn() {
        return validate();
    }

    public String getReqKey() {
        return (String) getTag(R.id.tag_req_key);
    }

    public boolean hasError() {
        return error != null && error.hasError();
    }

    /**
     * Значение, которое сохраняется в состоянии при пересоздании контрола.
     */
    protected String getFakeServerValue() {
        return getValue();
    }

    public abstract String getValue();

    public abstract void setDefValue(@Nullable final String value);

    @CallSuper
    protected void showError(@Nullable final String msg) {
        // The divider turns ERROR_COLOR. Overrides must call super, or the error text and the
        // divider colour get out of step.
        error.showError(msg);
        if (divider != null) {
            divider.setBackgroundColor(UiUtils.ERROR_COLOR);
        }
    }

    protected void hideError() {
        hideError(false);
    }

    @CallSuper
    protected void hideError(boolean hasFocus) {
        error.hideError();
        if (divider != null) {
            // On hiding an error, the divider goes back to the accent colour if the control still
            // has focus, otherwise to the plain divider colour.
            divider.setBackgroundColor(hasFocus ? UiUtils.ACCENT_COLOR : UiUtils.DIVIDER_COLOR);
        }
    }

    protected void setAccent() {
        // Skipped while an error is shown, so the error colour on the divider is not overwritten;
        // hideAccent follows the same rule.
        if (divider == null || hasError()) {
            return;
        }
        divider.setBackgroundColor(UiUtils.ACCENT_COLOR);
    }

    protected void hideAccent() {
        if (divider == null || hasError()) {
            return;
        }
        divider.setBackgroundColor(UiUtils.DIVIDER_COLOR);
    }

    protected boolean checkValidators() {
        // Rules apply only when at least one exists and the control is editable and visible, so
        // hidden or read-only controls always pass.
        return validators != null && !validators.isEmpty() && !isReadOnly() && getVisibility() == VISIBLE;
    }

    protected boolean saveChildrenState() {
        return false;
    }

    protected void setTooltip(final String text) {
        // Does nothing unless both hint views exist and the text is non-empty. One listener on
        // both the button and the hint text shows or hides the hint and swaps the icon, so tapping
        // a shown hint also hides it.
        if (hintBtn == null || hint == null || TextUtils.isEmpty(text)) {
            return;
        }
        hint.setText(text);
        hintBtn.setVisibility(VISIBLE);
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                boolean isVisible = hint.getVisibility() == VISIBLE;
                hint.setVisibility(isVisible ? GONE : VISIBLE);
                hintBtn.setImageResource(isVisible ? R.drawable.ic_hint : R.drawable.ic_hint_active);
            }
        };
        hintBtn.setOnClickListener(onClickListener);
        hint.setOnClickListener(onClickListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState res = new SavedState(superState);
        // Stores getFakeServerValue on top of the superclass state.
        res.value = getFakeServerValue();
        return res;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // States of another class go to the superclass unchanged. For SavedState the value only
        // lands in defValue, and setDefValue applies it on the next attach rather than at once.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState) state;
        defValue = ss.value;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected void dispatchSaveInstanceState(@NonNull final SparseArray<Parcelable> container) {
        // When saveChildrenState is false, the child views' own states are neither saved nor
        // restored, and the value travels only through SavedState.
        if (saveChildrenState()) {
            super.dispatchSaveInstanceState(container);
        } else {
            super.dispatchFreezeSelfOnly(container);
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(@NonNull final SparseArray<Parcelable> container) {
        if (saveChildrenState()) {
            super.dispatchRestoreInstanceState(container);
        } else {
            super.dispatchThawSelfOnly(container);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Any onChangeEvent call a subclass makes inside setDefValue skips the host, but the
        // callable still runs.
        ignoreChangeEvent = true;
        setDefValue(defValue);
        ignoreChangeEvent = false;
        super.onAttachedToWindow();
    }

    public ValidateControl setBigTitle() {
        if (name != null) {
            UiUtils.setStyleCompat(name, R.style.PrimaryText);
        }
        // Returns this so calls can be chained.
        return this;
    }

    /**
     * Форматированное значение поля по умолчанию для показа пользователю.
     *
     * @param field   поле со значением
     * @param curCode валюта
     * @return форматированное значение
     */
    @SuppressWarnings("ConstantConditions")
    public String getFormatValue(@NonNull final Field field, @Nullable final String curCode) {
        Field.Type type = field.getType();
        final String value = field.getDefaultValue();
        // A null or empty default value, or a null type, is returned unchanged.
        if (value == null || value.isEmpty() || type == null) {
            return value;
        }
        switch (type) {
            case DATE:
                Date date = TimeUtils.parseDateFromServer(value);
                // A date that TimeUtils cannot parse gives null rather than the raw text.
                return date != null ? TimeUtils.formatUserDate(date) : null;
            case PERIOD:
                // The two ends of a period are joined, so "A#B" becomes "A - B".
                return value.replace("#", " - ");
            case TEXT:
            case TEXTBOX:
            case SUM:
            case CURRENCYBOX:
                String visibleValue;
                // SUM and CURRENCYBOX get the formatted number plus the currency from curCode. If
                // formatting yields an empty string, the raw value is shown without a currency.
                // TEXT and TEXTBOX show the raw value.
                if (type == Field.Type.CURRENCYBOX || type == Field.Type.SUM) {
                    visibleValue = NumberUtils.formatSum(value);
                    if (!TextUtils.isEmpty(visibleValue)) {
                        visibleValue += " " + SumTextView.formatCurrency(curCode, false);
                    } else {
                        visibleValue = value;
                    }
                } else {
                    visibleValue = value;
                }
                return visibleValue;
            case COMBOBOX:
            case CHECKBOX:
                // Shows the name of the item whose id equals the value; with no items or no match
                // the result is null.
                if (field.getValues() != null) {
                    for (SelectItem item : field.getValues()) {
                        if (value.equals(item.getId())) {
                            return item.getName();
                        }
                    }
                }
                return null;
            default:
                return value;
        }
    }

    /**
     * The parcel holds the superclass state first and then the value string, and the Parcel
     * constructor reads them back in the same order.
     */
    protected static class SavedState extends BaseSavedState {
        protected String value;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        SavedState(final Parcel in) {
            super(in);
            value = in.readString();
        }

        @Override
        public void writeToParcel(@NonNull final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeString(value);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

}
