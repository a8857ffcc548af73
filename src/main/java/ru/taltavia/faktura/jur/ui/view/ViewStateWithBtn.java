/*
 * Adds one extra button to ViewState, found by id inside the content view. The button has animated
 * show and hide, and its visibility is saved and restored under its own bundle key.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

public class ViewStateWithBtn extends ViewState {

	private static final String BTN_KEY = "main_btn_key_visible";

	@NonNull
	private View btn;

	public ViewStateWithBtn(View v, Bundle savedInstanceState, boolean showProgress, int btnId, int emptyImage) {
		super(v, savedInstanceState, showProgress, emptyImage);
		btn = content.findViewById(btnId);
		// Progress is raised after the button so that it stays on top of it.
		btn.bringToFront();
		if (progress != null) {
			progress.bringToFront();
		}
		if (savedInstanceState == null) {
			return;
		}
		btn.setVisibility(savedInstanceState.getBoolean(BTN_KEY) ? View.VISIBLE : View.GONE);
	}

	public void setBtnShow() {
		// Only a GONE button fades in. An INVISIBLE one is left as it is.
		if (btn.getVisibility() == View.GONE) {
			btn.startAnimation(fadeIn);
			btn.setVisibility(View.VISIBLE);
		}
	}

	public void setBtnHide() {
		if (btn.getVisibility() == View.VISIBLE) {
			btn.startAnimation(fadeOut);
			btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		if (btn.getVisibility() == View.VISIBLE) {
			outState.putBoolean(BTN_KEY, true);
		}
	}
}
