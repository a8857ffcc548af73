/*
 * Tests drive the payments page of MainActivity through Robolectric: each test logs in, opens the
 * payments menu, switches the pager's tabs and reads each tab's rows by binding that tab's
 * RecyclerView adapter. Payments beyond the seeded ones are created over HTTP on the bank server's
 * JSON API, using an API session kept in a field. Dialogs are read as lists of their visible texts
 * with the times of states removed, and their buttons are pressed by label. Helpers call
 * Host.settle after each UI action before the next assertion reads the screen.
 */
package ru.taltavia.faktura.jur;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.stubs.Host;

/** Payments: the lists by state, a payment's detail and history, signing, revoking, deleting, group signing, warnings. */
public class PaymentsTest extends ScreenTest {

	/** Tab positions of the payments page. */
	private static final int PROCESSED = 0, TO_SIGN = 1, DRAFTS = 2, RETURNED = 3, WAIT = 4;

	/**
	 * JSESSIONID of the API login made by newPayment; it is null until the first call, and once
	 * set, post sends it as a cookie on every later request.
	 */
	private String session;

	/**
	 * Each row reads "number state" in the order the adapter gives, which is not sorted by number;
	 * the drafts tab is not checked here.
	 */
	@Test
	public void tabsListPaymentsByState() {
		openPayments();
		assertEquals(asList("101 Исполнен"), rows(PROCESSED));
		assertEquals(asList("105 Подготовлен", "104 Подготовлен", "106 Подготовлен"), rows(TO_SIGN));
		assertEquals(asList("102 Отказан банком"), rows(RETURNED));
		assertEquals(asList("103 Отправлен в банк", "107 Подписан"), rows(WAIT));
	}

	@Test
	public void listLoadsNextPageOnScrollAndNewPaymentsOnPull() throws IOException {
		// Creates 41 payments to sign on account 11, with sums 100 to 140.
		for (int i = 0; i < 41; i++) newPayment("11", String.valueOf(100 + i));
		openPayments();
		tab(TO_SIGN);
		RecyclerView list = list(TO_SIGN);
		// Only the first 40 rows load at first, although 44 payments await signing.
		assertEquals(40, rows(TO_SIGN).size());
		// Scrolling to the last bound row loads the next page: 41 new payments plus the 3 seeded
		// ones gives 44, with the seeded ones last, at positions 41 to 43.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		Host.settle();
		List<String> all = rows(TO_SIGN);
		assertEquals(44, all.size());
		assertEquals(asList("105 Подготовлен", "104 Подготовлен", "106 Подготовлен"), all.subList(41, 44));

		// This payment is created after the list has loaded, so it shows only after the pull; the
		// list is put back to its top first, and its parent is the swipe layout.
		long added = newPayment("11", "77");
		list.scrollToPosition(0);
		pullToRefresh((View) list.getParent());
		assertEquals(added + " Подготовлен", rows(TO_SIGN).get(0));
	}

	@Test
	public void draftsScrolledDownScrollUpOnPullInsteadOfRefreshing() {
		loginToMainPage();
		// Twelve local drafts with empty request values, enough that the list can be scrolled.
		for (int i = 0; i < 12; i++) {
			PaymentDraft draft = new PaymentDraft(PaymentType.TRANSFER_ORG);
			draft.setRequestValues(new ArrayList<>());
			PaymentDraftStorage.add(draft);
		}
		click(R.id.menu_payments);
		tab(DRAFTS);
		RecyclerView list = list(DRAFTS);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
		// SwipeRefreshLayout starts a refresh only while its child cannot scroll up, so this value
		// is checked at the top and again after scrolling to the last draft, index 11.
		assertFalse(swipe.canChildScrollUp());
		list.scrollToPosition(11);
		Host.settle();
		assertTrue(swipe.canChildScrollUp());
	}

	@Test
	public void detailAndListShowStateHistory() {
		openPayments();
		open(RETURNED, "102");
		// The detail's state view shows the state and the bank's reason for the refusal.
		assertEquals(asList("Отказан банком", "Неверно указан КПП получателя"), undated(screen(R.id.state)));
		// Clicking the state opens the full history, newest first.
		screen(R.id.state).performClick();
		Host.settle();
		List<String> history = asList("Отказан банком", "Неверно указан КПП получателя", "Отправлен в банк", "Подготовлен");
		assertEquals(history, dialogTexts());
		dialog().dismiss();

		activity.onBackPressed();
		Host.settle();
		// The row's state text in the list opens the same history dialog.
		row(RETURNED, "102").findViewById(R.id.state_text).performClick();
		Host.settle();
		assertEquals(history, dialogTexts());
	}

