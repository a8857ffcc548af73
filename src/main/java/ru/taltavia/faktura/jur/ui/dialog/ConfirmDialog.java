/*
 * Asks the user to enter a one-time code for a request, then hands the code, or a retry, to a
 * listener. ConfirmDialogBuilder puts a message and an optional OTP message into the arguments,
 * build lays out the view, and onStart replaces the positive button's handler. setVerifiedRequest
 * and setOtpProperties supply the request and its deadlines. onResume turns the deadlines into
 * delayed handler messages and onStop cancels them, and they survive recreation through
 * onSaveInstanceState and onActivityCreated. addOtp merges in an OTP that arrives later, but only
 * if its request reference matches.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.gcm.message.OtpMessage;
import ru.taltavia.faktura.jur.api.network.listener.FragmentListener;
import ru.taltavia.faktura.jur.ui.OtpClickableSpan;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class ConfirmDialog extends DialogFragment implements Handler.Callback {
    /**
     * These keys hold different units in different bundles. In the bundle given to
     * setOtpProperties the expiry is wall-clock milliseconds and the retry is seconds. In saved
     * state both are elapsedRealtime milliseconds.
     */
    public static final String EXPIRE_KEY = "expirationTime";
    public static final String RETRY_KEY = "retryDelay";
    /**
     * MESSAGE_EXPIRED shows the expired notice. MESSAGE_RETRY enables the retry view.
     */
    private static final int MESSAGE_EXPIRED = 1;
    private static final int MESSAGE_RETRY = 2;
    protected static String ARG_OTP_MESSAGE = "arg_otp_message";
    protected static String VERIFIED_REQUEST = "verified_request_tag";
    private Request verifiedRequest;
    /**
     * Deadline on the elapsedRealtime clock in milliseconds. A value of -1 means no deadline,
     * which skips both the handler message and the view updates.
     */
    private long expirationTime = -1;
    private Handler handler;
    private long retryTime = -1;

    /**
     * The handler is bound to the looper of the thread that constructs the fragment and delivers
     * its messages to handleMessage.
     */
    public ConfirmDialog() {
        handler = new Handler(this);
    }

    /**
     * The builder uses the fragment's fragment manager but sets no target fragment; callers add
     * one with setTargetFragment.
     */
    public static ConfirmDialogBuilder createBuilder(@NonNull Fragment fragment) {
        return new ConfirmDialogBuilder(FakturaApp.getAppContext(), fragment.getFragmentManager(), ConfirmDialog.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build().create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {

            final TextView code = (TextView) getDialog().findViewById(R.id.code);

            // This listener is set on the button after the dialog is shown, replacing the
            // builder's auto-dismiss. An empty code or a missing listener therefore leaves the
            // dialog open.
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(code.getText()) && getDialogListener() != null) {
                        getDialogListener().onReconfirmClicked(code.getText().toString(), verifiedRequest);
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (expirationTime != -1 && handler != null) {
            // The delay is clamped at zero so a deadline that has already passed fires at once.
            // For example, a deadline 5000 ms ahead posts with a 5000 ms delay, and one 200 ms
            // past posts with 0.
            long delay = Math.max(0, expirationTime - SystemClock.elapsedRealtime());
            handler.sendEmptyMessageDelayed(MESSAGE_EXPIRED, delay);
        }

        if (retryTime != -1 && handler != null) {
            long delay = Math.max(0, retryTime - SystemClock.elapsedRealtime());
            handler.sendEmptyMessageDelayed(MESSAGE_RETRY, delay);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MESSAGE_EXPIRED && getDialog() != null) {
            getDialog().findViewById(R.id.expired).setVisibility(View.VISIBLE);
        }
        if (msg.what == MESSAGE_RETRY && getDialog() != null) {
            getDialog().findViewById(R.id.retry).setEnabled(true);
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(VERIFIED_REQUEST, verifiedRequest);
        outState.putLong(EXPIRE_KEY, expirationTime);
        outState.putLong(RETRY_KEY, retryTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            // Drops all pending messages while stopped; onResume posts them again from the stored
            // deadlines.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the request and deadlines written in onSaveInstanceState. The deadlines are
            // on elapsedRealtime, which keeps counting, so they can be compared directly with the
            // current time.
            verifiedRequest = savedInstanceState.getParcelable(VERIFIED_REQUEST);
            expirationTime = savedInstanceState.getLong(EXPIRE_KEY);
            retryTime = savedInstanceState.getLong(RETRY_KEY);

            if (getDialog() != null) {

                long now = SystemClock.elapsedRealtime();
                if (retryTime != -1) {
                    getDialog().findViewById(R.id.retry).setVisibility(View.VISIBLE);
                    // The retry view is shown whenever a retry deadline exists and enabled only
                    // once that deadline has passed; if it is still ahead, MESSAGE_RETRY enables
                    // it after onResume.
                    getDialog().findViewById(R.id.retry).setEnabled(now >= retryTime);
                }
                if (expirationTime != -1 && now >= expirationTime) {
                    getDialog().findViewById(R.id.expired).setVisibility(View.VISIBLE);
                }
            }

            RequestListener requestListener = verifiedRequest.getListener();
            // A fragment-bound listener is pointed at the recreated target fragment so that
            // request results reach the live instance.
            if (requestListener instanceof FragmentListener) {
                Fragment targetFragment = getTargetFragment();
                if (targetFragment instanceof DataDroidFragment) {
                    ((FragmentListener) requestListener).reattachContext((DataDroidFragment) targetFragment);
                }
            }
        }
    }

    protected AlertDialog.Builder build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reconfirmation);

        View view = View.inflate(getActivity(), R.layout.dialog_reconfirmation, null);

        TextView message = (TextView) view.findViewById(R.id.message);
        final TextView code = (TextView) view.findViewById(R.id.code);
        String messageString = getMessage();
        if (!TextUtils.isEmpty(messageString)) {
            message.setText(messageString);
        }
        if (getOtpMessage() != null) {
            addOtp(message, code, getOtpMessage());
        }
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // After submitting, the method returns false so default editor handling goes on.
                // On an empty code or a missing listener it returns true, consuming the action.
                if (!TextUtils.isEmpty(v.getText()) && getDialogListener() != null) {
                    getDialogListener().onReconfirmClicked(v.getText().toString(), verifiedRequest);
                    dismiss();
                    return false;
                }
                return true;
            }
        });

        // The retry view keeps its layout visibility unless a retry deadline was set;
        // MESSAGE_RETRY enables it later.
        if (retryTime != -1) {
            view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialogListener() != null) {
                    // The retry path sends a null code with the same request.
                    getDialogListener().onReconfirmClicked(null, verifiedRequest);
                    dismiss();
                }
            }
        });
        builder.setView(view);
        // The listener is null here; the real handler is installed in onStart.
        builder.setPositiveButton(R.string.dialog_button_confirm, null);
        builder.setNegativeButton(R.string.negative, null);
        return builder;
    }

    public boolean addOtp(@Nullable OtpMessage otpMessage) {
        Dialog d = getDialog();
        // Returns false when the dialog is not created, the message is null, or the message's
        // request reference differs from getRegId, which is -1 when there is no request.
        if (d == null || otpMessage == null || getRegId() != otpMessage.getReqRef()) return false;
        TextView message = (TextView) d.findViewById(R.id.message);
        TextView code = (TextView) d.findViewById(R.id.code);
        addOtp(message, code, otpMessage);
        return true;
    }

    private void addOtp(@NonNull TextView message, @NonNull TextView code, OtpMessage otpMessage) {
        // The OTP text is appended after a blank line. The text is set as spannable so the code
        // inside it can carry a clickable span.
        final String oldMessage = message.getText().toString() + "\n\n";
        final String newMessage = oldMessage + otpMessage.getText();
        message.setText(newMessage, TextView.BufferType.SPANNABLE);

        final String otp = otpMessage.getOtp();
        if (TextUtils.isEmpty(otp)) return;

        Spannable spannable = (Spannable) message.getText();
        final int start = newMessage.indexOf(otp);

        message.setMovementMethod(LinkMovementMethod.getInstance());
        OtpClickableSpan span = new OtpClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the highlighted code copies it into the input field.
                code.setText(otpMessage.getOtp());
            }
        };
        spannable.setSpan(span, start, start + otp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setHighlightColor(Color.TRANSPARENT);
        // The field is also prefilled, so the user can confirm without tapping the code.
        code.setText(otpMessage.getOtp());
    }

    public int getRegId() {
        return verifiedRequest == null ? -1 : verifiedRequest.getReqId();
    }

    public void setVerifiedRequest(Request verifiedRequest) {
        this.verifiedRequest = verifiedRequest;
    }

    public void setOtpProperties(Bundle otpProperties) {
        // A null bundle leaves both deadlines as they were.
        if (otpProperties != null) {
            long expiration = otpProperties.getLong(EXPIRE_KEY);
            int retry = otpProperties.getInt(RETRY_KEY);
            // The expiry arrives as wall-clock time and is shifted onto elapsedRealtime. For an
            // expiration 60000 ms after now, expirationTime becomes elapsedRealtime + 60000. The
            // retry value is in seconds, so 30 becomes a deadline 30000 ms ahead.
            long now = System.currentTimeMillis();
            long expirationDelay = expiration - now;
            this.expirationTime = SystemClock.elapsedRealtime() + expirationDelay;
            this.retryTime = SystemClock.elapsedRealtime() + retry * 1000;
        }
    }

    protected String getMessage() {
        return getArguments().getString(SimpleDialogFragment.ARG_MESSAGE);
    }

    protected OtpMessage getOtpMessage() {
        return getArguments().getParcelable(ARG_OTP_MESSAGE);
    }

    @Nullable
    protected IReconfirmDialogListener getDialogListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            // If the target fragment does not implement the listener, the result is null. The
            // activity is asked only when there is no target fragment at all.
            if (targetFragment instanceof IReconfirmDialogListener) {
                return (IReconfirmDialogListener) targetFragment;
            }
        } else if (getActivity() instanceof IReconfirmDialogListener) {
            return (IReconfirmDialogListener) getActivity();
        }
        return null;
    }

    public static class ConfirmDialogBuilder extends BaseDialogBuilder<ConfirmDialogBuilder> {
        private String mMessage;
        private OtpMessage mOtpMessage;

        ConfirmDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends ConfirmDialog> clazz) {
            super(context, fragmentManager, clazz);
        }

        public ConfirmDialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public ConfirmDialogBuilder setOtpMessage(OtpMessage otpMessage) {
            mOtpMessage = otpMessage;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            // The message key is shared with SimpleDialogFragment, and getMessage reads it back.
            args.putString(SimpleDialogFragment.ARG_MESSAGE, mMessage);
            args.putParcelable(ConfirmDialog.ARG_OTP_MESSAGE, mOtpMessage);
            return args;
        }

        @Override
        public ConfirmDialog show() {
            // Shown under the fixed tag "c" instead of the builder's tag.
            return (ConfirmDialog) super.show("c");
        }

        @Override
        protected ConfirmDialogBuilder self() {
            return this;
        }
    }
}
