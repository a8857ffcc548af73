/*
 * Spinner form control whose options are SelectItems from the field or from validateLoadedData,
 * and whose value is the selected item's id. setDefValue rebuilds the adapter and selects the row
 * whose id matches the stored default, or else the first row. Each selection runs the callable and
 * shows the row's hint as the error hint, and selections after the first fire the change event.
 * Validation runs the field's validators as a COMBOBOX value.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.adapter.ComboboxAdapter;

public class ComboboxControl extends ValidateControl implements AdapterView.OnItemSelectedListener {
	protected Spinner value;
	protected List<? extends SelectItem> valueRows;
	/**
	 * Counts selections to ignore: starting at 1, the first onItemSelected sees 1, skips
	 * onChangeEvent and leaves 0; every later one sees a value below 1 and fires it.
	 */
	private int updating = 1;
	
	public ComboboxControl(Context context) {
		this(context, null);
	}
	
	public ComboboxControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ComboboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void findViews() {
		value = (Spinner) findViewById(R.id.value);
		value.setOnItemSelectedListener(this);
	}
	
	@Override
	public void setField(Field field) {
		this.valueRows = field.getValues();
		super.setField(field);
	}
	
	@Override
	public String getValue() {
		int selectedItemPosition = value.getSelectedItemPosition();
		// Null when there are no rows or the position is out of range, such as -1 when nothing is
		// selected.
		if (valueRows == null || valueRows.isEmpty()
		    || selectedItemPosition < 0 || selectedItemPosition >= valueRows.size()) {
			return null;
		}
		return valueRows.get(selectedItemPosition).getId();
	}
	
	public Long getValueId() {
		try {
			// Long.parseLong(null) also throws NumberFormatException, so a missing value gives
			// null as well.
			return Long.parseLong(getValue());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.form_spinner;
	}
	
	@Override
	public void setDefValue(@Nullable String defValue) {
		this.defValue = defValue;
		int index = 0;
		// With no rows only defValue is stored and the adapter is left unchanged.
		if (valueRows == null || valueRows.isEmpty()) {
			return;
		} else if (!TextUtils.isEmpty(defValue)) {
			for (int i = 0; i < valueRows.size(); i++) {
				// The first row whose id matches, ignoring case, wins; with no match index stays
				// 0.
				if (defValue.equalsIgnoreCase(valueRows.get(i).getId())) {
					index = i;
					break;
				}
			}
		}
		setAdapter(index);
	}
	
	@Override
	protected void setReadOnly(boolean readOnly) {
		// A single option also disables the spinner, and the divider is hidden whenever it is
		// disabled.
		boolean disable = readOnly || valueRows != null && valueRows.size() == 1;
		value.setEnabled(!disable);
		if (divider != null) {
			divider.setVisibility(disable ? GONE : VISIBLE);
		}
	}
	
	@Override
	protected boolean isReadOnly() {
		return !value.isEnabled();
	}
	
	/**
	 * Replaces the rows and re-applies the stored default, which rebuilds the adapter.
	 */
	public ComboboxControl validateLoadedData(List<? extends SelectItem> list) {
		this.valueRows = list;
		setDefValue(defValue);
		return this;
	}
	
	public void clear() {
		valueRows = null;
		value.setAdapter(null);
	}
	
	/**
	 * Only stores the id; it takes effect on the next setDefValue or validateLoadedData.
	 */
	public ComboboxControl setNewDefValue(String id) {
		defValue = id;
		return this;
	}
	
	protected void setAdapter(final int selectPosition) {
		ComboboxAdapter adapter = new ComboboxAdapter<>(getContext(), valueRows);
		value.setAdapter(adapter);
		// An out-of-range position leaves the adapter's default selection.
		if (selectPosition > -1 && selectPosition < adapter.getCount()) {
			value.setSelection(selectPosition);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (callable != null) {
			callable.methodToPass();
		}
		// The selected row's hint is shown through the error view.
		String text = valueRows.get(position).getHint();
		error.setErrorHint(text);
		// Post-decrement: the comparison uses the value before it is lowered.
		if (updating-- < 1) {
			onChangeEvent();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean validate() {
		// When checkValidators is false errorText is null and the control counts as valid.
		String errorText = checkValidators()
				? Validator.validate(getContext(), validators, getValue(),
				Field.Type.COMBOBOX, false) : null;
		if (!TextUtils.isEmpty(errorText)) {
			showError(errorText);
			return false;
		} else {
			hideError();
			return true;
		}
	}
}