	@Test
	public void signRefusesWrongCodeThenSigns() {
		openPayments();
		open(TO_SIGN, "105");
		action("Подписать");
		// The confirmation dialog names the document's number and its sum.
		assertTrue(dialogTexts().toString().contains("для подписи документа №105 на сумму 7800.00 RUB"));
		// "0000" differs from CODE, so the bank refuses it and the payment stays unsigned.
		confirmCode("0000");
		assertEquals(asList("Неверный код подтверждения", "ОК"), dialogTexts());
		press("ОК");

		action("Подписать");
		confirmCode(CODE);
		assertEquals(asList("Подписано", "Платёж подписан", "ОК"), dialogTexts());
		press("ОК");
		// After signing, 105 leaves the to-sign tab and heads the waiting tab.
		assertEquals(asList("104 Подготовлен", "106 Подготовлен"), rows(TO_SIGN));
		assertEquals(asList("105 Подписан", "103 Отправлен в банк", "107 Подписан"), rows(WAIT));
	}

	@Test
	public void revokeNeedsReasonAndDeleteRemovesFromList() {
		openPayments();
		open(WAIT, "103");
		action("Отозвать");
		// Confirming with an empty reason is refused with a prompt instead of a request.
		press("Отозвать");
		assertEquals(asList("Укажите причину отзыва", "ОК"), dialogTexts());
		press("ОК");
		action("Отозвать");
		((EditText) dialog().findViewById(R.id.reason)).setText("Ошибка в реквизитах");
		press("Отозвать");
		assertEquals(asList("Отправлено", "Запрос на отзыв отправлен в банк", "ОК"), dialogTexts());
		press("ОК");
		assertEquals(asList("103 Отправлен отзыв", "107 Подписан"), rows(WAIT));
		row(WAIT, "103").findViewById(R.id.state_text).performClick();
		Host.settle();
		// The first three texts of the history are the new state, the user who asked and the
		// reason given.
		assertEquals(asList("Отправлен отзыв", "Иванов Иван Иванович", "Ошибка в реквизитах"), dialogTexts().subList(0, 3));
		dialog().dismiss();

		// open switches to the tab itself, so no tab call is needed before it.
		open(TO_SIGN, "104");
		action("Удалить");
		press("Удалить");
		assertEquals(asList("Удалено", "Платёж удалён", "ОК"), dialogTexts());
		press("ОК");
		assertEquals(asList("105 Подготовлен", "106 Подготовлен"), rows(TO_SIGN));
	}

	@Test
	public void leftListsStopListeningForUpdates() {
		openPayments();
		// Receivers registered for "update_payments" while the page is open; if the lists left
		// behind kept theirs, the count would grow after reopening.
		int listening = receivers("update_payments");
		activity.onBackPressed();
		Host.settle();
		click(R.id.menu_payments);
		assertEquals(listening, receivers("update_payments"));
	}

	@Test
	public void groupSignFlagsRefusedPaymentAndSignsTheRest() throws IOException {
		// Account 12 cannot cover 10 000 000, so this payment is flagged.
		long big = newPayment("12", "10000000");
		openPayments();
		checkAndSign(String.valueOf(big), "105", "104");
		// The sum is 10 000 000 plus 7 800 for 105 plus 12 300 for 104, which gives 10 020 100.
		assertEquals("3 платежа на сумму 10 020 100,00 ₽", ((TextView) screen(R.id.title)).getText().toString());
		click(R.id.sign_btn);
		RecyclerView list = (RecyclerView) screen(R.id.content);
		assertEquals(asList("Недостаточно средств на счёте 40702810000000000012 для документа №" + big),
				undated(list.getChildAt(0).findViewById(R.id.error)));
		assertFalse(list.getChildAt(1).findViewById(R.id.error).isShown());
		// Signing stays disabled while a flagged payment remains in the list.
		assertFalse(screen(R.id.sign_btn).isEnabled());

		// The flagged row's action removes it; idle then runs delayed tasks before the button is
		// checked.
		list.getChildAt(0).findViewById(R.id.action).performClick();
		idle();
		assertTrue(screen(R.id.sign_btn).isEnabled());
		screen(R.id.sign_btn).performClick();
		Host.settle();
		confirmCode(CODE);
		// The result can't be swiped away: no touch listener is left on its list.
		assertEquals(asList(), ReflectionHelpers.getField(list, "mOnItemTouchListeners"));
		assertEquals(asList("Отправлено", "Отправлено: 2 платежа на сумму 20 100,00 ₽", "ОК"), dialogTexts());
		press("ОК");
		// The refused payment stays to sign, and the two signed ones move to the waiting tab.
		assertEquals(asList(big + " Подготовлен", "106 Подготовлен"), rows(TO_SIGN));
		assertEquals(asList("105 Подписан", "104 Отправлен в банк", "103 Отправлен в банк", "107 Подписан"), rows(WAIT));
	}

