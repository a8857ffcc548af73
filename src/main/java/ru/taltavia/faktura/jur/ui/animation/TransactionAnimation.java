/*
 * Lets an implementer apply its custom animations to a given FragmentTransaction.
 */
package ru.taltavia.faktura.jur.ui.animation;

import android.support.v4.app.FragmentTransaction;

public interface TransactionAnimation {
	void setCustomAnimations(FragmentTransaction fragmentTransaction);
}
