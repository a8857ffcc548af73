/*
 * Checks the About screen, reached from the settings menu after login. It verifies the version
 * label and the privacy link, which starts a view intent to the site held in resources. It also
 * checks the licences dialog, whose WebView HTML must include the Gson notice.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends EntryTest {

	@Test
	public void versionLinksAndLicences() {
		loginToMainPage();
		click(R.id.menu_settings);
		click(R.id.about_block);
		assertEquals("Версия 1.5.1", text(R.id.version));
		click(R.id.privacy_policy_view);
		Intent site = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(string(R.string.privacy_policy_site), site.getDataString());
		click(R.id.license_agreements_view);
		// The dialog's WebView is found by searching its decor view; the shadow returns the HTML
		// last passed to loadDataWithBaseURL.
		String html = Shadows.shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
				.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Gson") && html.contains("Copyright 2008 Google Inc."));
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth-first, children in order; for a view that is not a ViewGroup the loop
		// condition fails at once and the method returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
