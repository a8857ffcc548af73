/*
 * Covers the confirmation-code dialog after a first sign-in from a new device: its server-made
 * text, refusal of a wrong code, and the timers that enable retry and mark the code expired.
 * signIn fills the shared LOGIN and PASSWORD and presses sign-in, which leaves the code dialog on
 * top for each test.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ru.taltavia.stubs.Host;

public class EntryCodeTest extends EntryTest {

	private void signIn() {
		launch();
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
	}

	@Test
	public void codeStepShowsServerTextAndRefusesWrongCode() {
		signIn();
		// The message ends with the code as the server puts it, so comparing with CODE ties the
		// dialog text to the seed.
		assertEquals("Введите код подтверждения для входа с нового устройства. Код на стенде: " + CODE,
				((android.widget.TextView) dialog().findViewById(R.id.message)).getText().toString());
		confirmCode("4321");
		assertEquals("Неверный код подтверждения", message());
		assertTrue(view(R.id.sign_in).isShown());
	}

	@Test
	public void codeExpiresAndRetryAsksAgain() {
		signIn();
		AlertDialog first = dialog();
		View retry = first.findViewById(R.id.retry), expired = first.findViewById(R.id.expired);
		assertTrue(retry.isShown());
		assertFalse(retry.isEnabled());
		// Retry is enabled after 30 s of main-looper time; the expiry note appears only after a
		// further 270 s, 300 s in all.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(retry.isEnabled());
		assertFalse(expired.isShown());
		ShadowLooper.idleMainLooper(270, TimeUnit.SECONDS);
		assertTrue(expired.isShown());
		retry.performClick();
		Host.settle();
		AlertDialog second = dialog();
		// Retry opens a new dialog instance whose timers start over: retry disabled again and
		// expiry hidden.
		assertTrue(second != first && second.isShowing());
		assertFalse(second.findViewById(R.id.retry).isEnabled());
		assertFalse(second.findViewById(R.id.expired).isShown());
		confirmCode(CODE);
		// The right code moves on to setting a PIN.
		assertEquals(string(R.string.pin_code_hint_enter_set), text(R.id.pin_text_hint));
	}
}
