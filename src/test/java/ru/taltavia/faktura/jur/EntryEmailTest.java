/*
 * Tests the e-mail poll the bank asks for after login when the seed's gatherEmployeeEmail is HARD:
 * address checks, saving, and declining. The @Before step reseeds, makes the device a PIN device,
 * launches and enters DEVICE_PIN, so each test starts on the e-mail form.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class EntryEmailTest extends EntryTest {

	/** The server again, from the seed with the bank's e-mail poll made HARD (the seed's SOFT asks nobody). */
	@Before
	public void bankAsksForEmail() throws Exception {
		reseed("\"gatherEmployeeEmail\": \"SOFT\"", "\"gatherEmployeeEmail\": \"HARD\"");
		pinDevice();
		launch();
		pin(DEVICE_PIN);
	}

	private String saved() {
		// The summary dialog shown after sending or declining keeps its text under custom_message.
		return ((TextView) dialog().findViewById(R.id.custom_message)).getText().toString();
	}

	@Test
	public void emailIsCheckedAndSaved() {
		assertEquals("Вы администратор организации ООО «Вектор». Адрес будет использоваться для этой организации.",
				text(R.id.warning_text));
		TextInputLayout layout = view(R.id.email_layout);
		click(R.id.send_btn);
		assertEquals(string(R.string.email_empty_error), layout.getError().toString());
		type(R.id.email, "boss.vector.ru");
		click(R.id.send_btn);
		assertEquals(string(R.string.check_value), layout.getError().toString());
		type(R.id.email, "boss@vector.ru");
		click(R.id.send_btn);
		assertEquals("Банк «Талтавия» будет присылать уведомления для всех организаций на адрес boss@vector.ru."
				+ "\n\nОрганизация, где вы администратор: ООО «Вектор».", saved());
		// Closing the summary leads on to the main page with totals.
		positive();
		assertTrue(view(R.id.totals_view).isShown());
		// The server keeps the address, so the next login asks no more.
		restart();
		pin(DEVICE_PIN);
		assertTrue(view(R.id.totals_view).isShown());
	}

	@Test
	public void emailDeclinedAfterWarning() {
		click(R.id.decline_btn);
		// Declining first shows a warning; accepting it leads to the summary for the organization.
		assertEquals(string(R.string.email_warning_text), message());
		positive();
		assertEquals("Уведомления для организации ООО «Вектор» отправляться не будут.", saved());
		positive();
		assertTrue(view(R.id.totals_view).isShown());
	}
}
