/*
 * Checked exception that carries only a detail message.
 */
package ru.taltavia.faktura.jur.datamanager;

public class NoPayAccountsException extends Exception {
    public NoPayAccountsException(String detailMessage) {
        super(detailMessage);
    }
}
