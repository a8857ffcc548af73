/*
 * Checks that a full login with the code reaches the main page, and that the key pair made at
 * login is 2048-bit RSA, read back through KeyStoreClient.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

import ru.taltavia.faktura.security.KeyStoreClient;

public class LoginTest extends ScreenTest {

	@Test
	public void loginWithCodeReachesMainPage() {
		loginToMainPage();
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Иванов Иван Иванович", ((TextView) view(R.id.user)).getText().toString());
	}

	/** The key pair made at login and sent to the bank is 2048-bit RSA. */
	@Test
	public void loginMakesA2048BitKey() throws Exception {
		loginToMainPage();
		// An RSA modulus's bit length equals the key size: 2048.
		assertEquals(2048, ((RSAPublicKey) KeyStoreClient.getAppPublicKey()).getModulus().bitLength());
	}
}
