/*
 * Keeps a most-recent-first list capped at maxSize. Adding through add(E) first removes an equal
 * element, puts the new one at the front and drops the last one when over capacity.
 */
package ru.taltavia.faktura.jur.ui.inner;

import java.util.ArrayList;

public class FixedArrayList<E> extends ArrayList<E> {

    private int maxSize;

    public FixedArrayList(int maxSize) {
        super(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E object) {
        remove(object);
        add(0, object);
        if (size() > maxSize) {
            remove(size() - 1);
        }
        return true;
    }
}
