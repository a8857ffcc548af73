/*
 * Callback contract handing a password string and a network Request to the implementer.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import ru.taltavia.faktura.network.request.Request;

public interface IReconfirmDialogListener {

    void onReconfirmClicked(String pwd, Request request);
}
