/*
 * A text view that sets a Roboto typeface from a layout attribute or by family name. When the
 * class loads, it checks once whether the default font can draw the ruble sign by drawing it into
 * a small bitmap. If it can, families map to system typefaces through Typeface.create. If not, the
 * matching Roboto file is loaded from assets and kept in a static cache shared by all instances.
 * Subclasses read typefaceValue to learn which family was chosen.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.SparseArray;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.FakturaApp;

/** Класс с текстом, поддерживающим рубль*/
public class RobotoTextView extends AppCompatTextView {

    /**
     * Computed once during class initialization. The result controls which branch obtainTypeface
     * takes for the whole process.
     */
    public static final boolean isSupportedRuble = isSupportedRuble();

    /**
     * Resolved from string resources when the class loads; each one is null if the application
     * instance does not exist yet.
     */
    public static final String ROBOTO_REGULAR = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto);
    public static final String ROBOTO_LIGHT = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_light);
    public static final String ROBOTO_THIN = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_thin);
    public static final String ROBOTO_MEDIUM = FakturaApp.getInstance() == null ? null : FakturaApp.getInstance().getString(R.string.roboto_medium);

    protected String typefaceValue;

    /**
     * Cache keys: 0 is regular, 1 light, 2 thin, 3 medium. Each file is loaded once and reused by
     * every view.
     */
    protected static final SparseArray<Typeface> mTypefaces = new SparseArray<>(6);

    /** @return Возвращает true - если шрифт поддерживает рубль. Иначе false.*/
    private static boolean isSupportedRuble(){
        FakturaApp fa = FakturaApp.getInstance();
        if (fa == null){
            return false;
        }
        final Resources res = fa.getResources();
        final String ruble = res.getString(R.string.ruble);
        final float density = res.getDisplayMetrics().density;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(10, 10, conf);
        // The copy is made before drawing, so it stays a blank reference to compare against.
        Bitmap bmpRef = bitmap.copy(conf, false);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 14 scaled by screen density; at density 2.0 the text size is 28 px.
        final int fontSize = (int) (14 * density);
        paint.setTextSize(fontSize);
        Rect bounds = new Rect();
        paint.getTextBounds(ruble, 0, ruble.length(), bounds);
        // Centers the glyph bounds in the 10×10 bitmap. A glyph wider than the bitmap gives a
        // negative x and is only partly drawn, which is still enough to change pixels.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(ruble, x, y, paint);
        // Any pixel that differs from the blank copy means the font drew something for the ruble
        // character.
        boolean result = !(bmpRef.sameAs(bitmap));
        bmpRef.recycle();
        bitmap.recycle();

        return result;
    }

    public RobotoTextView(Context context) {
        this(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, where assets and the application instance may not be
        // available.
        if (!isInEditMode()) {
            initTypeface(context, attrs);
        }
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initTypeface(context, attrs);
        }
    }

    public void initTypeface(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
            if (a.hasValue(R.styleable.RobotoTextView_robotoTypeface)) {
                typefaceValue = a.getString(R.styleable.RobotoTextView_robotoTypeface);
                setFontIfNeeded(typefaceValue);
            }
            a.recycle();
        }

        // Without the attribute, the family is recorded as regular, but no typeface is applied
        // here.
        if (typefaceValue == null)
            typefaceValue = ROBOTO_REGULAR;
    }

    public void setFontFamily(String family) {
        // Passes useDefault true, so a system typeface is returned and applied even when the ruble
        // sign is supported.
        Typeface typeface = obtainTypeface(getContext(), family, true);
        if (typeface != null) {
            this.typefaceValue = family;
            setTypeface(typeface);
        }
    }

    protected void setFontIfNeeded(String family) {
        // Passes useDefault false, so when the ruble sign is supported the result is null and the
        // view keeps the typeface it already has.
        Typeface typeface = obtainTypeface(getContext(), family, false);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    @Nullable
    public static Typeface obtainTypeface(@NonNull Context context, @Nullable String family, boolean useDefault){
        // A null family is treated as regular.
        if (family == null) {
            family = ROBOTO_REGULAR;
        }
        if (isSupportedRuble){
            return useDefault ? Typeface.create(family, Typeface.NORMAL) : null;
        } else {
            if (ROBOTO_LIGHT.equals(family)) {
                if (mTypefaces.get(1) == null) {
                    mTypefaces.put(1, Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
                }
                return mTypefaces.get(1);
            } else if (ROBOTO_THIN.equals(family)) {
                if (mTypefaces.get(2) == null) {
                    mTypefaces.put(2, Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf"));
                }
                return mTypefaces.get(2);
            } else if (ROBOTO_MEDIUM.equals(family)) {
                if (mTypefaces.get(3) == null) {
                    mTypefaces.put(3, Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
                }
                return mTypefaces.get(3);
            } else {
                if (mTypefaces.get(0) == null) {
                    mTypefaces.put(0, Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
                }
                return mTypefaces.get(0);
            }
        }
    }

}
