/*
 * Tests drive the payment form the server builds: control(key) finds a field by its server key,
 * type() enters text with focus moving in and out as a user's does, and pick() searches and takes
 * the first result. After sending or saving, confirmed() reads and closes the result dialog, and
 * rows() and drafts() flatten the payments list into "a|b|c|d" strings to compare. Screens below
 * the top one keep their views, so the lookups skip views that are not shown.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.faktura.jur.model.forms.FormLayout;
import ru.taltavia.faktura.jur.model.forms.TextboxControl;
import ru.taltavia.faktura.jur.model.forms.ValidateControl;
import ru.taltavia.stubs.Host;

/** New payments: the floating menu, the form and its rules, search, sending, drafts and repeating. */
public class NewPaymentTest extends ScreenTest {

	/**
	 * Formatted as day.month.year, zero-padded, as the list writes payment dates.
	 */
	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

	@Test
	public void floatingMenuOpensFormOfEachType() {
		openPayments();
		int[] buttons = {R.id.pay_own, R.id.pay_person, R.id.pay_agent, R.id.pay_utility};
		String[] titles = {"Между своими счетами", "Физическому лицу", "Контрагенту", "ЖКХ"};
		String[] second = {"Счёт зачисления", "ФИО получателя", "Получатель", "Поставщик услуг"};
		// Parallel arrays: index i gives the button, the expected title and the label of the
		// second control; the first control is the payer account for every type.
		for (int i = 0; i < buttons.length; i++) {
			newPayment(buttons[i]);
			assertEquals(titles[i], activity.getAb().getTitle().toString());
			assertEquals("Счёт списания", label(form().getChildAt(0)));
			assertEquals(second[i], label(form().getChildAt(1)));
			// Back to the list so the floating menu can open the next type.
			back();
		}
	}

	@Test
	public void paymentToContractorIsConfirmedByCodeAndListed() {
		openPayments();
		newPayment(R.id.pay_agent);
		pick("payeeId", "пост");
		assertEquals("ООО «Поставка»\n40702810100000000101", value("payeeId"));
		type(control("sum"), "1200");
		// The server's form works the VAT into the purpose when the sum changes.
		assertEquals("Оплата по счёту. В т.ч. НДС 20% - 200.00", value("purpose"));
		click(R.id.send_btn);
		confirmCode(CODE);
		assertEquals("Платёж отправлен в банк", confirmed());
		// The new payment is numbered 202; the list writes the sum with spaced thousands and a
		// comma, as "1 200,00 ₽".
		assertRow("№ 202 от " + TODAY + "|1 200,00 ₽|ООО «Поставка»|Отправлен в банк");
	}

	@Test
	public void paymentToPersonIsSavedWithoutCodeAndListedToSign() {
		openPayments();
		newPayment(R.id.pay_person);
		type(control("payee"), "Орлова Анна Сергеевна");
		type(control("payeeAccount"), "40817810500000000777");
		pick("payeeBankId", "восток");
		type(control("sum"), "500");
		// Saving instead of sending needs no code and leaves the payment in the prepared state.
		click(R.id.save_btn);
		assertEquals("Платёж сохранён", confirmed());
		assertRow("№ 202 от " + TODAY + "|500,00 ₽|Орлова Анна Сергеевна|Подготовлен");
	}

