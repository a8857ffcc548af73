package ru.taltavia.faktura.jur;

import android.Manifest;
import android.support.annotation.IdRes;
import android.app.Dialog;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ru.taltavia.faktura.jur.ui.activity.MainActivity;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.stubs.BankServer;
import ru.taltavia.stubs.Host;

/** Starts the bank's stand-in and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	protected static final String LOGIN = "demo";
	protected static final String PASSWORD = "Demo1234";
	protected static final String CODE = "1234";

	protected BankServer server;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// -Dbank.port runs the server elsewhere than serviceUrl's port and points the app at it.
		int port = Integer.getInteger("bank.port", 8090);
		server = BankServer.start(port);
		if (port != 8090) {
			Request.setBaseUrl("http://127.0.0.1:" + port + "/faktura/");
		}
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected MainActivity launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Host.settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(@IdRes int id) {
		return (T) activity.findViewById(id);
	}

	protected void type(@IdRes int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected void click(@IdRes int id) {
		view(id).performClick();
		Host.settle();
	}

	/** The dialog on top, an AlertDialog. */
	protected AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the one-time code into the confirmation dialog and confirms. */
	protected void confirmCode(String code) {
		AlertDialog dialog = dialog();
		((TextView) dialog.findViewById(R.id.code)).setText(code);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Launches the app and logs in with the seeded user, answering the code step. */
	protected void login() {
		launch();
		type(R.id.login, LOGIN);
		type(R.id.password, PASSWORD);
		click(R.id.sign_in);
		confirmCode(CODE);
	}

	/** Logs in and skips setting a PIN, which the app offers after a login by password. */
	protected void loginToMainPage() {
		login();
		click(R.id.pin_code_cancel);
	}
}
