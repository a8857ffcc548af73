/*
 * Follows the accounts from the main page's totals: the account list with numbers and balances,
 * one account's balances and motions, and a single operation. It also covers sharing an account's
 * details, hiding closed accounts, and the filter's account chooser reading a cached list. Each
 * test reads the texts of the fragment on top after each tap.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.stubs.Host;

public class AccountsListTest extends AccountsScreen {

	/** From the main page's totals to the list of accounts, then to one account. */
	private void openAccount(String name) {
		loginToMainPage();
		tap(view(R.id.totals_view), "Остаток на счетах");
		tap(top().getView(), name);
	}

	@Test
	public void accountsThenAccountStatementThenOperation() {
		loginToMainPage();
		tap(view(R.id.totals_view), "Остаток на счетах");
		// Each account contributes three texts in order: its name, its formatted number, and its
		// balance with the currency sign.
		assertEquals(Arrays.asList("Расчётный счёт", "407 02 810 0 0000 0000011", "2 105 850,00 ₽",
				"Резервный счёт", "407 02 810 0 0000 0000012", "380 000,00 ₽",
				"Валютный счёт", "407 02 840 0 0000 0000013", "16 300,00 $"), texts(top().getView()));
		tap(top().getView(), "Резервный счёт");
		List<String> detail = texts(top().getView());
		// Planned: 380 000 less the prepared 7 800 (№105) and 20 000 (№107).
		assertEquals(Arrays.asList("Текущий остаток", "380 000,00 ₽", "Плановый остаток", "352 200,00 ₽",
				"Подготовлено", "27 800,00 ₽"), detail.subList(0, 6));
		// Only motions of the opened account are listed.
		assertEquals(Arrays.asList("120", "7"), motionNumbers(top().getView()));
		tap(top().getView(), "Платёжное поручение № 7");
		List<String> operation = texts(top().getView());
		assertTrue(operation.toString(), operation.containsAll(Arrays.asList("– 20 000,00 ₽",
				"ИП Петров Алексей Андреевич", "Оплата услуг по счёту 3. НДС не облагается")));
	}

	@Test
	public void accountDetailsAreSharedAsText() {
		openAccount("Резервный счёт");
		menu(R.id.props_item);
		menu(R.id.share_button);
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		// The share intent arrives wrapped in a chooser; the sending intent is the chooser's
		// EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Реквизиты счёта ООО «Вектор»", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Владелец: ООО «Вектор»\nИНН: 7701234567\nКПП: 770101001\nНомер счёта: 407 02 810 0 0000 0000012"
				+ "\nНазвание: Резервный счёт\nВалюта: Российский рубль (RUB)\n\nБанк: Банк «Талтавия»\nБИК: 044525999"
				+ "\nКорр. счёт: 30101810400000000999", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void closedAccountsAreShownOnlyWhenChosen() {
		// Stored preferences are cleared so the test starts without saved settings.
		FakturaApp.getPrefs().edit().clear().commit();
		loginToMainPage();
		click(R.id.current_org);
		((android.view.ViewGroup) view(R.id.org_list)).getChildAt(1).performClick();
		Host.settle();
		click(R.id.menu_accounts);
		assertFalse(texts(top().getView()).contains("Закрытый счёт"));
		menu(R.id.filter_btn);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the first item and closing with the negative button makes the closed account
		// appear.
		Shadows.shadowOf(dialog).clickOnItem(0);
		dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(texts(top().getView()).contains("Закрытый счёт"));
	}

	@Test
	public void accountChooserOfTheFilterTakesTheListCachedForTheClient() {
		loginToMainPage();
		tap(view(R.id.totals_view), "Остаток на счетах");
		// Renamed at the bank after the list was loaded: the cached list still has the old name.
		Map<Long, JsonObject> accounts = ReflectionHelpers.getField(server, "accounts");
		accounts.get(12L).addProperty("name", "Новое имя");
		activity.onBackPressed();
		Host.settle();
		allOperations();
		menu(R.id.filter_btn);
		view(R.id.account).findViewById(R.id.container).performClick();
		Host.settle();
		// The old name still shows, so the chooser did not load the accounts again.
		assertTrue(texts(dialogView()).contains("Резервный счёт"));
	}
}
