/*
 * Holds a prebuilt view for rows that need no bound fields.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class FakeHolder extends RecyclerView.ViewHolder {
    FakeHolder(View view) {
        super(view);
    }
}
