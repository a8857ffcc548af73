/*
 * Parcelable description of one form field as used by the form controls: its kind and input kind,
 * request key, display text, defaults, formatting limits, flags, validators and selectable values.
 * Apart from name and type, which have fluent setters, it is read only. writeToParcel and the
 * Parcel constructor handle the fields in one fixed order, with enums sent by name.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Field implements Parcelable {
	static enum Type {
		ACCOUNT_SELECT, SUM, SEARCH_FIELD, TEXT, COMBOBOX, CHECKBOX,
		MASKED_TEXT, LABEL, COUNTERBOX, CURRENCYBOX, DATE, TEXTBOX, PERIOD,
		MEMO, MOBILEBOX;
		
		@Nullable
		public static Type getInput(String s) {
			if (TextUtils.isEmpty(s)) {
				return null;
			}
			for (Type type : Type.values()) {
				if (s.equals(type.toString())) {
					return type;
				}
			}
			return null;
		}
	}
	
	public enum InputType {
		TEXT,
		MULTILINE_TEXT,
		DIGIT,
		PHONE,
		EMAIL;
		
		@Nullable
		public static InputType getInputType(String s) {
			if (TextUtils.isEmpty(s)) {
				return null;
			}
			for (InputType type : InputType.values()) {
				if (s.equals(type.toString())) {
					return type;
				}
			}
			return null;
		}
	}
	
	private String name;
	private Type type;
	private InputType inputType;
	private String requestKey;
	private String hint;
	private String defaultValue;
	private SelectItem defaultEntry;
	private String lookupMethod;
	private String mask;
	private String dateFormat;
	private int maxLength;
	private boolean readOnly;
	private boolean onChangeEvent;
	private ArrayList<Validator> validators;
	private List<SelectItem> values;
	
	public Type getType() {
		return type;
	}
	
	public InputType getInputType() {
		return inputType;
	}
	
	public String getMask() {
		return mask;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public SelectItem getDefaultEntry() {
		return defaultEntry;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}
	
	public ArrayList<Validator> getValidators() {
		return validators;
	}
	
	public String getHint() {
		return hint;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public Field setName(String name) {
		this.name = name;
		return this;
	}
	
	public Field setType(Type type) {
		this.type = type;
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public String getRequestKey() {
		return requestKey;
	}
	
	public boolean isOnChangeEvent() {
		return onChangeEvent;
	}
	
	public String getLookupMethod() {
		return lookupMethod;
	}
	
	public List<SelectItem> getValues() {
		return values;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Enums are written by name, or null when unset, and the lookups turn null back into null.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(inputType == null ? null : inputType.name());
		dest.writeString(requestKey);
		dest.writeString(name);
		dest.writeString(hint);
		dest.writeString(defaultValue);
		// The nested SelectItem is read back with its own class loader.
		dest.writeParcelable(defaultEntry, flags);
		dest.writeString(lookupMethod);
		dest.writeString(mask);
		dest.writeString(dateFormat);
		dest.writeInt(maxLength);
		// Each boolean takes one byte, 1 for true and 0 for false.
		dest.writeByte((byte) (readOnly ? 1 : 0));
		dest.writeByte((byte) (onChangeEvent ? 1 : 0));
		// A null list is written as a marker and comes back as null from createTypedArrayList.
		dest.writeTypedList(validators);
		dest.writeTypedList(values);
	}
	
	/**
	 * Reads must follow writeToParcel exactly; a new field has to be added at the same position in
	 * both methods.
	 */
	protected Field(Parcel in) {
		this.type = Type.getInput(in.readString());
		this.inputType = InputType.getInputType(in.readString());
		this.requestKey = in.readString();
		this.name = in.readString();
		this.hint = in.readString();
		this.defaultValue = in.readString();
		this.defaultEntry = in.readParcelable(SelectItem.class.getClassLoader());
		this.lookupMethod = in.readString();
		this.mask = in.readString();
		this.dateFormat = in.readString();
		this.maxLength = in.readInt();
		this.readOnly = in.readByte() == 1;
		this.onChangeEvent = in.readByte() == 1;
		this.validators = in.createTypedArrayList(Validator.CREATOR);
		this.values = in.createTypedArrayList(SelectItem.CREATOR);
	}
	
	public static final Creator<Field> CREATOR = new Creator<Field>() {
		@Override
		public Field createFromParcel(Parcel source) {
			return new Field(source);
		}
		
		@Override
		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are parcelled.
		return 0;
	}
	
}
