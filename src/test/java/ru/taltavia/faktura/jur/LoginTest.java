package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends ScreenTest {

	@Test
	public void loginWithCodeReachesMainPage() {
		loginToMainPage();
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Иванов Иван Иванович", ((TextView) view(R.id.user)).getText().toString());
	}
}