	@Test
	public void formRulesAndWrongCodeStopThePayment() {
		openPayments();
		newPayment(R.id.pay_agent);
		type(control("purpose"), "");
		type(control("sum"), "0");
		// With purpose emptied and sum 0, sending stops at the form rules: no dialog, and the send
		// button stays.
		click(R.id.send_btn);
		assertEquals("Заполните поле", error("payeeId"));
		assertEquals("Значение не меньше 0.01", error("sum"));
		assertEquals("Заполните поле", error("purpose"));
		// The payer account keeps its filled default, so it has no error.
		assertNull(error("payerAccountId"));
		assertTrue(!dialog().isShowing() && view(R.id.send_btn).isShown());

		pick("payeeId", "ромаш");
		type(control("sum"), "100");
		type(control("purpose"), "Оплата по счёту 5");
		click(R.id.send_btn);
		// "0000" is not CODE: the dialog holds only the refusal and its OK button.
		confirmCode("0000");
		assertEquals("[Неверный код подтверждения, ОК]", texts(dialog().getWindow().getDecorView()).toString());
		dialog().dismiss();
		back();
		// No numbered row for that payee, so nothing was sent; draft rows are skipped because they
		// do not start with "№".
		for (String row : rows()) assertFalse(row, row.startsWith("№") && row.contains("ООО «Ромашка»"));
	}

