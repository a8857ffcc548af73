/*
 * A clickable text box whose value is picked in a SearchItemFragment lookup; the picked item's id
 * is kept as the text view's tag and its name as the text. getValue returns that id, or the typed
 * text when no id is tagged, while the server receives JSON with "id" and "name". The field's
 * request key chooses the empty-list message and, for contractors, an extra add action.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonObject;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.fragment.SearchItemFragment;

public class SearchItemControl extends ClickableTextboxControl {

    private static final String CONTRACTOR_KEY = "payeeId";
    private static final String BANK_KEY       = "payeeBankId";

    /**
     * Set only while updateValue fires onChangeEvent, so validate passes during that event.
     */
    private boolean      skipValidation;
    private SelectItem   defaultEntry;
    private String       url;
    @StringRes
    private int          emptyTextId;
    @StringRes
    private int          extraActionId;

    public SearchItemControl(Context context) {
        super(context);
    }

    public SearchItemControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchItemControl(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getValue() {
        Object tag = value.getTag();
        // The tag is turned into a String by concatenation, so any id type works.
        return tag == null ? value.getText().toString() : "" + tag;
    }

    @Override
    protected String getFakeServerValue() {
        // Without a tagged id there is no JSON and null is returned.
        JsonObject object = new JsonObject();
        if (value.getTag() == null)
            return null;
        object.addProperty("id", "" + value.getTag());
        object.addProperty("name", value.getText().toString());
        return object.toString();
    }

    @Override
    @Nullable
    public FieldToServer createFieldToServer() {
        String requestKey = getReqKey();
        String fakeServerValue = getFakeServerValue();
        // No field is sent when the key or value is empty; when text was typed but no id is
        // tagged, the field is sent with a null value.
        if (TextUtils.isEmpty(requestKey) || TextUtils.isEmpty(getValue()))
            return null;
        return new FieldToServer(requestKey, fakeServerValue);
    }

    public void updateValue(@Nullable SelectItem selectItem) {
        // A null item clears both the id and the text.
        value.setTag(selectItem != null ? selectItem.getId() : null);
        value.setText(selectItem != null ? selectItem.getName() : null);
        // When unfocused, the change event fires at once with validation skipped; when focused,
        // the caret moves to the end of the new text.
        if (!value.isFocused()) {
            skipValidation = true;
            onChangeEvent();
            skipValidation = false;
        } else {
            value.setSelection(value.getText().length());
        }
        hideError();
    }

    @Override
    public boolean validate() {
        if (skipValidation)
            return true;
        return super.validate();
    }

    @Override
    public void setField(Field field) {
        super.setField(field);
        url = field.getLookupMethod();
        defaultEntry = field.getDefaultEntry();
        // Contractor fields also get an add-new action; bank and other fields keep extraActionId
        // at 0.
        switch (field.getRequestKey()) {
            case CONTRACTOR_KEY:
                extraActionId = R.string.add_new_contractor;
                emptyTextId = R.string.no_contractors;
                break;
            case BANK_KEY:
                emptyTextId = R.string.no_banks;
                break;
            default:
                emptyTextId = R.string.no_objects;
                break;
        }
    }

    @Override
    public void setDefValue(@Nullable String defValue) {
        this.defValue = defValue;
        // A default entry from the field wins over defValue; otherwise defValue is parsed as JSON,
        // and if that yields nothing the view is left as it is.
        if (defaultEntry != null) {
            value.setTag(defaultEntry.getId());
            value.setText(defaultEntry.getName());
        } else if (!TextUtils.isEmpty(defValue)) {
            defaultEntry = SelectItem.fromJson(defValue);
            if (defaultEntry != null) {
                value.setTag(defaultEntry.getId());
                value.setText(defaultEntry.getName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The lookup uses the field's lookup method as url, and this control's view id becomes the
        // request code, the id FormLayout.getChildById can find it by.
        Fragment fragment = SearchItemFragment.newInstance(url, getHint(), extraActionId, emptyTextId);
        fragment.setTargetFragment(this.fragment, getId());
        this.fragment.innerClick(fragment);
    }
}
