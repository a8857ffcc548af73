/*
 * Turns a server warning JSON object into a parcelable model and shows it as a dialog on a
 * fragment. Warning.parse reads the code, message, buttons and name/value params, and hands each
 * button element to WarningButton.parse. showDialog then maps the code and button types onto a
 * WarningDialogFragment builder. The Parcel constructor and writeToParcel must keep the same field
 * order: code, message, typed button list, param count, then the key/value pairs.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.ui.dialog.WarningDialogFragment;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;

public class Warning implements Parcelable {

    public static final Parcelable.Creator<Warning> CREATOR = new Parcelable.Creator<Warning>() {
        @Override
        public Warning createFromParcel(Parcel source) {
            return new Warning(source);
        }

        @Override
        public Warning[] newArray(int size) {
            return new Warning[size];
        }
    };

    /**
     * Starts empty so a warning with no usable buttons still returns an empty list rather than
     * null.
     */
    private List<WarningButton> buttons = new ArrayList<>();
    private int code;
    /**
     * A HashMap, so a repeated param name keeps only the last value parsed.
     */
    private HashMap<String, String> params = new HashMap<>();
    private String message;

    private Warning() {
    }

    @Nullable
    public static Warning parse(@Nullable JsonElement element) {
        // Anything other than a JSON object, including JSON null, yields no warning at all.
        if (element == null || !(element instanceof JsonObject)) return null;
        JsonObject object = (JsonObject) element;
        Warning warning = new Warning();
        element = object.get("code");
        // A missing or non-primitive code becomes 0, which showDialog treats as "no server
        // message".
        warning.code = element instanceof JsonPrimitive ? element.getAsInt() : 0;
        element = object.get("message");
        warning.message = element instanceof JsonPrimitive ? element.getAsString() : null;

        element = object.get("buttons");
        if (element instanceof JsonArray) {
            JsonArray buttons = (JsonArray) element;
            int size = buttons.size();
            // The list is replaced only for a non-empty array; elements that WarningButton.parse
            // rejects are skipped.
            if (size > 0) {
                warning.buttons = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    WarningButton button = WarningButton.parse(buttons.get(i));
                    if (button != null) warning.buttons.add(button);
                }
            }
        }

        JsonArray params;
        element = object.get("params");
        if (element instanceof JsonArray) {
            params = (JsonArray) element;
            int size = params.size();
            for (int i = 0; i < size; i++) {
                // Entries that are not objects, or lack a non-empty string name, are skipped; a
                // value that is not a primitive leaves the name out of the map.
                JsonObject param = params.get(i) instanceof JsonObject ? (JsonObject) params.get(i) : null;
                element = param != null ? param.get("name") : null;
                String name = element != null && element instanceof JsonPrimitive ? element.getAsString() : null;
                if (TextUtils.isEmpty(name)) continue;
                element = param.get("value");
                if (element instanceof JsonPrimitive) warning.params.put(name, element.getAsString());
            }
        }
        return warning;
    }

    /**
     * Builds and shows the dialog with request code 2 on the target fragment, so the result comes
     * back to that fragment.
     */
    public static DialogFragment showDialog(Warning warning, DataDroidFragment fragment) {
        WarningDialogFragment.WarningDialogBuilder builder = WarningDialogFragment.createBuilder(fragment);
        builder.setTargetFragment(fragment, 2);
        // Only the SERVER_MESSAGE_CODE shows the server text; any other code, including 0, shows
        // the generic warning string.
        if (warning.getCode() == ErrorHandler.SERVER_MESSAGE_CODE) {
            builder.setMessage(warning.getMessage());
        } else {
            builder.setMessage(R.string.server_warning_no_code);
        }
        // Each button type fills one dialog slot: VIEW is neutral and also carries the URI, CANCEL
        // is negative and PROCEED is positive.
        for (WarningButton button : warning.getButtons()) {
            switch (button.getType()) {
                case WarningButton.TYPE_VIEW:
                    builder.setNeutralButtonText(button.getTitle());
                    builder.setUri(button.getUri());
                    break;
                case WarningButton.TYPE_CANCEL:
                    builder.setNegativeButtonText(button.getTitle());
                    break;
                case WarningButton.TYPE_PROCEED:
                    builder.setPositiveButtonText(button.getTitle());
                    break;
            }
        }
        return builder.show();
    }

    /**
     * Reads in exactly the order writeToParcel writes; the button list is filled into the field's
     * own initial list.
     */
    protected Warning(Parcel in) {
        code = in.readInt();
        message = in.readString();
        in.readTypedList(buttons, WarningButton.CREATOR);
        int size = in.readInt();
        for (int i = 0; i < size; i++) params.put(in.readString(), in.readString());
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public List<WarningButton> getButtons() {
        return buttons;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeTypedList(buttons);
        // The count goes first so the constructor knows how many key/value string pairs to read.
        dest.writeInt(params.size());
        for (String key : params.keySet()) {
            dest.writeString(key);
            dest.writeString(params.get(key));
        }
    }
}
