/*
 * Form control backed by a compound button inside a clickable container; its value is "1" when
 * checked and "0" otherwise. Default values are read with isTrue. Read-only mode disables the
 * button. Editable mode lets a tap on the container toggle it and makes check changes fire the
 * control's change event. The control always passes validation.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.NumberUtils;

public class CheckboxControl extends ValidateControl implements Checkable {
	/**
	 * String forms returned by getValue.
	 */
	private static final String TRUE = "1";
	private static final String FALSE = "0";
	private View container;
	private CompoundButton compoundButton;
	
	public CheckboxControl(Context context) {
		this(context, null);
	}
	
	public CheckboxControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CheckboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void findViews() {
		container = findViewById(R.id.container);
		compoundButton = (CompoundButton) container.findViewById(R.id.value);
	}
	
	@Override
	protected int getLayout() {
		return R.layout.form_checkbox;
	}
	
	@Override
	public String getValue() {
		return compoundButton.isChecked() ? TRUE : FALSE;
	}
	
	@Override
	public void setDefValue(@Nullable String defValue) {
		this.defValue = defValue;
		// A null or empty default is stored but leaves the current checked state as it is.
		if (!TextUtils.isEmpty(defValue)) {
			compoundButton.setChecked(isTrue(defValue));
		}
	}
	
	@Override
	protected void setReadOnly(boolean readOnly) {
		if (readOnly) {
			// In read-only mode the container background is removed and no listeners are attached.
			container.setBackgroundResource(0);
			compoundButton.setEnabled(false);
		} else {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// stealNextAction can consume the click, and then no toggle happens.
					if (!stealNextAction()) {
						toggle();
					}
				}
			});
			// setListener replaces this listener, after which onChangeEvent no longer fires.
			compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onChangeEvent();
				}
			});
		}
	}
	
	@Override
	protected boolean isReadOnly() {
		// Read-only state is taken from whether the button is enabled.
		return !compoundButton.isEnabled();
	}
	
	@Override
	public boolean validate() {
		return true;
	}
	
	public void setListener(CompoundButton.OnCheckedChangeListener listener) {
		compoundButton.setOnCheckedChangeListener(listener);
	}
	
	@Override
	public void setChecked(boolean checked) {
		compoundButton.setChecked(checked);
	}
	
	@Override
	public boolean isChecked() {
		return compoundButton.isChecked();
	}
	
	public boolean isVisibleAndChecked() {
		// False when the control is INVISIBLE or GONE, even if it is checked.
		return getVisibility() == View.VISIBLE && compoundButton.isChecked();
	}
	
	@Override
	public void toggle() {
		compoundButton.toggle();
	}
	
	public static boolean isTrue(String value) {
		// True for the text "true" in any case, or when the value parses to 1.0, e.g. "1" or
		// "1.0"; "yes" fails to parse, falls back to the 0.0 passed in and gives false.
		return Boolean.valueOf(value)
		              || NumberUtils.equals(1.0, NumberUtils.parseDouble(value, 0.0));
	}
	
	/**
	 * Lets linked label text keep working as links while a tap on it still flips the given button.
	 */
	protected static class CompoundButtonLinkMethod extends LinkMovementMethod {
		private CompoundButton compoundButton;
		
		CompoundButtonLinkMethod(CompoundButton compoundButton) {
			this.compoundButton = compoundButton;
		}
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			// Only ACTION_UP toggles, so each tap flips the button once before normal link
			// handling.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				compoundButton.toggle();
			}
			return super.onTouchEvent(widget, buffer, event);
		}
	}
}
