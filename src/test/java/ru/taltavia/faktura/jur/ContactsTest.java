/*
 * Checks the contacts screen with and without a session. The phone rows start a dial, and the
 * write row starts a mail intent whose subject is empty when logged out and names the user,
 * organization and tax number when logged in. It also checks the bank spinner when no branch is
 * marked main.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

public class ContactsTest extends EntryTest {

	@Test
	public void contactsWithoutSessionCallAndWrite() {
		loginToMainPage();
		click(R.id.menu_logout);
		click(R.id.menu_contacts);
		assertEquals("Банк «Талтавия»\nПоддержка юридических лиц\n+7 495 000-00-00\nБесплатно по России\n8 800 000-00-00\n"
				+ "Написать в банк\n", screenText(view(R.id.content_frame)));
		// The free number's row; the dial URI keeps the spaces as they are shown.
		row("8 800 000-00-00").performClick();
		Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:8 800 000-00-00", dial.getDataString());
		Intent mail = write();
		assertArrayEquals(new String[]{"corp@bank.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Logged in, the letter's subject names the user and the current organization. */
	@Test
	public void letterSubjectNamesUserAndOrganization() {
		loginToMainPage();
		click(R.id.menu_contacts);
		assertEquals("Иванов Иван Иванович, ООО «Вектор», ИНН 7701234567", write().getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Branches of one group, none of them marked main, are all listed. */
	@Test
	public void branchesWithoutMainBranchAreListed() throws Exception {
		// The seed data is rewritten before login so that no branch is marked main.
		reseed("\"mainBranch\": true", "\"mainBranch\": false");
		loginToMainPage();
		click(R.id.menu_contacts);
		// Both branches of the group stay in the spinner.
		assertEquals(2, ((Spinner) view(R.id.choose_bank_spinner)).getCount());
	}

	private Intent write() {
		row(string(R.string.write_to_the_bank)).performClick();
		Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		return mail;
	}

	/** The list row that shows the text. */
	private View row(String text) {
		ExpandableListView list = view(R.id.list);
		// Only rows the list has laid out as children are searched, so a row scrolled out of view
		// is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			// The text sits in the row's left_bottom view; rows without one are skipped.
			TextView line = (TextView) list.getChildAt(i).findViewById(R.id.left_bottom);
			if (line != null && text.equals(line.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}
}
