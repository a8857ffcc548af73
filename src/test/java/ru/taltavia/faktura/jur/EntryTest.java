package ru.taltavia.faktura.jur;

import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Shadows;

import ru.taltavia.faktura.jur.ui.fragment.EntryFragment;
import ru.taltavia.faktura.jur.ui.fragment.LoginFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.stubs.BankServer;
import ru.taltavia.stubs.Host;

/** Helpers of the entry tests: a fresh start, PIN keys, texts on screen. */
public abstract class EntryTest extends ScreenTest {

	/** The seeded device that has a PIN. */
	protected static final String DEVICE = "demo-device";
	protected static final String DEVICE_PIN = "1111";

	/** The app is closed and started again: its memory is gone, its preferences stay. */
	protected void restart() {
		activity.finish();
		freshStart();
		launch();
	}

	/** This device is the seed's demo-device, whose user set a PIN. */
	protected void pinDevice() {
		FakturaApp.getPrefs().edit().putString(LoginFragment.LOGIN_KEY, LOGIN)
				.putBoolean(EntryFragment.HAS_PIN_CODE, true).apply();
		FakturaApp.getKeysPrefs().edit().putString("app_preference", DEVICE).apply();
		freshStart();
	}

	/** The server again, from the seed with one text of it replaced. */
	protected void reseed(String text, String by) throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get("stubs/data/bank-data.json")), StandardCharsets.UTF_8);
		Path file = Files.createTempFile("bank-data", ".json");
		Files.write(file, seed.replace(text, by).getBytes(StandardCharsets.UTF_8));
		server.stop();
		System.setProperty("bankstub.data", file.toString());
		try {
			server = BankServer.start(Integer.getInteger("bank.port", 8090));
		} finally {
			System.clearProperty("bankstub.data");
			Files.delete(file);
		}
	}

	protected void pin(String digits) {
		int[] keys = {R.id.digit_zero, R.id.digit_one, R.id.digit_two, R.id.digit_three, R.id.digit_four,
				R.id.digit_five, R.id.digit_six, R.id.digit_seven, R.id.digit_eight, R.id.digit_nine};
		for (char c : digits.toCharArray()) {
			click(keys[c - '0']);
		}
	}

	protected String text(@IdRes int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The message of the dialog on top. */
	protected String message() {
		return Shadows.shadowOf(dialog()).getMessage().toString();
	}

	protected void positive() {
		dialog().getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	protected String string(int id, Object... args) {
		return activity.getString(id, args);
	}

	/** All texts shown inside the view, one a line. */
	protected static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
