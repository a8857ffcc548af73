package ru.taltavia.faktura.jur.ui;

/**
 * Implemented by fragments that can ask for full screen mode.
 */
public interface FullScreen {

    /**
     * @return <code>true</code> if fragment wants to enter full screen mode
     */
    boolean isFullScreen();
}
