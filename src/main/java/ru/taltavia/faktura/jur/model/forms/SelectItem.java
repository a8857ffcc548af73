/*
 * A selectable option that pairs an identifier with a display label. It is built from a JSON array
 * entry, from a saved Gson string, from a string resource or plain strings, or from a Parcel, and
 * it is listed through ComboboxAdapter. parseArray reads a named array out of a JSON object and
 * drops null entries. fromJson returns null on malformed text instead of throwing. The Parcel form
 * stores id first and name second, in both writeToParcel and the Parcel constructor.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.ui.adapter.ComboboxAdapter;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class SelectItem implements Parcelable, ComboboxAdapter.IItem {

    /** Уникальный идентификатор */
    private String id;

    /** Отображаемое значение */
    private String name;

    /**
     * Разобрать Json
     *
     * @param object JsonObject
     * @return SelectItem
     */
    @Nullable
    private static SelectItem parseForSpinnerRowValue(@Nullable JsonElement object) {
        // A missing reference and a JSON null both return null, and parseArray skips null results.
        if (object == null || object.isJsonNull()) {
            return null;
        }

        final SelectItem selectItem = new SelectItem();
        // Each element is cast to an object, and its "id" and "name" members are read as strings,
        // so a non-object element throws ClassCastException here.
        final JsonObject asJsonObject = (JsonObject) object;
        selectItem.id = asJsonObject.get("id").getAsString();
        selectItem.name = asJsonObject.get("name").getAsString();
        return selectItem;
    }

    public static ArrayList<SelectItem> parseArray(@Nullable JsonObject value, String role) {
        // A null object means there is no array, so count is 0 and an empty list is returned,
        // never null. For example, {"roles":[{"id":"1","name":"A"},null]} with role "roles" gives
        // a list with one item.
        final JsonArray jsonArray = value == null ? null : value.getAsJsonArray(role);
        final int count = jsonArray == null ? 0 : jsonArray.size();
        final ArrayList<SelectItem> items = new ArrayList<>(count);
        SelectItem selectItem;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                selectItem = SelectItem.parseForSpinnerRowValue(jsonArray.get(i));
                if (selectItem != null) {
                    items.add(selectItem);
                }
            }
        }
        return items;
    }

    /**
     * Вытащить сохраненное значение
     *
     * <br />
     * {id, name}
     */
    public static SelectItem fromJson(String json) {
        try {
            // Gson fills the id and name fields by their names. Malformed JSON returns null rather
            // than propagating the exception.
            return new Gson().fromJson(json, SelectItem.class);
        } catch (JsonSyntaxException | JsonIOException e) {
            return null;
        }
    }

    /**
     * The name is also used as the id, so getId returns the same value as getName.
     */
    public static SelectItem fromOnlyName(String name) {
        SelectItem one = new SelectItem();
        one.name = name;
        one.id = name;
        return one;
    }

    /**
     * The name stays null, so toString and getName return null for this item.
     */
    public static SelectItem fromOnlyId(String id) {
        SelectItem one = new SelectItem();
        one.id = id;
        return one;
    }

    /**
     * The resource is resolved once, through the application context, at construction. The id
     * stays null.
     */
    public SelectItem(@StringRes int name) {
        this.name = FakturaApp.getContext().getString(name);
    }

    public SelectItem(String id, @StringRes int name) {
        this.id = id;
        this.name = FakturaApp.getContext().getString(name);
    }


    public SelectItem(String name) {
        this.name = name;
    }

    public SelectItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private SelectItem() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Always returns null, so this item shows no hint.
     */
    public String getHint() {
        return null;
    }

    /////////////
    // PARCELABLE
    /////////////

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds items through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<SelectItem> CREATOR = new Parcelable.Creator<SelectItem>() {
        @Override
        public SelectItem createFromParcel(Parcel in) {
            return new SelectItem(in);
        }

        @Override
        public SelectItem[] newArray(int size) {
            return new SelectItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: id, then name.
     */
    protected SelectItem(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    /**
     * Subclasses that override this must call super, so that id and name come first in the parcel
     * and match the Parcel constructor.
     */
    @CallSuper
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
