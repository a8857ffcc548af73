/*
 * Declares the progress, retry-button and state-saving operations that ViewState implements.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.os.Bundle;
import android.view.View;

public interface ViewStateInterface {
	void setProgressAdd();

	void setProgressRemove();

	void progressHide();

	View getRepeatBtn();

	void saveState(Bundle outState);
}
