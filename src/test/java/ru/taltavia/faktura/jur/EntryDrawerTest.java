/*
 * Tests of the side drawer after login: switching organization reloads totals and accounts, an
 * unknown first bank is passed over, logout, and two ways a session ends (an idle timeout and a
 * restarted server). reseed edits the seed text and restarts the server before login.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.stubs.BankServer;
import ru.taltavia.stubs.Host;

public class EntryDrawerTest extends EntryTest {

	@Test
	public void pickedOrganisationReloadsPages() {
		loginToMainPage();
		assertEquals("ООО «Вектор»", text(R.id.org));
		assertEquals("Банк «Талтавия»", text(R.id.bank));
		// screenText puts each shown text on its own line: the heading, then one total per
		// currency.
		assertEquals("Остаток на счетах\n2 485 850,00 ₽\n16 300,00 $\n", screenText(view(R.id.totals_view)));
		click(R.id.current_org);
		RecyclerView list = view(R.id.org_list);
		// The seed has two organizations, each a row of org_list.
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).performClick();
		Host.settle();
		assertEquals("АО «Северная звезда»", text(R.id.org));
		assertEquals("Остаток на счетах\n673 500,00 ₽\n", screenText(view(R.id.totals_view)));
		click(R.id.menu_accounts);
		assertTrue(screenText(activity.getWindow().getDecorView()).contains("407 02 810 0 0000 0000021\n673 500,00 ₽"));
	}

	/** The first organization's first bank is not in the bank list: its next bank is current. */
	@Test
	public void unlistedFirstBankIsPassedOver() throws Exception {
		// The text must match the seed exactly; if it does not, replace changes nothing and the
		// test runs on the default data. Bank 3 is placed before bank 1.
		reseed("\"770101001\", \"banks\": [1]", "\"770101001\", \"banks\": [3, 1]");
		loginToMainPage();
		assertEquals("ООО «Вектор»", text(R.id.org));
		assertEquals("Банк «Талтавия»", text(R.id.bank));
	}

	@Test
	public void logoutReturnsToEntryScreen() {
		loginToMainPage();
		click(R.id.menu_logout);
		assertFalse(AbstractSession.logged());
		assertEquals(LOGIN, text(R.id.login));
		assertEquals("", text(R.id.password));
	}

	@Test
	public void expiredSessionReturnsToEntryScreen() {
		loginToMainPage();
		// 600 s of idle main-looper time runs out the session, which shows the toast and returns
		// to sign-in.
		ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
		Host.settle();
		assertEquals(string(R.string.session_expired), ShadowToast.getTextOfLatestToast());
		assertFalse(AbstractSession.logged());
		assertTrue(view(R.id.sign_in).isShown());
	}

	@Test
	public void sessionForgottenByServerReturnsToEntryScreen() throws Exception {
		loginToMainPage();
		// A new server on the same port (system property "bank.port", default 8090) keeps no
		// sessions, so opening accounts meets an expired session.
		server.stop();
		server = BankServer.start(Integer.getInteger("bank.port", 8090));
		click(R.id.menu_accounts);
		assertEquals(string(R.string.session_expired), ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.sign_in).isShown());
	}
}
