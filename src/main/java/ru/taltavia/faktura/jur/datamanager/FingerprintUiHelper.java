/*
 * Connects FingerprintManager authentication callbacks to a FingerprintView icon and an error
 * TextView, and calls Callback.onAuthenticated on success. Instances come from the nested builder,
 * which gets the manager from a Context. startListening starts authentication with a fresh
 * CancellationSignal. stopListening cancels it and marks the cancellation as its own, so the error
 * callback it causes is ignored. Errors are shown for 1600 ms before a runnable posted on the
 * error view resets text and icon, and success may delay the callback by 1000 ms.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.FingerprintView;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Each new error reposts the reset, so the 1600 ms restart from the latest error.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600L;
    private static final long SUCCESS_TIMEOUT_MILLIS = 1000L;

    private final FingerprintManager mFingerprintManager;
    private final FingerprintView mFingerprintView;
    private final TextView mErrorTextView;
    private final boolean mHasSuccessDelay;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    /**
     * Set before our own cancel so onAuthenticationError can skip the cancellation error it
     * produces.
     */
    private boolean mSelfCancelled;
    private boolean mAuthenticationSucceeded;

    private FingerprintUiHelper(FingerprintManager fingerprintManager,
        FingerprintView fingerprintView,
        TextView errorTextView,
        boolean hasSuccessResetDelay,
        Callback callback) {
        mFingerprintManager = fingerprintManager;
        mFingerprintView = fingerprintView;
        mErrorTextView = errorTextView;
        mHasSuccessDelay = hasSuccessResetDelay;
        mCallback = callback;
    }

    /**
     * A null crypto object shows the fatal error dialog instead of listening. The null handler
     * makes callbacks arrive on the main thread.
     */
    public void startListening(@Nullable FingerprintManager.CryptoObject cryptoObject,
        @Nullable FragmentActivity activity) {
        if (cryptoObject == null) {
            hideAll(R.string.fingerprint_fatal_error, activity);
        } else {
            mCancellationSignal = new CancellationSignal();
            mSelfCancelled = false;
            mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        }
    }

    /**
     * Nulling the signal makes repeated calls do nothing.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }


    /**
     * Runs the reset runnable directly, clearing text and icon at once, then clears the success
     * flag.
     */
    public void reset() {
        mResetErrorTextRunnable.run();
        mAuthenticationSucceeded = false;
    }

    public boolean isAuthenticationSucceeded() {
        return mAuthenticationSucceeded;
    }

    /**
     * The dialog appears only when an activity is given; the icon and text are hidden either way.
     */
    public void hideAll(@StringRes int fingerprintError, @Nullable FragmentActivity activity) {
        stopListening();
        mFingerprintView.setVisibility(View.GONE);
        mErrorTextView.setText(null);
        if (activity != null) {
            SimpleDialogFragment.createBuilder(activity)
                .setMessage(fingerprintError)
                .show();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId,
        final CharSequence errString) {
        // Cancellations, ours or the system's, produce no error message.
        if (!mSelfCancelled && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            showError(errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }


    @Override
    public void onAuthenticationFailed() {
        showError(mErrorTextView.getResources().getString(
            R.string.fingerprint_not_recognized));
    }


    /**
     * Removing the pending reset keeps the success icon shown. Without the delay, onAuthenticated
     * runs before mAuthenticationSucceeded becomes true.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mFingerprintView.onSuccess();
        mErrorTextView.setText(null);
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        if (mHasSuccessDelay) {
            mErrorTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onAuthenticated();
                }
            }, SUCCESS_TIMEOUT_MILLIS);
        } else {
            mCallback.onAuthenticated();
        }
        mAuthenticationSucceeded = true;
    }

    /**
     * Removing before posting leaves at most one reset pending.
     */
    private void showError(CharSequence error) {
        mFingerprintView.onError();
        mErrorTextView.setText(error);
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * The same instance has to be used for posting and for removeCallbacks, so it is kept in a
     * field.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setText(null);
            mFingerprintView.onReset();
        }
    };

    public interface Callback {

        void onAuthenticated();
    }

    public static class FingerprintUiHelperBuilder {

        private final FingerprintManager mFingerPrintManager;

        public FingerprintUiHelperBuilder(Context context) {
            mFingerPrintManager = (FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);
        }

        public FingerprintUiHelper build(
            FingerprintView fingerprintIcon, TextView errorTextView,
            boolean hasSuccessDelay,
            Callback callback) {
            return new FingerprintUiHelper(mFingerPrintManager, fingerprintIcon,
                errorTextView, hasSuccessDelay, callback
            );
        }
    }
}