	@Test
	public void groupSignReportsPaymentRefusedWhileSigning() throws IOException {
		// Account 12 has 360 000.00 free: each payment fits alone, but after the first 105 no longer does.
		long first = newPayment("12", "355000");
		openPayments();
		// The new payment is checked first, so it is sent before 105.
		checkAndSign(String.valueOf(first), "105");
		click(R.id.sign_btn);
		confirmCode(CODE);
		assertEquals(asList("Отправлено частично", "Отправлено: 1 платёж на сумму 355 000,00 ₽\n\nНе отправлено: 1 платёж", "Подробнее"),
				dialogTexts());
		press("Подробнее");
		// The details put the failed payments first, under a count and a delete button, each with
		// payee, sum, state and error; the sent ones follow.
		assertEquals(asList("С ошибкой: 1", "Удалить", "ООО «Поставка»", "7 800,00 ₽", "Подготовлен",
				"Недостаточно средств на счёте 40702810000000000012 для документа №105",
				"Отправлено: 1", "Удалить", "ООО «Поставка»", "355 000,00 ₽", "Подготовлен"), undated(screen(R.id.content)));
	}

	@Test
	public void duplicateWarnsBeforeSending() throws IOException {
		// Same sum and payee as the executed payment 101, so sending it raises the duplicate
		// warning.
		long copy = newPayment("11", "125000");
		openPayments();
		open(TO_SIGN, String.valueOf(copy));
		action("Отправить");
		// The warning's date is computed from today, since the expected date of 101 is 20 days
		// before the run.
		String day = LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		List<String> warning = asList("Похоже на повтор: платёж №101 от " + day
				+ " на ту же сумму тому же получателю уже в статусе «Исполнен». Продолжить?", "Отказаться", "Продолжить");
		assertEquals(warning, dialogTexts());
		press("Отказаться");

		// Refusing does not suppress the warning: a second send shows it again.
		action("Отправить");
		assertEquals(warning, dialogTexts());
		press("Продолжить");
		confirmCode(CODE);
		assertEquals(asList("Отправлено", "Платёж отправлен в банк", "ОК"), dialogTexts());
		press("ОК");
		assertEquals(copy + " Отправлен в банк", rows(WAIT).get(0));
	}

	// ---- helpers ----

	private void openPayments() {
		loginToMainPage();
		click(R.id.menu_payments);
	}

	/**
	 * Fragment now in content_frame; screen looks up ids only within it, not across the whole
	 * activity.
	 */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private View screen(int id) {
		return shown().getView().findViewById(id);
	}

	private void tab(int tab) {
		((TabLayout) screen(R.id.tabs)).getTabAt(tab).select();
		Host.settle();
	}

