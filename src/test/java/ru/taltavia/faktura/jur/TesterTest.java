/*
 * Tests the testing screen that sets Request's base URL. Picking the listed test URL and adding an
 * address through a dialog both change it, and a malformed address is refused on the field. When a
 * PIN is set, picking a URL asks to delete the PIN, then clears the instance id and the PIN flag.
 * keepUrl and restoreUrl save and restore the base URL around each test, because it is static in
 * Request and changing it would affect later tests in the same JVM.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.ui.fragment.EntryFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.stubs.Host;

/**
 * The drawer shows the test screen only in a build whose serviceUrl is its testUrl; this build's
 * is the prod one, fixed in Request when the class loads, so the tests open the screen through
 * the drawer item's own handler as the drawer would.
 */
public class TesterTest extends EntryTest {

	/**
	 * Base URL before the test, pointing at the port the server runs on.
	 */
	private String standIn;

	@Before
	public void keepUrl() {
		standIn = Request.getBaseUrl();
	}

	@After
	public void restoreUrl() {
		Request.setBaseUrl(standIn);
	}

	@Test
	public void pickOrAddServerUrl() {
		launch();
		// The item is hidden in this build, so menuItemClick is called directly.
		assertEquals(View.GONE, view(R.id.menu_testing).getVisibility());
		activity.menuItemClick(R.id.menu_testing);
		Host.settle();
		String testUrl = string(R.string.testUrl);
		row(testUrl).performClick();
		Host.settle();
		assertEquals(testUrl, Request.getBaseUrl());
		assertTrue(row(testUrl).findViewById(R.id.check).isShown());
		// With no PIN set, picking a URL shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		row(string(R.string.test_button_add)).performClick();
		Host.settle();
		EditText input = input();
		assertEquals("http://", input.getText().toString());
		// An address with a space and no scheme gets the wrong-URL error on the field.
		input.setText("127.0.0.1 faktura");
		ok();
		assertEquals(string(R.string.test_wrong_url), input.getError().toString());
		// Entering the saved URL selects it and moves the check mark off the test URL.
		input.setText(standIn);
		ok();
		assertEquals(standIn, Request.getBaseUrl());
		assertTrue(row(standIn).findViewById(R.id.check).isShown());
		assertFalse(row(testUrl).findViewById(R.id.check).isShown());
		activity.onBackPressed();
		Host.settle();
		// Logging in works against the entered address.
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		confirmCode(CODE);
		assertTrue(view(R.id.pin_code_cancel).isShown());
	}

	@Test
	public void pickingUrlResetsPinAndInstance() {
		pinDevice();
		launch();
		// With a PIN set, the launch shows the PIN pad.
		assertTrue(view(R.id.digit_one).isShown());
		activity.menuItemClick(R.id.menu_testing);
		Host.settle();
		row(string(R.string.testUrl)).performClick();
		Host.settle();
		assertEquals(string(R.string.test_message_delete_pin), message());
		// Confirming clears the instance id and the PIN flag and returns to the password login.
		positive();
		assertNull(Session.getInstanceId());
		assertFalse(FakturaApp.getPrefs().getBoolean(EntryFragment.HAS_PIN_CODE, true));
		assertTrue(view(R.id.password).isShown());
	}

	/** The field of the server address dialog. */
	private EditText input() {
		return find(dialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first EditText found, or null if there is none.
	 */
	private static EditText find(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void ok() {
		dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The row of the URL list that shows the text. */
	private View row(String text) {
		RecyclerView list = view(R.id.url_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row is either a TextView itself or holds one with the id text; only rows that are
			// laid out are searched.
			View line = row instanceof TextView ? row : row.findViewById(R.id.text);
			if (text.equals(((TextView) line).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
