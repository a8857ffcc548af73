package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

import ru.taltavia.stubs.Host;

public class RatesTest extends EntryTest {

	/** The bank's rates are the seed's CB rate less / plus its margins, USD 91.25 × (1 ∓ m). */
	@Test
	public void ratesOfBankPickedInSpinner() {
		loginToMainPage();
		click(R.id.menu_courses);
		assertTrue(screenText(view(R.id.content_frame)).startsWith("Банк «Талтавия»\nUSD\nПокупка\nПродажа\n"
				+ "Безналичные\n90,155 ₽\n92,345 ₽\n" // m 0.012
				+ "Безналичные от 100 000,00 USD\n90,7025 ₽\n91,7975 ₽\n" // m 0.006 from 100 000
				+ "Наличные\n88,5125 ₽\n93,9875 ₽\n")); // m 0.03
		((Spinner) view(R.id.choose_bank_spinner)).setSelection(1);
		Host.settle();
		assertEquals("ЦБ РФ\nUSD\n\n91,25 ₽\nEUR\n\n99,40 ₽\nCNY\n\n12,61 ₽\n", screenText(view(R.id.content_frame)));
	}

	/** A device that never logged in knows no bank: only the CB, and nothing to pick. */
	@Test
	public void beforeFirstLoginOnlyCentralBank() {
		launch();
		click(R.id.menu_courses);
		assertFalse(view(R.id.choose_bank_spinner).isEnabled());
		assertEquals("ЦБ РФ\nUSD\n\n91,25 ₽\nEUR\n\n99,40 ₽\nCNY\n\n12,61 ₽\n", screenText(view(R.id.content_frame)));
	}
}
