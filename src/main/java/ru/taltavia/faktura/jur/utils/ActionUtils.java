/*
 * Wraps implicit intents that hand work to other apps: opening a URL, dialing a number, composing
 * mail, sharing text through a chooser and opening this app's settings page. Each method builds
 * one Intent and starts it on the given Context.
 */
package ru.taltavia.faktura.jur.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Starts other apps: browser, dialer, mail, share sheet and the app's system settings.
 */
public final class ActionUtils {

    private ActionUtils() {
    }

    public static void actionView(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void actionDial(Context context, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void actionSendTo(Context context, String subject, String[] emails) {
        // The bare mailto: URI limits the handlers to mail apps; the recipients go in EXTRA_EMAIL
        // as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }

    /**
     * The title is both the chooser title and the message subject.
     */
    public static void sendText(Context context, String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void goToPermissionSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
    }
}
