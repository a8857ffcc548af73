/*
 * Text span that applies the typeface returned by RobotoTextView.obtainTypeface, together with
 * subpixel and anti-alias flags, to the text it covers.
 */
package ru.taltavia.faktura.jur.ui.inner;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import ru.taltavia.faktura.jur.ui.view.RobotoTextView;

/**
 * для изменения типографики текста внутри {@link android.widget.TextView}
 */
public class RobotoTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public RobotoTypefaceSpan(Context context) {
        this(context, null);
    }

    public RobotoTypefaceSpan(Context context, String style) {
        // The typeface is resolved once at construction; the one-argument constructor passes a
        // null style.
        mTypeface = RobotoTextView.obtainTypeface(context, style, true);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(mTypeface);
    }

    /**
     * Measuring repeats the drawing settings so that measured widths match the rendered glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(mTypeface);
    }
}
