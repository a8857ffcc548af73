/*
 * AppStart: the app's start under its host. Robolectric stands in for the Android device: this
 * starts the bank's stand-in (BankServer) on the port of serviceUrl, launches MainActivity, lets
 * the requests come back, and writes what the screen shows under target/start/: screen.txt (the
 * visible texts) and screen.png (the window drawn with Robolectric's native graphics).
 * With -Dstart.login=... -Dstart.password=... it also types them into the login screen, signs in,
 * types -Dstart.code=... into the confirmation dialog if one asks for it, and writes the screen
 * again as after-login.txt / after-login.png. The texts of a dialog on top are written too.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.taltavia.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		BankServer server = BankServer.start(8090);
		try {
			// The user's answer to the phone-state permission question.
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
			Host.settle();
			File dir = new File("target/start");
			dir.mkdirs();
			write(activity, dir, "screen");
			String login = System.getProperty("start.login");
			if (login != null) {
				((EditText) activity.findViewById(R.id.login)).setText(login);
				((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
				activity.findViewById(R.id.sign_in).performClick();
				Host.settle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				String code = System.getProperty("start.code");
				if (code != null && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.code) != null) {
					((TextView) dialog.findViewById(R.id.code)).setText(code);
					((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
					Host.settle();
				}
				write(activity, dir, "after-login");
			}
		} finally {
			server.stop();
		}
	}

	private static void write(Activity activity, File dir, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("-- dialog --\n");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " ==\n" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (value != null && value.length() > 0) {
				texts.append(value).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
