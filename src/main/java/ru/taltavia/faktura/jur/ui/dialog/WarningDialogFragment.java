/*
 * Shows an alert dialog whose title, message and up to three buttons come only from its arguments
 * Bundle. The nested WarningDialogBuilder collects values through chained setters, and
 * prepareArguments writes them under the ARG_ keys that build() reads back through the getters. A
 * zero resource id means "not set", so that element is left out. Positive and neutral clicks go to
 * an IWarningDialogListener: the target fragment if one is set, otherwise the activity. The
 * negative button only dismisses. mRequestCode is filled once the activity exists.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class WarningDialogFragment extends DialogFragment {

	/**
	 * Bundle keys shared by the builder, which writes them, and the getters, which read them; a
	 * key changed on one side only makes that value read as null or 0.
	 */
	protected static String ARG_URI = "uri_button";
	protected static String ARG_MESSAGE = "message";
	protected static String ARG_MESSAGE_ID = "message_id";
	protected static String ARG_TITLE_ID = "title_id";
	protected static String ARG_POSITIVE_BUTTON_ID = "positive_button_id";
	protected static String ARG_NEGATIVE_BUTTON_ID = "negative_button_id";
	protected static String ARG_NEUTRAL_BUTTON_ID = "neutral_button_id";

	/**
	 * Set in onActivityCreated from the target request code when a target fragment exists,
	 * otherwise from the ARG_REQUEST_CODE argument (default 0); it stays 0 when there are no
	 * arguments.
	 */
	protected int mRequestCode;

	public WarningDialogFragment() {
	}

	/**
	 * The builder gets the application context and the FragmentManager that the given fragment
	 * itself belongs to, not its child manager.
	 */
	public static WarningDialogBuilder createBuilder(@NonNull final Fragment fragment) {
		return new WarningDialogBuilder(FakturaApp.getAppContext(), fragment.getFragmentManager(),
				WarningDialogFragment.class);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getTargetFragment() != null) {
			mRequestCode = getTargetRequestCode();
		} else {
			Bundle bundle = getArguments();
			if (bundle != null) {
				mRequestCode = bundle.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
			}
		}
	}

	@Override
	public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
		return build().create();
	}

	/**
	 * Each element is added only when its id is non-zero, so a dialog built with no values has no
	 * title, message or buttons.
	 */
	protected AlertDialog.Builder build() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int titleId = getTitleId();
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		String message = getMessage();
		// A non-empty text message wins; the message resource id is used only when the text is
		// null or "".
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		} else {
			int messageId = getMessageId();
			if (messageId != 0) {
				builder.setMessage(messageId);
			}
		}
		int buttonTextId = getPositiveButtonTextId();
		if (buttonTextId != 0) {
			builder.setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					IWarningDialogListener listener = getDialogListener();
					// dismiss() is reached only when a listener was found.
					if (listener != null) {
						listener.onNextClicked();
						dismiss();
					}
				}
			});
		}

		buttonTextId = getNegativeButtonTextId();
		if (buttonTextId != 0) {
			builder.setNegativeButton(buttonTextId, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dismiss();
				}
			});
		}

		buttonTextId = getNeutralButtonTextId();
		if (buttonTextId != 0) {
			builder.setNeutralButton(buttonTextId, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					IWarningDialogListener listener = getDialogListener();
					if (listener != null) {
						// Passes the ARG_URI string, which is null when setUri was never called.
						listener.onViewClicked(getUri());
						dismiss();
					}
				}
			});
		}
		return builder;
	}

	/**
	 * Each getter calls getArguments() with no null check, so the fragment must carry an arguments
	 * Bundle before onCreateDialog runs.
	 */
	protected String getUri() {
		return getArguments().getString(ARG_URI);
	}

	protected String getMessage() {
		return getArguments().getString(ARG_MESSAGE);
	}

	protected int getMessageId() {
		// getInt returns 0 for an absent key, which build() treats as "no message id".
		return getArguments().getInt(ARG_MESSAGE_ID);
	}

	protected int getTitleId() {
		return getArguments().getInt(ARG_TITLE_ID);
	}

	protected int getPositiveButtonTextId() {
		return getArguments().getInt(ARG_POSITIVE_BUTTON_ID);
	}

	protected int getNegativeButtonTextId() {
		return getArguments().getInt(ARG_NEGATIVE_BUTTON_ID);
	}

	protected int getNeutralButtonTextId() {
		return getArguments().getInt(ARG_NEUTRAL_BUTTON_ID);
	}

	/**
	 * A target fragment takes precedence: if one is set but does not implement
	 * IWarningDialogListener, null is returned even when the activity does implement it.
	 */
	protected IWarningDialogListener getDialogListener() {
		Fragment fragment = getTargetFragment();
		if (fragment != null) {
			if (fragment instanceof IWarningDialogListener) {
				return (IWarningDialogListener) fragment;
			}
		} else {
			if (getActivity() instanceof IWarningDialogListener) {
				return (IWarningDialogListener) getActivity();
			}
		}
		return null;
	}

	public static class WarningDialogBuilder extends BaseDialogBuilder<WarningDialogBuilder> {
		private int mTitleId;
		private String mUri;
		private int mMessageId;
		private String mMessage;
		private int mPositiveButtonTextId;
		private int mNegativeButtonTextId;
		private int mNeutralButtonTextId;

		protected WarningDialogBuilder(Context applicationContext, FragmentManager fragmentManager,
									   Class<? extends DialogFragment> clazz) {
			super(applicationContext, fragmentManager, clazz);
		}

		public WarningDialogBuilder setTitle(@StringRes int titleId) {
			mTitleId = titleId;
			return self();
		}

		public WarningDialogBuilder setMessage(@StringRes int messageId) {
			mMessageId = messageId;
			return self();
		}

		public WarningDialogBuilder setMessage(String message) {
			mMessage = message;
			return self();
		}

		public WarningDialogBuilder setPositiveButtonText(@StringRes int buttonTextId) {
			mPositiveButtonTextId = buttonTextId;
			return self();
		}

		public WarningDialogBuilder setNeutralButtonText(@StringRes int buttonTextId) {
			mNeutralButtonTextId = buttonTextId;
			return self();
		}

		public WarningDialogBuilder setNegativeButtonText(@StringRes int buttonTextId) {
			mNegativeButtonTextId = buttonTextId;
			return self();
		}

		public WarningDialogBuilder setUri(String uri) {
			mUri = uri;
			return self();
		}

		@Override
		protected Bundle prepareArguments() {
			// Guarantees a negative button. With no positive and no negative id it gets
			// R.string.positive; with a positive id set and no negative id it gets
			// R.string.negative. The field is overwritten, so a later call keeps that default.
			if (mNegativeButtonTextId == 0) {
				mNegativeButtonTextId = mPositiveButtonTextId == 0 ? R.string.positive : R.string.negative;
			}
			Bundle bundle = new Bundle();
			bundle.putString(ARG_MESSAGE, mMessage);
			bundle.putInt(ARG_MESSAGE_ID, mMessageId);
			bundle.putInt(ARG_TITLE_ID, mTitleId);
			bundle.putInt(ARG_POSITIVE_BUTTON_ID, mPositiveButtonTextId);
			bundle.putInt(ARG_NEGATIVE_BUTTON_ID, mNegativeButtonTextId);
			bundle.putInt(ARG_NEUTRAL_BUTTON_ID, mNeutralButtonTextId);
			bundle.putString(ARG_URI, mUri);
			return bundle;
		}

		@Override
		protected WarningDialogBuilder self() {
			return this;
		}
	}
}
