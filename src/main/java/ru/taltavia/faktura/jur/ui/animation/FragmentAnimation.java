/*
 * Declares open and close callbacks and a getter for an animation time.
 */
package ru.taltavia.faktura.jur.ui.animation;

public interface FragmentAnimation {
	void onOpen();

	void onClose();

	public long getAnimTime();
}
