/*
 * Base for activities that stack fragments in one content frame and tie that stack to login,
 * logout and session checks. A fragment is pushed by adding it over the current top fragment,
 * which is hidden, and recording a back-stack entry. After each push or Back step, toolbar padding
 * and a session check are applied to the fragment now on top. onResume compares the session state
 * with the fragments on screen and calls onLogout when they conflict. onLogin stores the server
 * data and then opens a startup fragment or the first page that the subclass supplies.
 * Organization changes are passed on to every attached fragment that listens for them.
 */
package ru.taltavia.faktura.jur.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.RequestManager;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.ui.BackInterface;
import ru.taltavia.faktura.jur.ui.FragmentHelper;
import ru.taltavia.faktura.jur.ui.TitleInterface;
import ru.taltavia.faktura.jur.ui.animation.TransactionAnimation;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.fragment.GatherEmailFragment;
import ru.taltavia.faktura.jur.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.jur.ui.view.AppToolBar;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public abstract class BaseActivity extends AppCompatActivity implements BanksHelper.Changed{
	private static final String HAS_TOP_MARGIN = "hasTopMargin";
	protected AppToolBar toolBar;
	private boolean hasTopMargin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes
		// before any layout is set, so toolBar stays null; subclasses must run the same check
		// before touching views.
		if (isActivityNotCreated()){
			finish();
			return;
		}
		getWindow().setBackgroundDrawableResource(R.drawable.page_bg);
		// Called only for its side effect; the returned instance is discarded.
		BanksHelper.getInstance();
		hasTopMargin = savedInstanceState == null || !savedInstanceState.getBoolean(HAS_TOP_MARGIN);
		setContentView(R.layout.activity_main);

		toolBar = (AppToolBar) findViewById(R.id.app_toolbar);
		setSupportActionBar(toolBar);
	}


	/**
	 * Checks the launch intent flags
	 * @return true if the activity was brought to front by its intent
	 */
	protected boolean isActivityNotCreated() {
		// Bitwise test of a single flag: any other set flags do not change the result.
		return (getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After creation or re-creation, the topmost back-stack fragment gets its toolbar padding
		// and title applied again.
		Fragment fragment = FragmentHelper.getLastInBackStack(getSupportFragmentManager());
		if (fragment != null) {
			UiUtils.checkToolbarPadding(this, fragment);
			if (fragment instanceof TitleInterface) {
				((TitleInterface) fragment).setTitle();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Three outcomes: expired gives onLogout(true, false), which shows the toast; not expired,
		// not logged in, with a fragment on screen that needs a session gives onLogout(true,
		// true), which is silent; logged in and not expired does nothing.
		boolean fragmentRequiredSession = false;
		boolean sessionExpired = Session.expired();
		if (!sessionExpired && !Session.logged()) {
			fragmentRequiredSession = Session.containsFragmentRequiredSession(this);
		}

		if (sessionExpired || fragmentRequiredSession) {
				onLogout(true, !sessionExpired);
		}
	}

	@Override
	public void onOrganizationChanged() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				// The fragment list can hold null slots, so each entry is checked before dispatch.
				if (fragment != null && fragment instanceof BanksHelper.Changed) {
					((BanksHelper.Changed) fragment).onOrganizationChanged();
				}
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Request listeners are attached again each time fragments resume.
		FragmentHelper.attachFragmentRequestListeners(
				getSupportFragmentManager());
	}

	/**
	 * Handles after login actions
	 * @param loginInfo - information from server
	 */
	public boolean onLogin(@Nullable LoginInfo loginInfo, @Nullable Fragment startupFragment) {
		// With no organizations, only a dialog is shown and false is returned; nothing is stored
		// and no page changes.
		if (loginInfo == null || loginInfo.isEmpty()){
			// нет доступных организаций - показываем разъясняющее сообщение
			SimpleDialogFragment.createBuilder(this)
					.setMessage(R.string.no_organizations)
					.show();
			return false;
		}
		// Cached request results are dropped before the new login info is stored.
		RequestManager.getInstance().clearCache();

		BanksHelper.setLoginInfo(loginInfo);
		setUserName(loginInfo.getUser() == null ? null : loginInfo.getUser().getName());

		FakturaApp.getInstance().onLogin(loginInfo);

		// Priority: the caller's fragment, then the email-gathering fragment when
		// newInstanceIfRequired returns one, otherwise the subclass's first page.
		if (startupFragment == null) {
			startupFragment = GatherEmailFragment.newInstanceIfRequired(loginInfo);
		}

		if (startupFragment == null) {
			loggedAndShowFirstPage();
		} else {
			innerClick(startupFragment, null);
		}
		return true;
	}

	public void loggedAndShowFirstPage() {
		showFirstPageAfterLogin();
	}

	/**
	 * The base only resets the session and, unless silent, shows a toast; showFirstPage is left
	 * for overrides to act on.
	 */
	public void onLogout(boolean showFirstPage, boolean silent) {
		Session.resetSession();
		if (silent) {
			return;
		}
		Toast.makeText(BaseActivity.this, R.string.session_expired, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show first page after login
	 */
	protected abstract void showFirstPageAfterLogin();

	/**
	 * Sets the user name after login
	 *
	 * @param  userName - current userName
	 */
	public abstract void setUserName(String userName);

	protected void checkFragmentBehaviour(@NonNull Fragment fragment) {
		UiUtils.checkToolbarPadding(this, fragment);
		Session.checkSession(this, fragment);
	}

	public AppToolBar getAb() {
		return toolBar;
	}

	/**
	 * Adds fragment on top of the previous one, hiding the previous one
	 */
	public void innerClick(@NonNull Fragment fragment, @Nullable Fragment prevFragment) {
		innerClick(fragment, prevFragment, true);
	}

	/**
	 * A null prevFragment defaults to the current top of the back stack, so that fragment is the
	 * one hidden.
	 */
	private void innerClick(@NonNull Fragment fragment, @Nullable Fragment prevFragment, boolean
			checkFragmentBehaviour) {
		FragmentManager fm = getSupportFragmentManager();
		if (prevFragment == null) {
			prevFragment = FragmentHelper.getLastInBackStack(fm);
		}

		addToBackStack(fragment, prevFragment, checkFragmentBehaviour);
	}

	public void addToBackStack(@NonNull Fragment fragment, @Nullable Fragment prevFragment) {
		addToBackStack(fragment, prevFragment, true);
	}

	private void addToBackStack(@NonNull Fragment fragment, @Nullable Fragment
			prevFragment, boolean checkFragmentBehaviour) {
		FragmentManager fm = getSupportFragmentManager();
		String tag = FragmentHelper.getTag(fragment);
		// A fragment whose tag is already attached is not added again, and no behaviour check
		// runs; the public four-argument overload has no such guard.
		if (fm.findFragmentByTag(tag) != null) {
			// fragment in stack already
			return;
		}
		addToBackStack(tag, fragment, prevFragment, checkFragmentBehaviour);
	}

	/**
	 * commit() is asynchronous, so checkFragmentBehaviour runs before the transaction has
	 * executed.
	 */
	public void addToBackStack(
			@Nullable String tag,
			@NonNull Fragment fragment,
			@Nullable Fragment prevFragment,
			boolean checkFragmentBehaviour) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Custom animations apply only to operations added after them, so they are set before add
		// and hide.
		if (fragment instanceof TransactionAnimation) {
			((TransactionAnimation) fragment).setCustomAnimations(ft);
		}
		ft.add(R.id.content_frame, fragment, tag);
		if (prevFragment != null) {
			ft.hide(prevFragment);
		}
		ft.addToBackStack(null).commit();
		if (checkFragmentBehaviour) {
			checkFragmentBehaviour(fragment);
		}
	}

	public void replaceLastFragment(@NonNull Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// The pop runs immediately so that the next lookup of the top fragment sees the fragment
		// underneath, which innerClick then hides.
		fm.popBackStackImmediate();
		innerClick(fragment, null);
	}

	public void goToFingerprintFromPinCodeSet(Fragment fragment) {
		PinCodeFragment pinCodeFragment = new PinCodeFragment();
		FragmentManager fm = getSupportFragmentManager();
		// The queued pop runs before the two commits below, in order; the replace removes
		// everything in the frame, including the new PinCodeFragment, and its back-stack entry
		// brings them back on Back.
		fm.popBackStack();
		fm.beginTransaction().add(R.id.content_frame, pinCodeFragment, FragmentHelper.getTag
				(pinCodeFragment)).commit();
		fm.beginTransaction().replace(R.id.content_frame, fragment, FragmentHelper.getTag
				(fragment)).addToBackStack(null).commit();
	}

	@Override
	public void onBackPressed() {
		UiUtils.hideKeyboard(this);

		FragmentManager fm = getSupportFragmentManager();
		final Fragment topFragment = FragmentHelper.getLastInBackStack(fm);

		// The top fragment may consume Back; when customBackBehaviour returns true, nothing is
		// popped.
		if (topFragment instanceof BackInterface && ((BackInterface) topFragment).customBackBehaviour()) {
			return;
		}
		returnToPrevious(fm);
	}

	protected void returnToPrevious(FragmentManager fm) {
		// Pops the last back-stack entry, or finishes the activity when none is left.
		super.onBackPressed();
		Fragment fragment = FragmentHelper.getLastInBackStack(fm);
		// Nothing more runs when no fragment is left or the top fragment is no longer attached.
		if (fragment == null || fragment.getActivity() == null) {
			return;
		}

		// Only title-providing fragments get the menu refreshed and an explicit show, undoing the
		// hide from the push; every remaining fragment gets the padding and session check.
		if (fragment instanceof TitleInterface) {
			supportInvalidateOptionsMenu();
			((TitleInterface) fragment).setTitle();
			fm.beginTransaction().show(fragment).commit();
		}
		checkFragmentBehaviour(fragment);
    }

	public void setHasTopMargin(boolean hasTopMargin) {
		this.hasTopMargin = hasTopMargin;
	}

	public boolean hasTopMargin() {
		return hasTopMargin;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is written under HAS_TOP_MARGIN and read back in onCreate.
		outState.putBoolean(HAS_TOP_MARGIN, hasTopMargin);
	}
}
