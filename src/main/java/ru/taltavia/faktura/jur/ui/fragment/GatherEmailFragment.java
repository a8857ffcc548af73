/*
 * Asks the user for a notification email for the first bank in the login data whose email settings
 * ask for one; when no bank asks, no fragment is created. newInstanceIfRequired packs that bank
 * into the arguments. It also stores whether the settings list more than one organization, and the
 * names of listed organizations where the user is admin. Sending a valid address, or confirming a
 * decline, sends a ChangeNotification request. Its listener then opens EmailSavedDialog with the
 * fragment's arguments. Closing that dialog, or the skip menu item, continues login through
 * BaseActivity.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.ChangeNotification;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.EmailSettings;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.model.User;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.dialog.EmailSavedDialog;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.LoginViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.StringUtils;
import ru.taltavia.faktura.network.request.Request;

public class GatherEmailFragment extends DataDroidFragment implements View.OnClickListener, EmailSavedDialog.Host {

	public static final String BANK_KEY = "BANK_KEY";
	public static final String IS_MULTIPLE_KEY = "IS_MULTIPLE_KEY";
	public static final String ADMIN_ORGS_KEY = "ADMIN_ORGS_KEY";
	public static final String EMAIL_KEY = "EMAIL_KEY";

	private LoginViewState viewState;

	private TextInputLayout emailLayout;
	private EditText emailEditText;

	public static GatherEmailFragment newInstanceIfRequired(LoginInfo loginInfo) {
		// Returns null when no bank in the login data needs an email gathered.
		Bank bank = getBankWithEmailGather(loginInfo);
		if (bank != null) {
			final ArrayList<Organization> orgMap = BanksHelper.getOrganizations();
			ArrayList<Long> emailOrganizations = bank.getSettings().getEmailSettings().getOrganizations();
			ArrayList<String> adminOrgsId = new ArrayList<>();
			User user = loginInfo.getUser();
			if (orgMap != null) {
				for (Organization org : orgMap) {
					// An organization qualifies only if the bank's email settings list its id and
					// the user is admin in it; the names of qualifying organizations are
					// collected.
					if (emailOrganizations.contains(org.getId()) && user.isAdminInOrganization(org.getId())) {
						adminOrgsId.add(org.getName());
					}
				}
			}

			GatherEmailFragment fragment = new GatherEmailFragment();
			Bundle args = new Bundle();
			args.putParcelable(BANK_KEY, bank);
			// Counts all organizations listed in the settings, not only those where the user is
			// admin.
			args.putBoolean(IS_MULTIPLE_KEY, (emailOrganizations.size() > 1));
			args.putStringArray(ADMIN_ORGS_KEY, adminOrgsId.toArray(new String[adminOrgsId.size()]));
			fragment.setArguments(args);
			return fragment;
		}
		return null;
	}

	private static Bank getBankWithEmailGather(LoginInfo loginInfo) {
		for (Bank bank : loginInfo.getBanks()) {
			// Banks without settings or email settings are skipped, and the first bank in list
			// order that needs gathering wins.
			EmailSettings emailSettings = (bank.getSettings() == null) ? null : bank.getSettings().getEmailSettings();
			if ((emailSettings != null) && emailSettings.isNeedGather()) {
				return bank;
			}
		}
		return null;
	}

	private Bank getBank() {
		return getArguments().getParcelable(BANK_KEY);
	}

	private String[] getAdminOrgNames() {
		return getArguments().getStringArray(ADMIN_ORGS_KEY);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gather_email, container, false);

		viewState = new LoginViewState(getActivity());
		final String[] adminNames = getAdminOrgNames();
		TextView notify = (TextView) view.findViewById(R.id.notify_text);
		TextView warning = (TextView) view.findViewById(R.id.warning_text);

		emailLayout = (TextInputLayout) view.findViewById(R.id.email_layout);
		emailEditText = (EditText) view.findViewById(R.id.email);
		view.findViewById(R.id.send_btn).setOnClickListener(this);

		// Decline is shown and wired only when the bank allows rejecting and the user is admin in
		// at least one listed organization.
		if (getBank().getSettings().getEmailSettings().isRejectAllowed() && adminNames.length > 0) {
			view.findViewById(R.id.decline_btn).setVisibility(View.VISIBLE);
			view.findViewById(R.id.decline_btn).setOnClickListener(this);
		}

		notify.setText(getString(R.string.email_org_bank_text));

		if (adminNames.length > 0) {
			// Example: three listed organizations with admin rights in two gives 2. A single
			// listed organization gives 0, whatever the admin names are.
			int adminCountLabel = isMultipleOrg() ? adminNames.length : 0;

			String adminNamesStr = StringUtils.joinWith(", ", adminNames);
			// Formatting happens in two steps. MessageFormat fills in the count, then
			// String.format inserts the comma-joined admin names into that result.
			String messageAdmin = MessageFormat.format(getText(R.string.email_admin_in_org).toString(), adminCountLabel);
			messageAdmin = String.format(messageAdmin, adminNamesStr);
			String messageUser = MessageFormat.format(getText(R.string.email_in_org).toString(), adminCountLabel);

			warning.setText(Html.fromHtml(getString(R.string.email_admin_warning_text, messageAdmin, messageUser)));
		} else {
			// With no admin organizations, the whole warning is hidden.
			warning.setVisibility(View.GONE);
		}

		return view;
	}

	private boolean isMultipleOrg() {
		return getArguments().getBoolean(IS_MULTIPLE_KEY);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final EmailSettings emailSettings = getBank().getSettings().getEmailSettings();
		if (emailSettings.isSkipAllowed()) {
			inflater.inflate(R.menu.menu_fragment_email_gather, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the close item while an activity is attached; any other item
		// returns false without calling super.
		return (item.getItemId() == R.id.close) && continueLogin();
	}

	@Override
	public void setTitle() {
		setTitle(R.string.gather_email_title);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.send_btn:
				String email = emailEditText.getText().toString();
				if (TextUtils.isEmpty(email)) {
					emailLayout.setError(getString(R.string.email_empty_error));
					return;
				}
				// Only checks that both '@' and '.' appear somewhere. For example, "a@b" is
				// rejected and "a.b@c" is accepted.
				if (!email.contains("@") || !email.contains(".")) {
					emailLayout.setError(getString(R.string.check_value));
					return;
				}
				emailLayout.setError(null);
				// The address is stored in the arguments, which the listener later hands to
				// EmailSavedDialog.
				getArguments().putString(EMAIL_KEY, email);
				Request request = new ChangeNotification(email, false, getBank());
				request.addListener(new ChangeConfirmationListener(this, false));
				sendRequest(request);
				break;
			case R.id.decline_btn:
				EmailSettings emailSettings = getBank().getSettings().getEmailSettings();
				String warningText = emailSettings.getRejectText();
				// Falls back to the built-in warning when the bank supplies no reject text.
				if (TextUtils.isEmpty(warningText)) {
					warningText = getString(R.string.email_warning_text);
				}
				// The dialog targets this fragment with request code decline_btn, which
				// onPositiveButtonClicked matches to send the reject request.
				SimpleDialogFragment.createBuilder(getActivity())
						.setTitle(R.string.email_warning)
						.setMessage(warningText)
						.setPositiveButtonText(R.string.text_continue)
						.setTargetFragment(this, R.id.decline_btn)
						.show();
				break;
		}
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public void onDialogClosed() {
		continueLogin();
	}

	@Override
	public boolean onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
			case R.id.decline_btn:
				// A decline sends no address and marks the request as a rejection.
				Request request = new ChangeNotification(null, true, getBank());
				request.addListener(new ChangeConfirmationListener(this, true));
				sendRequest(request);
				return true;

		}
		return super.onPositiveButtonClicked(requestCode);
	}

	private boolean continueLogin() {
		// Reached from the close menu item and from onDialogClosed. A detached fragment does
		// nothing and reports false.
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) {
			activity.loggedAndShowFirstPage();
			return true;
		}

		return false;
	}

	static class ChangeConfirmationListener extends OverContentRequestListener<GatherEmailFragment> {

		/**
		 * Copied into the dialog arguments under "is_reject" so the dialog knows which path led to
		 * it.
		 */
		private boolean isReject;

		ChangeConfirmationListener(GatherEmailFragment fragment, boolean isReject) {
			super(fragment);
			this.isReject = isReject;
		}

		@Override
		public void setBundle(Bundle data) {
			BaseActivity activity = (BaseActivity) fragment.getActivity();
			if (activity != null) {
				DialogFragment dialog = new EmailSavedDialog();

				// This is the fragment's own arguments Bundle, so the is_reject flag is also
				// written into the object holding the bank and the email.
				Bundle args = fragment.getArguments();
				args.putBoolean("is_reject", isReject);
				dialog.setArguments(args);
				dialog.setTargetFragment(fragment, R.id.save_btn);
				// Not cancelable, so back or outside touches cannot dismiss the dialog.
				dialog.setCancelable(false);
				dialog.show(activity.getSupportFragmentManager(), "up");
			}
		}
	}
}
