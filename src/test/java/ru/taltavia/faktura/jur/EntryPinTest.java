/*
 * Tests the app PIN: setting it after login (enter, then repeat), a repeat that differs, three
 * wrong entries, and leaving the PIN screen. pinDevice marks the device as one with DEVICE_PIN
 * set, and pin() taps one digit key per character.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.taltavia.faktura.network.AbstractSession;

public class EntryPinTest extends EntryTest {

	@Test
	public void pinSetAfterLoginLogsInOnNextStart() {
		login();
		assertEquals(string(R.string.pin_code_hint_enter_set), text(R.id.pin_text_hint));
		pin("2580");
		// The first entry is kept and the same digits must be repeated.
		assertEquals(string(R.string.pin_code_hint_enter_repeat), text(R.id.pin_text_hint));
		pin("2580");
		assertEquals(string(R.string.pin_code_success), ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.totals_view).isShown());
		restart();
		assertEquals(string(R.string.pin_code_hint_enter), text(R.id.pin_text_hint));
		pin("2580");
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Иванов Иван Иванович", text(R.id.user));
	}

	@Test
	public void differentRepeatIsRefused() {
		login();
		pin("2580");
		pin("2581");
		// A repeat that differs shows a message and returns to the first entry.
		assertEquals(string(R.string.pin_code_hint_enter_wrong), message());
		assertEquals(string(R.string.pin_code_hint_enter_set), text(R.id.pin_text_hint));
	}

	@Test
	public void wrongPinCountsDownThenSendsToLogin() {
		pinDevice();
		launch();
		// Each of 1112, 1113 and 1114 differs from "1111": attempts go 2, then 1, and the third
		// miss resets the PIN and shows the login screen with the saved login.
		pin("1112");
		assertEquals("Неверный PIN-код. Осталось попыток: 2", message());
		pin("1113");
		assertEquals("Неверный PIN-код. Осталось попыток: 1", message());
		pin("1114");
		assertEquals("PIN-код введён неверно 3 раза и сброшен. Войдите по логину и паролю", message());
		assertEquals(LOGIN, text(R.id.login));
	}

	@Test
	public void leavingPinScreenDeletesPin() {
		pinDevice();
		launch();
		// Cancelling asks for confirmation; after it the PIN is gone, so a restart shows sign-in,
		// not the PIN pad.
		click(R.id.pin_code_cancel);
		assertEquals(string(R.string.pin_code_cancel_text), message());
		positive();
		assertEquals(LOGIN, text(R.id.login));
		assertFalse(AbstractSession.logged());
		restart();
		assertTrue(view(R.id.sign_in).isShown());
	}
}
