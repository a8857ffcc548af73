/*
 * Base for products that expose a closing date; the id comes from Persistent.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;

public abstract class Product extends Persistent {

    Product(Parcel in) {
        super(in);
    }

    public abstract String getCloseDate();
}