	@Test
	public void searchKeepsRecentQueriesUntilOneIsDeleted() {
		openPayments();
		newPayment(R.id.pay_agent);
		pick("payeeId", "техно");
		assertEquals("ООО «Техносфера»\n40702810500000000505", value("payeeId"));
		edit(control("payeeId")).performClick();
		Host.settle();
		// Opening the search again lists recent queries under a heading, with the query used by
		// pick().
		assertEquals("[Недавние запросы, техно]", texts(shown(R.id.content)).toString());
		View recent = find(shown(R.id.content), "техно");
		// A long press on a recent query does not fill the search field; it asks whether to
		// delete, and yes removes the entry.
		longPress(recent);
		assertEquals("", findSearchView(activity.getWindow().getDecorView()).getQuery().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(texts(shown(R.id.content)).contains("техно"));
	}

	@Test
	public void searchResultsStayWhenASpaceFollowsTheQuery() {
		openPayments();
		newPayment(R.id.pay_agent);
		edit(control("payeeId")).performClick();
		Host.settle();
		SearchView search = findSearchView(activity.getWindow().getDecorView());
		// The query is submitted first, then a trailing space is added without submitting; the
		// single result must remain.
		search.setQuery("техно", true);
		Host.settle();
		search.setQuery("техно ", false);
		Host.settle();
		assertEquals("[ООО «Техносфера»\n40702810500000000505]", texts(shown(R.id.content)).toString());
	}

	@Test
	public void maskedAccountClearsTheSelectedDigitsAndTakesOneTypedAtItsEnd() {
		// Gives the third field of the person-transfer form in the server's form JSON a mask
		// before the form opens; each "_" is a digit slot and the other signs are fixed.
		JsonObject account = ReflectionHelpers.<JsonObject>getField(server, "forms").getAsJsonObject("TRANSFER_NATURAL_PERSON")
				.getAsJsonArray("fields").get(2).getAsJsonObject();
		account.addProperty("mask", "(_____.___._.____._______)");
		openPayments();
		newPayment(R.id.pay_person);
		EditText edit = edit(control("payeeAccount"));
		edit.requestFocus();
		edit.setText("40817810500000000777");
		// Masked, the number reads "(40817.810.5.0000.0000777)"; positions 2 to 3 hold "08", and
		// deleting them leaves two blank slots.
		edit.getText().delete(2, 4);
		assertEquals("(4__17.810.5.0000.0000777)", edit.getText().toString());
		// Index 25 is just before ")", after the last slot: the typed 5 takes the last digit's
		// place, and the value keeps only the digits, 18 of them.
		edit.getText().insert(25, "5");
		assertEquals("(4__17.810.5.0000.0000775)", edit.getText().toString());
		assertEquals("417810500000000775", control("payeeAccount").getValue());
	}

	@Test
	public void draftIsSavedListedReopenedAndDeleted() {
		openPayments();
		newPayment(R.id.pay_agent);
		pick("payeeId", "строй");
		type(control("sum"), "700");
		// Leaving a filled form saves it as a draft; its row is type, sum, payee and "Черновик от"
		// with a time.
		back();
		assertEquals("Черновик сохранён", ShadowToast.getTextOfLatestToast());
		String draft = "Контрагенту|700,00 ₽|АО «Стройресурс»|Черновик от ";
		assertTrue(drafts().toString(), drafts().get(0).startsWith(draft));

		find(view(R.id.content_frame), "Контрагенту").performClick();
		Host.settle();
		assertEquals("АО «Стройресурс»\n40702810200000000202", value("payeeId"));
		// The form shows the sum with a point, "700.00", while the list uses a comma.
		assertEquals("700.00", value("sum"));
		back();

		// Drafts are kept for the login through logout and a new start.
		click(R.id.menu_logout);
		launch();
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		click(R.id.menu_payments);
		assertTrue(drafts().toString(), drafts().get(0).startsWith(draft));

		// Deletes the first draft row found, the only one here.
		find(view(R.id.content_frame), "Удалить").performClick();
		Host.settle();
		assertTrue(drafts().toString(), drafts().isEmpty());
	}

	@Test
	public void draftsAreKeptPerClient() {
		openPayments();
		newPayment(R.id.pay_utility);
		pick("payeeId", "водок");
		back();
		// No sum was typed, so the utility draft lists 0,00 ₽.
		assertTrue(drafts().toString(), drafts().get(0).startsWith("ЖКХ|0,00 ₽|ГУП «Городской водоканал»"));
		switchOrganization("АО «Северная звезда»");
		// Drafts belong to the organization: the second one has none, and switching back shows the
		// first one's draft again.
		assertTrue(drafts().toString(), drafts().isEmpty());
		switchOrganization("ООО «Вектор»");
		assertTrue(drafts().toString(), drafts().get(0).startsWith("ЖКХ|0,00 ₽|ГУП «Городской водоканал»"));
	}

	@Test
	public void paymentIsRepeatedFromItsCopy() {
		openPayments();
		find(view(R.id.content_frame), "№ 101 от").performClick();
		Host.settle();
		find(view(R.id.content_frame), "Копировать").performClick();
		Host.settle();
		assertEquals("ООО «Поставка»\n40702810100000000101", value("payeeId"));
		// The copy fills the form from payment № 101; the sum shows spaced thousands and a point.
		assertEquals("125 000.00", value("sum"));
		click(R.id.send_btn);
		confirmCode(CODE);
		confirmed();
		assertRow("№ 202 от " + TODAY + "|125 000,00 ₽|ООО «Поставка»|Отправлен в банк");
	}

	// ---- helpers ----

	private void openPayments() {
		loginToMainPage();
		click(R.id.menu_payments);
	}

	private void newPayment(int button) {
		click(R.id.fab_expand_menu_button);
		click(button);
	}

	private void switchOrganization(String name) {
		((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		click(R.id.current_org);
		find(view(R.id.org_list), name).performClick();
		Host.settle();
		click(R.id.menu_payments);
	}

	private void back() {
		activity.onBackPressed();
		Host.settle();
	}

	private FormLayout form() {
		return view(R.id.form_layout);
	}

	private ValidateControl control(String key) {
		return form().getValidateControl(key);
	}

	private static EditText edit(ValidateControl control) {
		// Each control keeps its EditText under R.id.value.
		return (EditText) control.findViewById(R.id.value);
	}

	private String value(String key) {
		return edit(control(key)).getText().toString();
	}

	/** Types into a text control as a user does: focus, text, then focus leaves it. */
	private void type(ValidateControl control, String text) {
		EditText edit = edit(control);
		edit.requestFocus();
		edit.setText(text);
		// Focus moves to the form and leaves the field, so focus-loss listeners run; the VAT text
		// depends on this, and settling lets any resulting request finish.
		form().requestFocus();
		edit.clearFocus();
		Host.settle();
	}

	/** Holds a finger on the view past the long-press time, then lifts it. */
	private static void longPress(View v) {
		long down = SystemClock.uptimeMillis();
		// The touch goes down at (1,1); idling past the long-press timeout plus 100 ms lets the
		// pending long-click check run before the finger lifts.
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		Host.settle();
	}

	/** Opens the control's search, asks the server and picks the first item found. */
	private void pick(String key, String query) {
		edit(control(key)).performClick();
		Host.settle();
		findSearchView(activity.getWindow().getDecorView()).setQuery(query, true);
		Host.settle();
		((ViewGroup) shown(R.id.content)).getChildAt(0).performClick();
		Host.settle();
	}

	/** The error shown under the control, or null. */
	private String error(String key) {
		TextView error = (TextView) control(key).findViewById(R.id.error);
		// The error view stays in the control but is hidden while the value passes, so null means
		// no error.
		return error.isShown() ? error.getText().toString() : null;
	}

	/** The message of the dialog shown after a payment is done; its button closes the form. */
	private String confirmed() {
		Dialog dialog = dialog();
		// The message is read before the button, because the button closes the dialog and the
		// form.
		String message = text(dialog.findViewById(R.id.message));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		return message;
	}

	private void assertRow(String row) {
		List<String> rows = rows();
		// The failure message adds every text on screen after the rows, to show what was there.
		assertTrue(rows.toString() + texts(activity.getWindow().getDecorView()), rows.contains(row));
	}

	/** Draft rows on the screen. */
	private List<String> drafts() {
		List<String> drafts = new ArrayList<>();
		// Sent and saved payments start with "№", so every other row is a draft.
		for (String row : rows()) if (!row.startsWith("№")) drafts.add(row);
		return drafts;
	}

	/** Payment rows on the screen: number, amount, payee and state (without its time). */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		collectRows(view(R.id.content_frame), rows);
		return rows;
	}

	private static void collectRows(View v, List<String> rows) {
		if (!v.isShown()) return;
		// Each shown tag_operation view is one row, its texts joined with "|" and its last text
		// the state.
		if (v.getId() == R.id.tag_operation) {
			List<String> t = texts(v);
			String state = t.get(t.size() - 1);
			// A state followed by a space, a dd.mm.yyyy date, a space and the rest keeps only the
			// state; draft states keep their time, as the draft assertions match with startsWith.
			t.set(t.size() - 1, state.startsWith("Черновик") ? state : state.replaceAll(" \\d\\d\\.\\d\\d\\.\\d{4} .*", ""));
			rows.add(String.join("|", t));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectRows(((ViewGroup) v).getChildAt(i), rows);
		}
	}

	/** The shown view holding a text that starts with the given one, made clickable as a row. */
	private static View find(View v, String start) {
		if (!v.isShown()) return null;
		// Depth-first, the first shown TextView whose text starts with start is returned.
		if (v instanceof TextView && text(v).startsWith(start)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), start);
				// If the found view is not clickable and this parent is, the parent is returned
				// instead; repeated upward, this gives the nearest clickable ancestor, or the
				// TextView itself when none is clickable.
				if (found != null) return found.isClickable() || !v.isClickable() ? found : v;
			}
		}
		return null;
	}

	private static SearchView findSearchView(View v) {
		// Visibility is not checked: the first SearchView in depth-first order is returned.
		if (v instanceof SearchView) return (SearchView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SearchView found = findSearchView(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The shown view with the id: other screens below keep their views. */
	@SuppressWarnings("unchecked")
	private <T extends View> T shown(int id) {
		// Searching from the decor view and skipping hidden subtrees returns the copy on the
		// visible screen.
		return (T) shown(activity.getWindow().getDecorView(), id);
	}

	private static View shown(View v, int id) {
		if (!v.isShown()) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = shown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String label(View control) {
		// Text boxes show their label as a hint; other controls keep it in a TextView under
		// R.id.name.
		if (control instanceof TextboxControl) return ((TextboxControl) control).getHint();
		return text(control.findViewById(R.id.name));
	}
}
