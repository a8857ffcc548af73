/*
 * Parses one warning button object into a type constant, an optional URI and a string resource id
 * for its title, and carries them through a Parcel. Both the type and the title are matched
 * case-insensitively against fixed keywords, and anything missing or unknown falls back to the
 * cancel variant. The Parcel constructor reads type, URI and title in the same order writeToParcel
 * writes them.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.taltavia.faktura.jur.R;

public class WarningButton implements Parcelable {

    public static final Parcelable.Creator<WarningButton> CREATOR = new Parcelable.Creator<WarningButton>() {
        @Override
        public WarningButton createFromParcel(Parcel source) {
            return new WarningButton(source);
        }

        @Override
        public WarningButton[] newArray(int size) {
            return new WarningButton[size];
        }
    };
    /**
     * These values are what Warning.showDialog switches on to choose the neutral, positive or
     * negative dialog button.
     */
    public static final int TYPE_VIEW = 0;
    public static final int TYPE_PROCEED = 1;
    public static final int TYPE_CANCEL = 2;
    private String uri;
    /**
     * Always one of the three TYPE_ constants; parse never leaves it unset.
     */
    @TypeMode
    private int type;
    /**
     * A string resource id chosen from the title keyword, not the server's own text.
     */
    @StringRes
    private int title;

    @Nullable
    protected static WarningButton parse(@Nullable JsonElement element) {
        // Expects a JSON object or null; null gives no button.
        if (element == null) return null;
        JsonObject button = (JsonObject) element;
        WarningButton wb = new WarningButton();
        element = button.get("uri");
        wb.uri = element instanceof JsonPrimitive ? element.getAsString() : null;
        element = button.get("type");
        String type = element instanceof JsonPrimitive ? element.getAsString() : null;
        // An empty or missing type becomes CANCEL, the same as an unrecognised one. For example
        // "view" is upper-cased to "VIEW" and maps to TYPE_VIEW.
        if (TextUtils.isEmpty(type)) {
            wb.type = WarningButton.TYPE_CANCEL;
        } else {
            switch (type.toUpperCase()) {
                case "VIEW":
                    wb.type = WarningButton.TYPE_VIEW;
                    break;
                case "PROCEED":
                    wb.type = WarningButton.TYPE_PROCEED;
                    break;
                default:
                    wb.type = WarningButton.TYPE_CANCEL;
                    break;
            }
        }
        element = button.get("title");
        // A missing or unknown title falls back to the cancel title.
        String titleKey = element instanceof JsonPrimitive ? element.getAsString() : null;
        if (TextUtils.isEmpty(titleKey)) {
            wb.title = R.string.server_warning_button_title_cancel;
        } else {
            // Upper-casing lets "confirm" and "CONFIRM" both pick the confirm title.
            switch (titleKey.toUpperCase()) {
                case "REFUSE":
                    wb.title = R.string.server_warning_button_title_refuse;
                    break;
                case "BACK":
                    wb.title = R.string.server_warning_button_title_back;
                    break;
                case "CONFIRM":
                    wb.title = R.string.server_warning_button_title_confirm;
                    break;
                case "CONTINUE":
                    wb.title = R.string.server_warning_button_title_continue;
                    break;
                default:
                    wb.title = R.string.server_warning_button_title_cancel;
                    break;
            }
        }
        return wb;
    }

    private WarningButton() {
    }

    public int getTitle() {
        return title;
    }

    @TypeMode
    public int getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Field order must match writeToParcel: type, uri, title.
     */
    protected WarningButton(Parcel in) {
        type = in.readInt();
        uri = in.readString();
        title = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(uri);
        dest.writeInt(title);
    }

    /**
     * Source-only marker that limits annotated ints to the three TYPE_ values for lint checks.
     */
    @IntDef({TYPE_VIEW, TYPE_PROCEED, TYPE_CANCEL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeMode {
    }
}
