/*
 * Checks the deposits screens against the bank data the test server is seeded with: the list with
 * one sum per account, the detail page (inline for one account, one tab per account for several),
 * the terms page, refresh, a deposit that vanished, and the drawer entry per organization. Tests
 * reach the screens through openDeposits and openDeposit and read views of the top fragment
 * through screen() and on(). deposits() and account() change the server's seed JSON in place, so
 * the next pull-to-refresh returns the changed data.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.stubs.Host;

public class DepositsTest extends ScreenTest {

	@Test
	public void listShowsDepositsWithTheirAccountSums() {
		openDeposits();
		List<String> list = texts(on(R.id.content));
		// The list flattens to texts in display order: each deposit's name followed by one
		// formatted sum per account, so the multi-currency deposit yields two sums.
		assertEquals("[Депозит «Стабильный», 2 000 000,00 ₽, Депозит «Мультивалютный», 500 000,00 ₽, 20 000,00 $]", list.toString());
	}

	@Test
	public void detailOfOneAccountShowsItInline() {
		openDeposits();
		openDeposit("Депозит «Стабильный»");
		assertEquals("Депозит «Стабильный»", activity.getAb().getTitle().toString());
		List<String> sum = texts(on(R.id.sum_container)), info = texts(on(R.id.info));
		assertTrue(sum.toString(), sum.contains("Максимум 5 000 000,00 до 10.01.2027"));
		assertTrue(sum.toString(), sum.contains("Ставка 14.5%"));
		// Only the first four texts are pinned in order (account number, then top-up range); the
		// balance is checked with contains because its position is not fixed here.
		assertEquals("[Номер счёта, 42102810000000000031, Сумма пополнения, от 100 000,00 ₽ до 3 000 000,00 ₽]",
				info.subList(0, 4).toString());
		assertTrue(info.toString(), info.contains("2 000 000,00 ₽"));
		// A single-account deposit has no tab bar, so on() finds nothing under that id and returns
		// null.
		assertEquals(null, on(R.id.tabs));
	}

	@Test
	public void detailOfSeveralAccountsShowsOneTabEach() {
		openDeposits();
		openDeposit("Депозит «Мультивалютный»");
		// One child in sum_container for each of the deposit's two accounts.
		assertEquals(2, ((ViewGroup) on(R.id.sum_container)).getChildCount());
		TabLayout tabs = on(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("₽", tabs.getTabAt(0).getText().toString());
		assertEquals("$", tabs.getTabAt(1).getText().toString());
		// Texts of all pager pages come back in one list, so both accounts' numbers and balances
		// are found together.
		List<String> pages = texts(on(R.id.pager));
		assertTrue(pages.toString(), pages.contains("42103810000000000032") && pages.contains("500 000,00 ₽"));
		assertTrue(pages.toString(), pages.contains("42103840000000000033") && pages.contains("20 000,00 $"));
	}

	@Test
	public void termsListTheContractAndAllCurrencies() {
		openDeposits();
		openDeposit("Депозит «Мультивалютный»");
		// The terms screen is opened from the options menu, and the test settles before reading
		// the new title.
		Shadows.shadowOf(activity).clickMenuItem(R.id.props_item);
		Host.settle();
		assertEquals("Условия", activity.getAb().getTitle().toString());
		// The currency row gives one text per currency, so the second currency adds a text after
		// the rouble name.
		assertEquals("[Депозит, Депозит «Мультивалютный», Договор, № 42103810000000000032 от 01.02.2026,"
				+ " Валюта, Российский рубль (RUB), USD, Выплата процентов, Ежеквартально, Срок, дней, 730,"
				+ " Период пополнения, от 01.02.2026 до 01.08.2027, Число пролонгаций, 0,"
				+ " Конвертация, Между валютами вклада]", texts(on(R.id.account_props)).subList(0, 16).toString());
	}

	@Test
	public void refreshShowsTheBanksNewDataAndUpdatesTheList() {
		openDeposits();
		openDeposit("Депозит «Стабильный»");
		// account(31, 0) is the first account of deposit 31; raising its amount in the live seed
		// from 2000000 to 2500000 makes the refresh show "2 500 000,00 ₽".
		account(31, 0).addProperty("amount", 2500000);
		pullToRefresh(on(R.id.swipe_refresh_layout));
		assertTrue(texts(on(R.id.info)).contains("2 500 000,00 ₽"));
		// Back on the list, index 1 is the first deposit's sum, which proves the list took the
		// refreshed data too.
		activity.onBackPressed();
		Host.settle();
		assertEquals("2 500 000,00 ₽", texts(on(R.id.content)).get(1));
	}

	@Test
	public void refreshShowsTheNewDataInTheTabsOfSeveralAccounts() {
		openDeposits();
		openDeposit("Депозит «Мультивалютный»");
		// Index 1 is the dollar account (the "$" tab): 25000 in the seed becomes "25 000,00 $" and
		// the old 20 000 text must be gone.
		account(32, 1).addProperty("amount", 25000);
		pullToRefresh(on(R.id.swipe_refresh_layout));
		List<String> pages = texts(on(R.id.pager));
		assertTrue(pages.toString(), pages.contains("25 000,00 $") && !pages.contains("20 000,00 $"));
	}

	@Test
	public void depositGoneAtTheBank() {
		openDeposits();
		openDeposit("Депозит «Стабильный»");
		// Removes both seeded deposits, higher index first so the removal at 0 still finds the
		// other one there.
		deposits().remove(1);
		deposits().remove(0);
		pullToRefresh(on(R.id.swipe_refresh_layout));
		// Refreshing a detail whose deposit is gone shows a dialog; after it is dismissed, the old
		// account data stays on the page.
		TextView message = dialog().findViewById(android.R.id.message);
		assertEquals("Депозит не найден", message.getText().toString());
		dialog().dismiss();
		assertTrue(texts(on(R.id.info)).contains("42102810000000000031"));
		activity.onBackPressed();
		Host.settle();
		// Refreshing the list then leaves no rows and shows the empty-state text instead.
		pullToRefresh(on(R.id.swipe_refresh_layout));
		assertTrue(texts(on(R.id.content)).isEmpty());
		assertTrue(texts(screen()).contains("Нет депозитов"));
	}

	@Test
	public void drawerOffersDepositsOnlyWhereTheBankAllows() {
		loginToMainPage();
		// Deposits are offered for the first organization; after picking the second (index 1 in
		// org_list), the same drawer entry is hidden.
		assertTrue(view(R.id.menu_deposits).getVisibility() == View.VISIBLE);
		click(R.id.current_org);
		ViewGroup orgs = view(R.id.org_list);
		orgs.getChildAt(1).performClick();
		Host.settle();
		assertEquals("АО «Северная звезда»", ((TextView) view(R.id.org)).getText().toString());
		assertFalse(view(R.id.menu_deposits).getVisibility() == View.VISIBLE);
	}

	/** The screen on top: the last fragment put into the content frame. */
	private View screen() {
		// Fragments below the top one keep their views, so lookups start from the view of the
		// fragment currently in content_frame.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T on(int id) {
		// The cast is unchecked: the caller's variable type decides, a wrong type fails with
		// ClassCastException at the assignment, and an absent id gives null.
		return (T) screen().findViewById(id);
	}

	private void openDeposits() {
		loginToMainPage();
		click(R.id.menu_deposits);
	}

	private void openDeposit(String name) {
		// Clicks every row whose texts include the name, then settles once, so the last matching
		// row's screen is the one opened.
		ViewGroup list = on(R.id.content);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name)) list.getChildAt(i).performClick();
		Host.settle();
	}

	/** The bank's own data for deposits, as the stand-in keeps it. */
	private JsonArray deposits() {
		// Reads the server's private "seed" object by reflection; Gson hands back the array
		// itself, so edits here change what the server answers next.
		return ReflectionHelpers.<JsonObject>getField(server, "seed").getAsJsonArray("deposits");
	}

	private JsonObject account(long depositId, int index) {
		// Linear search by the deposit's "id"; deposits() is read again each pass. index picks
		// from that deposit's depositAccountsList, and an unknown id fails the test with
		// AssertionError.
		for (int i = 0; i < deposits().size(); i++) {
			JsonObject d = deposits().get(i).getAsJsonObject();
			if (d.get("id").getAsLong() == depositId) return d.getAsJsonArray("depositAccountsList").get(index).getAsJsonObject();
		}
		throw new AssertionError("no deposit " + depositId);
	}

}
