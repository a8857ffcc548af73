/*
 * Abstract text box that cannot be typed into. The text is ellipsized, key input and focus are
 * removed, and in editable mode the field gets a selectable background and sends clicks to the
 * subclass's onClick. It reports no numeric value.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.UiUtils;

public abstract class ClickableTextboxControl extends TextboxControl implements View.OnClickListener {
	
	public ClickableTextboxControl(Context context) {
		super(context);
	}
	
	public ClickableTextboxControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ClickableTextboxControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public Double getDoubleValue() {
		return null;
	}
	
	@Override
	public void setReadOnly(boolean readOnly) {
		super.setReadOnly(readOnly);
		// Focus is removed in both modes so that a tap goes to onClick instead of focusing the
		// field.
		value.setFocusable(false);
		value.setFocusableInTouchMode(false);
		if (!readOnly) {
			UiUtils.setBackgroundResource(value, R.drawable.common_selectable_bg);
			value.setOnClickListener(this);
		}
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		value.setEllipsize(TextUtils.TruncateAt.END);
		// A null key listener blocks keyboard editing.
		value.setKeyListener(null);
	}
}
