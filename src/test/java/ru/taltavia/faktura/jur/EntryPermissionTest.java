/*
 * Tests the READ_PHONE_STATE request made at sign-in. When it is denied and a rationale is due, a
 * snackbar explains and its action asks again; once granted, sign-in goes on to the code and PIN
 * setup. answer() checks that the last request was for that one permission only, then replies to
 * it.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ru.taltavia.stubs.Host;

public class EntryPermissionTest extends EntryTest {

	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

	/** The user answers the system's permission dialog. */
	private void answer(int result) {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		assertArrayEquals(new String[]{PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
		// Robolectric sends the request through startActivityForResult; the result intent carries
		// the names and results under the framework's extra keys, one result per name.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{PHONE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
		Host.settle();
	}

	@Test
	public void deniedPhoneStateIsExplainedAndCanBeAllowed() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
		launch();
		// The rationale flag is set so that a denial leads to the explaining snackbar.
		Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals(string(R.string.perm_enter), text(R.id.snackbar_text));
		assertEquals(string(R.string.allow), text(R.id.snackbar_action));
		click(R.id.snackbar_action);
		// Granted before the answer is delivered, so any permission check after the result sees it
		// granted.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
		answer(PackageManager.PERMISSION_GRANTED);
		confirmCode(CODE);
		assertEquals(string(R.string.pin_code_hint_enter_set), text(R.id.pin_text_hint));
	}
}
