/*
 * Common parcelable view of an operation, giving its number, date, amount, currency code and
 * purpose.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Интерфейс операции
 */
public interface AdapterOperation extends Parcelable {
	String getNumber();
	String getDate();
	BigDecimal getAmount();
	String getCurrencyCode();
	String getPurpose();
}
