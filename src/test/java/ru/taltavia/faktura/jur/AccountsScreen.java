package ru.taltavia.faktura.jur;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.stubs.Host;

/** Steps on the screens of accounts and their motions, shared by the Accounts* tests. */
public abstract class AccountsScreen extends ScreenTest {

	/** The screen on top: the fragment in the content frame. */
	protected Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The shown texts under the view, in order, line breaks as '|'. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		for (String text : ScreenTest.texts(v)) out.add(text.replace('\n', '|'));
		return out;
	}

	private static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Taps the shown text under root, as a finger would: on the nearest view that takes clicks. */
	protected void tap(View root, String text) {
		View v = find(root, text);
		if (v == null) throw new AssertionError("No \"" + text + "\" in " + texts(root));
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}

	/** The numbers of the motions shown under the view, in order. */
	protected static List<String> motionNumbers(View v) {
		List<String> out = new ArrayList<>();
		for (String t : texts(v)) if (t.startsWith("Платёжное поручение № ")) out.add(t.substring("Платёжное поручение № ".length()));
		return out;
	}

	/** A tab of the main page's operations: ALL, INCOMING or OUTCOMING. */
	protected RecyclerView page(String type) {
		Fragment tabs = top().getChildFragmentManager().findFragmentById(R.id.container);
		for (Fragment f : tabs.getChildFragmentManager().getFragments())
			if (type.equals(f.getArguments().getString("type_key"))) return f.getView().findViewById(R.id.recycler_view);
		throw new AssertionError("No page " + type);
	}

	/** From the main page to the full list of operations, by the button under the latest ones. */
	protected RecyclerView allOperations() {
		scrollToEnd(page("ALL"));
		tap(page("ALL"), "Все операции");
		return top().getView().findViewById(R.id.recycler_view);
	}

	/** The toolbar's menu item. */
	protected void menu(int id) {
		Toolbar toolbar = view(R.id.app_toolbar);
		if (toolbar.getMenu().findItem(id) == null) throw new AssertionError("No menu item " + id);
		toolbar.getMenu().performIdentifierAction(id, 0);
		Host.settle();
	}

	/** The window of the dialog on top. */
	protected View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Scrolls the list to its last row and lets it lay out. */
	protected void scrollToEnd(RecyclerView list) {
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Host.settle();
	}

	/** Books a motion of today on the bank's side. */
	protected void bankMotion(long id, long accountId, long amount, boolean debit, String number) {
		JsonObject m = new JsonObject();
		m.addProperty("id", id);
		m.addProperty("accountId", accountId);
		m.addProperty("d", LocalDate.now().toEpochDay());
		m.addProperty("amount", amount);
		m.addProperty("debit", debit);
		m.addProperty("number", number);
		m.addProperty("contragent", "C4");
		m.addProperty("purpose", "Оплата по счёту №" + number);
		ReflectionHelpers.<List<JsonObject>>getField(server, "motions").add(m);
	}
}
