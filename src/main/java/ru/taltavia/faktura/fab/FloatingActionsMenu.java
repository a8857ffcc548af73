package ru.taltavia.faktura.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library menu with hide and show, used while the payments list is in selection mode.
 */
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Collapses the menu at once and removes it from the screen.
	 */
	public void hide() {
		collapseImmediately();
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}
}
