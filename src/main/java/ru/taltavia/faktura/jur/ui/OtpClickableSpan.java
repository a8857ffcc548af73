/*
 * Clickable text span drawn in the app accent color, underlined and in fake bold, leaving the
 * click handling to subclasses.
 */
package ru.taltavia.faktura.jur.ui;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import ru.taltavia.faktura.jur.utils.UiUtils;

public abstract class OtpClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(UiUtils.ACCENT_COLOR);
        ds.setUnderlineText(true);
        ds.setFakeBoldText(true);
    }
}
