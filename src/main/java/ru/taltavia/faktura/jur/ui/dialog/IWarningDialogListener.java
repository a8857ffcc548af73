/*
 * Callback contract with a link handler taking a string and a next-step handler.
 */
package ru.taltavia.faktura.jur.ui.dialog;

public interface IWarningDialogListener {

    void onViewClicked(String link);

    void onNextClicked();
}
