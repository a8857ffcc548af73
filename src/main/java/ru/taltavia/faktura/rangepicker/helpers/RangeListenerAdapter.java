package ru.taltavia.faktura.rangepicker.helpers;

import ru.taltavia.faktura.rangepicker.RangePicker;
import ru.taltavia.faktura.rangepicker.datepicker.SelectedDate;

/**
 * Receives the result of a RangePicker.
 */
public abstract class RangeListenerAdapter {

    /**
     * The user closed the picker without choosing.
     */
    public abstract void onCancelled();

    /**
     * The user confirmed the selection; it may be empty after a clear.
     */
    public abstract void onDateSet(RangePicker view, SelectedDate date);
}
