/*
 * Shows a fingerprint drawable that plays a scan animation on creation. It swaps to an animated
 * tick on success, a cross on error, and a re-show animation on reset. Each of these calls sets
 * the drawable, starts it, and fades the background color toward the matching color. The four
 * drawables are loaded once in init and reused for every call. It relies on Lollipop APIs such as
 * AnimatedVectorDrawable and ObjectAnimator.ofArgb.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.UiUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FingerprintView extends ImageView {
    /**
     * The color last animated to, used as the start color of the next fade.
     */
    private int backgroundColor;

    private AnimatedVectorDrawable showFingerprint;
    private AnimatedVectorDrawable scanFingerprint;
    private AnimatedVectorDrawable fingerprintToTick;
    private AnimatedVectorDrawable fingerprintToCross;

    public FingerprintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerprintView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FingerprintView(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        Context context = getContext();

        backgroundColor = ContextCompat.getColor(context, R.color.circle_default) ;

        showFingerprint = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.show_fingerprint);
        scanFingerprint = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.scan_fingerprint);
        fingerprintToTick = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.fingerprint_to_tick);
        fingerprintToCross = (AnimatedVectorDrawable) ContextCompat.getDrawable(context, R.drawable.fingerprint_to_cross);

        setImageDrawable(scanFingerprint);
        // At this point both ends of the fade are the default color, so the background is set to
        // it rather than visibly animated.
        setCircleColor(UiUtils.getColor(R.color.circle_default));

        // start the scan animation after a short delay
        postDelayed(new Runnable() {
            @Override public void run() {
                scanFingerprint.start();
            }
        }, 50);
    }

    private void setCircleColor(int newColor) {
        Drawable background = getBackground();
        if (background != null) {
            // Animates the drawable's "color" property, so the background needs a setColor(int)
            // method. With no background nothing happens and backgroundColor keeps its old value.
            ObjectAnimator.ofArgb(background, "color", backgroundColor, newColor).start();
            backgroundColor = newColor;
        }
    }

    public void onSuccess() {
        // The same drawable instance is reused, so each call replays it from the start.
        setImageDrawable(fingerprintToTick);
        fingerprintToTick.start();

        setCircleColor(UiUtils.getColor(R.color.circle_success));
    }

    public void onError() {
        setImageDrawable(fingerprintToCross);
        fingerprintToCross.start();

        setCircleColor(UiUtils.getColor(R.color.circle_error));
    }

    public void onReset() {
        setImageDrawable(showFingerprint);
        showFingerprint.start();

        setCircleColor(UiUtils.getColor(R.color.circle_default));
    }
}
