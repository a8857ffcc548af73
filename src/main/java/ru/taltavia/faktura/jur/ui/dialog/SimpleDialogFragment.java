/*
 * Generic message dialog configured through SimpleDialogBuilder. The builder turns title, message,
 * HTML flag and button label ids into fragment arguments. build reads them back into an
 * AlertDialog.Builder, adding only parts with non-zero ids or non-empty text. Button clicks go to
 * an ISimpleDialogListener, chosen as the target fragment or else the activity, together with a
 * request code settled in onActivityCreated, and then dismiss the dialog. Subclasses can override
 * build or the listener getters and reuse the same argument keys.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class SimpleDialogFragment extends DialogFragment {
    protected static String ARG_MESSAGE = "message";
    protected static String ARG_MESSAGE_ID = "message_id";
    protected static String ARG_IS_HTML = "is_html";
    protected static String ARG_TITLE_ID = "title_id";
    protected static String ARG_POSITIVE_BUTTON_ID = "positive_button_id";
    protected static String ARG_NEGATIVE_BUTTON_ID= "negative_button_id";
    /**
     * Stays 0 when neither a target nor a stored request code is present.
     */
    protected int mRequestCode;

    public static SimpleDialogBuilder createBuilder(FragmentActivity activity) {
        // The application context is used rather than the activity itself, together with the
        // activity's support fragment manager.
        return new SimpleDialogBuilder(activity.getApplicationContext(), activity.getSupportFragmentManager(),
                SimpleDialogFragment.class);
    }

    public static SimpleDialogBuilder createBuilder(@NonNull Fragment fragment) {
        // Uses the manager the fragment itself belongs to, from getFragmentManager().
        return new SimpleDialogBuilder(FakturaApp.getAppContext(), fragment.getFragmentManager(),
                SimpleDialogFragment.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build().create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A target fragment's request code takes precedence over the one stored in the arguments.
        if (getTargetFragment() != null) {
            mRequestCode = getTargetRequestCode();
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mRequestCode = args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
            }
        }
    }

    protected AlertDialog.Builder build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // Assumes arguments exist, as when the dialog is created through the builder; an absent
        // int reads as 0, which skips that element.
        int titleId = args.getInt(ARG_TITLE_ID);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        String message = args.getString(ARG_MESSAGE);
        CharSequence messageText = message;
        // A non-empty text message wins over a message resource id when both are set.
        if (!TextUtils.isEmpty(messageText)) {
            // HTML parsing applies only to the text message, not to a resource message.
            messageText = args.getBoolean(ARG_IS_HTML) ? UiUtils.getHtmlFromString(message) : messageText;
            builder.setMessage(messageText);
        } else {
            int messageId = args.getInt(ARG_MESSAGE_ID);
            if (messageId != 0) {
                builder.setMessage(messageId);
            }
        }
        int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
        // Buttons with id 0 are left out; prepareArguments makes sure at least the negative id is
        // set.
        if (positiveButtonId != 0) {
            builder.setPositiveButton(positiveButtonId, getPositiveListener());
        }

        int negativeButtonId = args.getInt(ARG_NEGATIVE_BUTTON_ID);
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, getNegativeListener());
        }
        return builder;
    }

    protected DialogInterface.OnClickListener getPositiveListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A missing listener is allowed; the dialog still dismisses, and the listener's
                // boolean result is ignored.
                ISimpleDialogListener dialogListener = getDialogListener();
                if (dialogListener != null) {
                    dialogListener.onPositiveButtonClicked(mRequestCode);
                }
                dismiss();
            }
        };
    }

    protected DialogInterface.OnClickListener getNegativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ISimpleDialogListener dialogListener = getDialogListener();
                if (dialogListener != null) {
                    dialogListener.onCancelButtonClicked(mRequestCode);
                }
                dismiss();
            }
        };
    }

    @Nullable
    protected ISimpleDialogListener getDialogListener() {
        // Once a target fragment is set, the activity is never consulted, even when the target
        // lacks the interface.
        Fragment target = getTargetFragment();
        if (target != null) {
            if (target instanceof ISimpleDialogListener) {
                return (ISimpleDialogListener) target;
            }
        } else if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    /**
     * Collects the dialog settings in fields and turns them into arguments through
     * prepareArguments.
     */
    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {
        private int mTitleId;
        private String mMessage;
        private int mMessageId;
        private int mPositiveButtonTextId;
        private int mNegativeButtonTextId;
        private boolean mIsHtml;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends
                SimpleDialogFragment> fragmentClass) {
            super(context, fragmentManager, fragmentClass);
        }

        public SimpleDialogBuilder setIsHtml(boolean isHtml) {
            this.mIsHtml = isHtml;
            return this;
        }

        public SimpleDialogBuilder setTitle(@StringRes int titleId) {
            this.mTitleId = titleId;
            return this;
        }

        public SimpleDialogBuilder setMessage(@StringRes int messageId) {
            this.mMessageId = messageId;
            return this;
        }

        public SimpleDialogBuilder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(@StringRes int buttonTextId) {
            this.mPositiveButtonTextId = buttonTextId;
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(@StringRes int buttonTextId) {
            this.mNegativeButtonTextId = buttonTextId;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            // With no positive id, the negative slot gets the positive label and overwrites any
            // negative set; for example, setting only a message yields one button that reports
            // through onCancelButtonClicked. With a positive id and no negative, the default
            // negative label is added.
            if(mPositiveButtonTextId == 0) {
                mNegativeButtonTextId = R.string.positive;
            } else if (mNegativeButtonTextId == 0) {
                mNegativeButtonTextId = R.string.negative;
            }
            Bundle result = new Bundle();
            result.putBoolean(ARG_IS_HTML, mIsHtml);
            result.putString(ARG_MESSAGE, mMessage);
            result.putInt(ARG_MESSAGE_ID, mMessageId);
            result.putInt(ARG_TITLE_ID, mTitleId);
            result.putInt(ARG_POSITIVE_BUTTON_ID, mPositiveButtonTextId);
            result.putInt(ARG_NEGATIVE_BUTTON_ID, mNegativeButtonTextId);
            return result;
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }
    }
}