	private RecyclerView list(int tab) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
		// finds the tab's fragment directly.
		Fragment page = shown().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
		return page.getView().findViewById(R.id.recycler_view);
	}

	/** Each row of the tab's list as bound by its adapter: the number and the state's name. */
	private List<String> rows(int tab) {
		// A fresh holder is created and bound for every position, so rows outside the laid-out
		// area are read too; rows without a number view are skipped.
		RecyclerView list = list(tab);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			TextView number = holder.itemView.findViewById(R.id.number), state = holder.itemView.findViewById(R.id.state_text);
			// Keeps the second space-separated word of the number text, and the state with its
			// time removed.
			if (number != null) out.add(number.getText().toString().split(" ")[1] + " " + strip(state.getText().toString()));
		}
		return out;
	}

	private View row(int tab, String number) {
		tab(tab);
		int position = 0;
		while (!rows(tab).get(position).startsWith(number + " ")) position++;
		// The row is scrolled into place first, because findViewHolderForAdapterPosition returns
		// null for positions not laid out.
		list(tab).scrollToPosition(position);
		Host.settle();
		return list(tab).findViewHolderForAdapterPosition(position).itemView;
	}

	private void open(int tab, String number) {
		row(tab, number).performClick();
		Host.settle();
	}

	/** Clicks the payment's action button with this name on its detail screen. */
	private void action(String name) {
		ViewGroup actions = (ViewGroup) screen(R.id.payment_actions);
		for (int i = 0; i < actions.getChildCount(); i++)
			if (((TextView) actions.getChildAt(i).findViewById(R.id.action_text)).getText().toString().equals(name)) {
				actions.getChildAt(i).performClick();
				Host.settle();
				return;
			}
		// When no button matches, the failure lists the texts of the actions that are shown.
		throw new AssertionError("No action " + name + " in " + undated(actions));
	}

	/** Checks the rows of the payments to sign and opens group signing from the action mode. */
	private void checkAndSign(String first, String... more) {
		// A long click starts selection with the first payment, and plain clicks add the others.
		row(TO_SIGN, first).performLongClick();
		for (String number : more) row(TO_SIGN, number).performClick();
		// sign_btn is looked up in the whole activity rather than in the shown fragment.
		activity.findViewById(R.id.sign_btn).performClick();
		Host.settle();
	}

	private void press(String label) {
		// Only a button that is shown and whose text equals the label exactly is pressed.
		for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
			Button button = dialog().getButton(which);
			if (button != null && button.isShown() && button.getText().toString().equals(label)) {
				button.performClick();
				Host.settle();
				return;
			}
		}
		throw new AssertionError("No button " + label + " in " + dialogTexts());
	}

	/** How many receivers the app's local broadcasts of this action reach. */
	private int receivers(String action) {
		// Reads LocalBroadcastManager's private mActions map, from action to receiver records; an
		// action never registered counts as 0.
		Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mActions");
		return actions.containsKey(action) ? actions.get(action).size() : 0;
	}

	/** Runs the main looper's delayed tasks as well. */
	private static void idle() {
		// Advances the main looper clock by one second, running tasks posted with delays up to
		// that.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Host.settle();
	}

	private List<String> dialogTexts() {
		return undated(dialog().getWindow().getDecorView());
	}

	/** The texts shown in the view, without the times of states. */
	private static List<String> undated(View v) {
		List<String> out = new ArrayList<>();
		// A text that is only a time becomes empty after strip and is dropped.
		for (String text : texts(v)) if (!strip(text).isEmpty()) out.add(strip(text));
		return out;
	}

	private static String strip(String text) {
		// Removes an optional space followed by a "dd.mm.yyyy hh:mm" time, so "Отказан банком"
		// followed by a time becomes "Отказан банком".
		return text.replaceAll(" ?\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d", "");
	}

	/** A payment saved without signing from another device of the same user: from the account to ООО «Поставка». */
	private long newPayment(String account, String sum) throws IOException {
		// Logs in to the API once per test as device "demo-device" and keeps sessionId from
		// response.object.session.
		if (session == null)
			session = post("login", "login", LOGIN, "password", PASSWORD, "instanceId", "demo-device").getAsJsonObject("object")
					.getAsJsonObject("session").get("sessionId").getAsString();
		// Saves a transfer to payee C1 with saveRequest true and returns the new payment's id.
		return post("transferToOrganization", "payerAccountId", account, "payeeId", "C1", "sum", sum, "purpose", "Оплата по счёту",
				"saveRequest", "true").getAsJsonObject("object").get("id").getAsLong();
	}

	private JsonObject post(String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		// params are name and value pairs; only values are URL-encoded, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		// Same port as ScreenTest: the bank.port property, 8090 by default.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("bank.port", 8090)
				+ "/faktura/v1/json/" + path).openConnection();
		// setDoOutput makes HttpURLConnection send the form as a POST.
		c.setDoOutput(true);
		if (session != null) c.setRequestProperty("Cookie", "JSESSIONID=" + session);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// The "\\A" delimiter makes the whole body a single token.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return JsonParser.parseString(in.next()).getAsJsonObject().getAsJsonObject("response");
	}
}
