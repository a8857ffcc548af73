/*
 * A no-argument callback; ComboboxControl runs it, if set, on each item selection.
 */
package ru.taltavia.faktura.jur.model.forms;

public interface Callable{
	void methodToPass();
}
