/*
 * Checks the main page after login: the totals per currency and the incoming and all tabs of the
 * latest operations. It also checks that pull to refresh picks up a motion booked in the meantime,
 * and that the full list loads in pages.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AccountsMainPageTest extends AccountsScreen {

	@Test
	public void mainPageShowsTotalsByCurrencyAndLatestOperations() {
		loginToMainPage();
		// Sums of the open accounts of ООО «Вектор»: 2 105 850 + 380 000 in roubles, 16 300 in dollars.
		assertEquals(Arrays.asList("Остаток на счетах", "2 485 850,00 ₽", "16 300,00 $"), texts(view(R.id.totals_view)));
		List<String> incoming = texts(page("INCOMING"));
		assertEquals(Arrays.asList("231", "57"), motionNumbers(page("INCOMING")).subList(0, 2));
		// The incoming tab shows no outgoing amount; outgoing amounts start with "–".
		for (String t : incoming) assertFalse(t, t.startsWith("–"));
		RecyclerView all = page("ALL");
		assertEquals(Arrays.asList("318", "231"), motionNumbers(all).subList(0, 2));
		assertTrue(texts(all).contains("– 12 400,00 ₽"));
		scrollToEnd(all);
		// At most 15 operations: the 15th newest is №270, then the button to all of them.
		List<String> end = texts(all);
		assertEquals("Все операции", end.get(end.size() - 1));
		assertEquals("270", motionNumbers(all).get(motionNumbers(all).size() - 1));
	}

	@Test
	public void pullToRefreshShowsWhatTheBankBookedMeanwhile() {
		loginToMainPage();
		// A credit of 5 000 to account 11 raises the rouble total from 2 485 850 to 2 490 850 and
		// puts motion 900 at the head of the list.
		bankMotion(9001, 11, 5000, false, "900");
		pullToRefresh((SwipeRefreshLayout) view(R.id.content));
		assertEquals(Arrays.asList("Остаток на счетах", "2 490 850,00 ₽", "16 300,00 $"), texts(view(R.id.totals_view)));
		assertEquals(Arrays.asList("900", "318"), motionNumbers(page("ALL")).subList(0, 2));
	}

	@Test
	public void allOperationsLoadTheNextPageWhenScrolledToTheEnd() {
		// Booked before login so the first load sees them: 45 debits numbered 500 to 544, with
		// amounts 100 to 144.
		for (int i = 0; i < 45; i++) bankMotion(9100 + i, 11, 100 + i, true, String.valueOf(500 + i));
		loginToMainPage();
		RecyclerView list = allOperations();
		// 40 of the 67 operations, newest first, then the rest when the end is reached.
		assertEquals("544", motionNumbers(list).get(0));
		// Called twice: the first call reaches the end of the loaded page, the second the end of
		// the list grown by the next page.
		scrollToEnd(list);
		scrollToEnd(list);
		List<String> numbers = motionNumbers(list);
		assertEquals("233", numbers.get(numbers.size() - 1));
	}
}
