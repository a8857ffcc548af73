/*
 * Drives the operations filter end to end: type, account and a period chosen in the range picker
 * dialog. It then checks which motion numbers remain and what the period field shows. openPicker
 * must run before pickDay, because it resets the tracked month to the current one, which is where
 * the picker opens.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.taltavia.stubs.Host;

public class AccountsFilterTest extends AccountsScreen {

	/** The month the picker shows. */
	private YearMonth shown;

	private void openPicker() {
		view(R.id.period).findViewById(R.id.container).performClick();
		Host.settle();
		shown = YearMonth.now();
	}

	/** Taps the day in the picker, turning its months over to it first. */
	private void pickDay(LocalDate day) {
		// One tap per month: a day six days ago that falls in the previous month needs one "‹",
		// and a day in the shown month runs neither loop.
		for (; shown.isAfter(YearMonth.from(day)); shown = shown.minusMonths(1)) tap(dialogView(), "‹");
		for (; shown.isBefore(YearMonth.from(day)); shown = shown.plusMonths(1)) tap(dialogView(), "›");
		tap(dialogView(), String.valueOf(day.getDayOfMonth()));
	}

	@Test
	public void filterByTypeAccountAndPeriodShowsOnlyThoseMotions() {
		loginToMainPage();
		View list = allOperations();
		menu(R.id.filter_btn);
		click(R.id.write_off);
		view(R.id.account).findViewById(R.id.container).performClick();
		Host.settle();
		tap(dialogView(), "Расчётный счёт");
		openPicker();
		// The first pick starts the range and the second ends it.
		pickDay(LocalDate.now().minusDays(6));
		pickDay(LocalDate.now().minusDays(1));
		tap(dialogView(), "Выбрать");
		menu(R.id.apply_btn);
		// Write-offs of account 11 booked 6 to 1 days ago.
		assertEquals(Arrays.asList("318", "312"), motionNumbers(list));
		view(R.id.filter_cancel).performClick();
		Host.settle();
		// Cancelling the filter brings back the unfiltered list, whose first three rows include
		// the incoming motions 231 and 57.
		assertEquals(Arrays.asList("318", "231", "57"), motionNumbers(list).subList(0, 3));
	}

	@Test
	public void periodFromYesterdayToTodayKeepsItsEnd() {
		loginToMainPage();
		allOperations();
		menu(R.id.filter_btn);
		openPicker();
		pickDay(LocalDate.now().minusDays(1));
		pickDay(LocalDate.now());
		// Index 2 is the end header among the dialog's texts; texts turned its line break into
		// '|', which becomes a space here to match the one-line period field.
		String end = texts(dialogView()).get(2).replace('|', ' ');
		tap(dialogView(), "Выбрать");
		String period = ((TextView) view(R.id.period).findViewById(R.id.value)).getText().toString();
		assertTrue(period, period.endsWith(end));
		// A range spanning two days must not show as the one-day "yesterday" choice.
		assertFalse(((CompoundButton) view(R.id.yesterday)).isChecked());
	}

	@Test
	public void pickerStartsAnewOnAnEarlierEndAndClearsThePeriod() {
		loginToMainPage();
		allOperations();
		menu(R.id.filter_btn);
		openPicker();
		LocalDate first = LocalDate.now().withDayOfMonth(1);
		// The 10th and then the 5th of the current month, so no month is turned.
		pickDay(first.plusDays(9));
		pickDay(first.plusDays(4));
		List<String> headers = texts(dialogView()).subList(0, 3);
		// The end before the start began a new one-day range on the 5th.
		assertEquals(headers.get(0), headers.get(2));
		assertTrue(headers.get(0), headers.get(0).startsWith("5 "));
		tap(dialogView(), "Очистить");
		assertEquals(Arrays.asList("Начало", "—", "Конец"), texts(dialogView()).subList(0, 3));
		tap(dialogView(), "Выбрать");
		// Confirming a cleared selection leaves the period field empty.
		assertEquals("", ((TextView) view(R.id.period).findViewById(R.id.value)).getText().toString());
	}

	@Test
	public void pickerContentTakesThePickerStyle() {
		loginToMainPage();
		allOperations();
		menu(R.id.filter_btn);
		openPicker();
		View content = dialogView().findViewById(R.id.llMainContentHolder);
		TypedValue style = new TypedValue();
		assertTrue(content.getContext().getTheme().resolveAttribute(R.attr.spDatePickerStyle, style, true));
		assertNotNull(content.getBackground());
	}
}
