/*
 * Tests settings and passwords against the bank server: the settings PIN entry stays enabled until
 * a PIN is set, and only then does the fingerprint entry enable. The seeded novice user is sent to
 * a password change after login, where the new password must be repeated and the old one must be
 * right.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends EntryTest {

	private static final String NOVICE = "novice";

	@Test
	public void pinEntriesFollowWhetherPinIsSet() {
		loginToMainPage();
		click(R.id.menu_settings);
		assertTrue(view(R.id.pin_block).isEnabled());
		assertFalse(view(R.id.fingerprint_block).isEnabled());
		click(R.id.pin_block);
		// The PIN is entered twice, the second time to confirm it.
		pin("2580");
		pin("2580");
		assertTrue(view(R.id.pin_block).isShown());
		assertFalse(view(R.id.pin_block).isEnabled());
		assertTrue(view(R.id.fingerprint_block).isEnabled());
	}

	/** The seed's novice must change the password at the first login. */
	@Test
	public void newPasswordIsTheOneThatLogsIn() {
		toChangePassword();
		type(R.id.old_password, "Start123");
		type(R.id.new_password, "Fresh456");
		type(R.id.re_enter_new_password, "Fresh45");
		// A repeat that differs keeps the button disabled and shows the negative result.
		assertFalse(view(R.id.change_password).isEnabled());
		assertTrue(view(R.id.negative_result).isShown());
		type(R.id.re_enter_new_password, "Fresh456");
		assertTrue(view(R.id.positive_result).isShown());
		click(R.id.change_password);
		assertEquals(string(R.string.change_success), ShadowToast.getTextOfLatestToast());
		click(R.id.pin_code_cancel);
		click(R.id.menu_logout);
		// The old password no longer logs in.
		signIn("Start123");
		assertEquals("Неверный логин или пароль", message());
		dialog().dismiss();
		signIn("Fresh456");
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Петрова Анна Сергеевна", text(R.id.user));
	}

	@Test
	public void wrongOldPasswordRefused() {
		toChangePassword();
		// The button is disabled while the fields are empty.
		assertFalse(view(R.id.change_password).isEnabled());
		type(R.id.old_password, "Start124");
		type(R.id.new_password, "Fresh456");
		type(R.id.re_enter_new_password, "Fresh456");
		click(R.id.change_password);
		assertEquals("Неверный текущий пароль", message());
		// The refusal leaves the change screen open.
		assertTrue(view(R.id.change_password).isShown());
	}

	private void toChangePassword() {
		launch();
		signIn("Start123");
		confirmCode(CODE);
		assertTrue(view(R.id.re_enter_new_password).isShown());
	}

	private void signIn(String password) {
		type(R.id.login, NOVICE);
		type(R.id.password, password);
		click(R.id.sign_in);
	}
}
