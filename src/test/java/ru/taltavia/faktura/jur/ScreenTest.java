package ru.taltavia.faktura.jur;

import android.Manifest;
import android.support.annotation.IdRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.Dialog;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.ui.activity.MainActivity;
import ru.taltavia.faktura.network.AbstractSession;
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

	/** Starts as a new install: app classes keep their statics between tests in one JVM. */
	@Before
	@After
	public void freshStart() {
		ReflectionHelpers.setStaticField(AbstractSession.class, "instance", null);
		ReflectionHelpers.setStaticField(BanksHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(PaymentDraftStorage.class, "instance", null);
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

	/** The texts shown under the view, in order, empty ones left out. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Pulls the list down: the swipe layout calls its listener, as at the end of the gesture. */
	protected void pullToRefresh(View swipe) {
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		Host.settle();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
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
