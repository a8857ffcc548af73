/*
 * Each test points Request's base URL somewhere, signs in and reads the dialog message; the URL is
 * static, so @Before saves it and @After restores it for the tests that follow.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.taltavia.faktura.network.request.Request;

/** What the user is told when the bank can't be reached or answers with an HTTP error. */
public class NetworkErrorTest extends EntryTest {

	private String standIn;

	@Before
	public void rememberStandIn() {
		standIn = Request.getBaseUrl();
	}

	@After
	public void backToStandIn() {
		Request.setBaseUrl(standIn);
	}

	private String signInAt(String baseUrl) {
		launch();
		Request.setBaseUrl(baseUrl);
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		return message();
	}

	@Test
	public void noServerListeningIsNoNetwork() {
		server.stop();
		// With the server stopped, the connection fails and the no-network message is shown.
		String shown = signInAt(standIn);
		assertEquals(string(R.string.error_no_network), shown);
	}

	@Test
	public void httpErrorIsServerError() {
		// Adding "old/" keeps the server reachable but asks for a path it answers with an HTTP
		// error, shown as a server error.
		String shown = signInAt(standIn + "old/");
		assertEquals(string(R.string.error_server), shown);
	}
}
