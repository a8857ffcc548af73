package ru.taltavia.faktura.jur.model.forms;

/**
 * Form field validation. validate returns true when the field holds no error.
 */
public interface Validate {
	/**
	 * Validation for validate button
	 */
	boolean validateByBtn();
	
	boolean validate();
}
