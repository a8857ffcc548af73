/*
 * Button-click callbacks that SimpleDialogFragment delivers with the dialog's request code.
 */
package ru.taltavia.faktura.jur.ui.dialog;

public interface ISimpleDialogListener {

    boolean onPositiveButtonClicked(int requestCode);

    boolean onCancelButtonClicked(int requestCode);
}
