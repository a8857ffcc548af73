/*
 * Tests the login-and-password screen: the saved login offered on the next start, one message for
 * each missing field and for a wrong password, and the forgot-password path to contacts.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntryLoginTest extends EntryTest {

	@Test
	public void nextStartOffersSavedLoginAndNeedsNoCode() {
		launch();
		// A fresh install has no saved login.
		assertEquals("", text(R.id.login));
		loginToMainPage();
		restart();
		assertEquals(LOGIN, text(R.id.login));
		// With the login saved, focus goes straight to the password field.
		assertTrue(view(R.id.password).isFocused());
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		// The device is known now: no code, and the skipped PIN is not offered again.
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Иванов Иван Иванович", text(R.id.user));
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreShown() {
		launch();
		click(R.id.sign_in);
		// Each case has its own message: both empty, password empty, and login empty.
		assertEquals(string(R.string.no_login_and_password), message());
		type(R.id.login, LOGIN);
		click(R.id.sign_in);
		assertEquals(string(R.string.password_alert_hint), message());
		type(R.id.login, "");
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		assertEquals(string(R.string.login_alert_hint), message());
		type(R.id.login, LOGIN);
		// "Demo12345" is not the seeded password, so the server refuses it and sign-in stays
		// shown.
		type(R.id.password, "Demo12345");
		click(R.id.sign_in);
		assertEquals("Неверный логин или пароль", message());
		assertTrue(view(R.id.sign_in).isShown());
	}

	@Test
	public void forgotPasswordOpensContacts() {
		launch();
		click(R.id.forgot_password_link);
		// Forgot password shows a message first; its positive button opens the bank contacts.
		assertEquals(string(R.string.forgot_password_message), message());
		positive();
		// Before any login the app knows no bank, so its contacts say so.
		assertEquals(string(R.string.no_info_from_bank), text(R.id.empty_text));
		assertFalse(view(R.id.sign_in).isShown());
	}
}
