/*
 * Collects a four-digit PIN as a string and shows progress on four dot views. enterDigit appends a
 * digit and fills the next dot, and clearDigit removes the last digit and empties its dot.
 * setTransparent switches every later fill and clear to the transparent drawables. flip rotates
 * the block around the X axis and clears all digits when the animation starts. The pin is saved
 * with the view state, and its dots are filled again on restore.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.taltavia.faktura.jur.R;

public class PinCodeBlock extends LinearLayout implements Animator.AnimatorListener {
    private View[] views = new View[size];
    /**
     * next is kept equal to pin.length(). Each digit passed to enterDigit is expected to be one
     * character, since clearDigit trims pin to next characters.
     */
    private String pin = "";
    private int next = 0;
    private boolean invert;

    private static final int size = 4;

    public PinCodeBlock(Context context) {
        super(context);
        initViews(context);
    }

    public PinCodeBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PinCodeBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pincode_block, this);

        views[0] = findViewById(R.id.one_pin_digit);
        views[1] = findViewById(R.id.two_pin_digit);
        views[2] = findViewById(R.id.three_pin_digit);
        views[3] = findViewById(R.id.four_pin_digit);
    }

    public void setTransparent() {
        invert = true;

        // Gives every dot the empty transparent background, including filled ones, while pin and
        // next stay as they are.
        for (View v : views)
            v.setBackgroundResource(R.drawable.pin_circle_transparent);
    }

    public boolean enterDigit(String digit) {
        // Once full, further digits are ignored and true is returned. Otherwise true is returned
        // exactly when this digit is the fourth.
        if (next >= size) {
            return true;
        }
        fillDigitView(next++);

        pin += digit;
        return next == size;
    }

    private void fillDigitView(int position) {
        views[position].setBackgroundResource(invert ? R.drawable.pin_circle_selected_transparent :
                R.drawable.pin_circle_selected);
    }

    public boolean isFill() {
        return next >= size;
    }

    public void clearDigit() {
        if (next == 0) {
            return;
        }
        // Pre-decrementing next both picks the dot to empty and keeps pin at next characters.
        pin = pin.substring(0, --next);

        views[next].setBackgroundResource(invert ? R.drawable.pin_circle_transparent :
                R.drawable.pin_circle);
    }

    public void clearAllDigits() {
        while (next != 0) {
            clearDigit();
        }
    }

    public void flip() {
        // Rotates from 0 to -180 degrees and stays there, since nothing resets rotationX. The
        // listener clears the digits as the animation starts.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotationX", 0, -180);
        animator.addListener(this);
        animator.start();
    }

    public String getPin() {
        return pin;
    }

    @Override public void onAnimationStart(Animator animation) {
        clearAllDigits();
    }

    @Override public void onAnimationEnd(Animator animation) {

    }

    @Override public void onAnimationCancel(Animator animation) {

    }

    @Override public void onAnimationRepeat(Animator animation) {

    }

    @Override protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("baseState", super.onSaveInstanceState());
        bundle.putString("pin", pin);
        return bundle;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            // Filling the dots leaves next equal to pin.length(), restoring the count that
            // enterDigit and clearDigit rely on. The dots use whatever invert value is set at
            // restore time.
            pin = bundle.getString("pin", "");

            for (next = 0; next < pin.length(); next++) {
                fillDigitView(next);
            }

            super.onRestoreInstanceState(bundle.getParcelable("baseState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
