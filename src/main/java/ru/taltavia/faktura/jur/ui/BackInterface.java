package ru.taltavia.faktura.jur.ui;

/**
 * Implemented by fragments that can take over the back button press.
 */
public interface BackInterface {
    /**
     * @return <code>true</code> if fragment handles back button
     */
    boolean customBackBehaviour();
}
