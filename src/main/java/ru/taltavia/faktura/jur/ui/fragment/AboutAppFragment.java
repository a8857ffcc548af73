/*
 * Shows the "about" screen. It puts a version string into the layout and routes clicks from five
 * rows to onClick. Four of those rows open a site address from string resources through
 * ActionUtils.actionView. The fifth shows the library licenses dialog.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.psdev.licensesdialog.LicensesDialogFragment;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.ActionUtils;

public class AboutAppFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_app, container, false);
		TextView version = (TextView) view.findViewById(R.id.version);
		// The version shown is the literal passed into the version_is format string, not a value
		// read from the package.
		version.setText(getString(R.string.version_is, "1.5.1"));
		view.findViewById(R.id.bank_faktura_site_view).setOnClickListener(this);
		view.findViewById(R.id.faktura_site_view).setOnClickListener(this);
		view.findViewById(R.id.cft_site_view).setOnClickListener(this);
		view.findViewById(R.id.privacy_policy_view).setOnClickListener(this);
		view.findViewById(R.id.license_agreements_view).setOnClickListener(this);
		return view;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.about_app);
	}

	@Override
	public void onClick(View v) {
		FragmentActivity activity = getActivity();
		// A click that arrives after the fragment is detached finds no activity and is ignored.
		if (activity == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.bank_faktura_site_view:
				ActionUtils.actionView(activity, getString(R.string.bank_faktura_site));
				break;
			case R.id.faktura_site_view:
				ActionUtils.actionView(activity, getString(R.string.faktura_site));
				break;
			case R.id.cft_site_view:
				ActionUtils.actionView(activity, getString(R.string.cft_site));
				break;
			case R.id.privacy_policy_view:
				ActionUtils.actionView(activity, getString(R.string.privacy_policy_site));
				break;
			case R.id.license_agreements_view:
				// The dialog is built from the raw notices resource and includes the app's own
				// license. It is shown with the child manager and no tag, so it belongs to this
				// fragment.
				new LicensesDialogFragment.Builder(activity)
						.setNotices(R.raw.notices)
						.setShowFullLicenseText(false)
						.setIncludeOwnLicense(true)
						.build()
						.show(getChildFragmentManager(), null);
				break;
		}
	}
}
