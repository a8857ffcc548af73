/*
 * Launching the app as a new install shows the login field, the password field and the sign-in
 * button.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends ScreenTest {

	@Test
	public void startShowsLoginScreen() {
		launch();
		assertTrue(view(R.id.login).isShown());
		assertTrue(view(R.id.password).isShown());
		assertTrue(view(R.id.sign_in).isShown());
	}
}
