/*
 * Base class for the app's fragments. It routes titles to the host BaseActivity toolbar and sends
 * navigation to the activity. Only top-level fragments claim an options menu, and the menu is
 * cleared before subclasses add items. The title is set once the view exists unless a subclass
 * turns that off. innerClick climbs through parent BaseFragments, so the outermost one hands the
 * new fragment to BaseActivity.innerClick. Title setters do nothing when detached or hidden.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import ru.taltavia.faktura.jur.ui.TitleInterface;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.activity.MainActivity;
import ru.taltavia.faktura.jur.ui.view.AppToolBar;
import ru.taltavia.faktura.jur.ui.view.DrawerMenuView;

public abstract class BaseFragment extends Fragment implements TitleInterface {

	private boolean hasChildFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nested fragments add no menu items, so the top-level fragment owns the toolbar menu.
		if(getParentFragment() == null)
			setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(showTitleOnViewCreated())
			setTitle();
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
		// Set once any child attaches and never reset, so it records that a child fragment has
		// ever been attached.
		hasChildFragmentManager = true;
	}

	protected boolean showTitleOnViewCreated() {
		return true;
	}

	@Override
	public void setTitle() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Empties the menu so that a subclass calling super first inflates into a clean menu.
		menu.clear();
	}

	public void innerClick(@NonNull Fragment fragment) {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) {
			Fragment parent = getParentFragment();
			// Recurses upward until a fragment without a BaseFragment parent reaches the activity,
			// passing itself as the origin.
			if(parent instanceof BaseFragment)
				((BaseFragment) parent).innerClick(fragment);
			else
				activity.innerClick(fragment, this);
		}
	}

	protected void setTitle(@StringRes int title) {
		BaseActivity activity = (BaseActivity) getActivity();
		// A hidden fragment must not overwrite the title shown for the visible one.
		if (activity != null && !isHidden()) {
			activity.getAb().setTitle(activity.getString(title));
		}
	}

	protected void setTitle(String title) {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null && !isHidden()) {
			activity.getAb().setTitle(title);
		}
	}

	protected void setTitles(CharSequence title, CharSequence subTitle) {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null && !isHidden()) {
			activity.getAb().setTitles(title, subTitle);
		}
	}

	protected AppToolBar getAppToolBar() {
		BaseActivity activity = (BaseActivity) getActivity();
		return activity == null ? null : activity.getAb();
	}

	protected int getToolbarHeight() {
		BaseActivity activity = (BaseActivity) getActivity();
		// Returns 0 when the fragment is detached, so layout math does not fail.
		return activity == null ? 0 : activity.getAb().getHeight();
	}

	/**
	 * Returns MainActivity's drawer instance, if it can be found.
	 *
	 * @return null if the fragment is not attached to a MainActivity.
	 * @see MainActivity#getDrawerMenuView()
	 */
	@Nullable
	protected DrawerMenuView getDrawerMenu() {
		FragmentActivity activity = getActivity();
		return activity instanceof MainActivity ? ((MainActivity) activity).getDrawerMenuView() : null;
	}

	protected void invalidateOptionsMenu() {
		FragmentActivity activity = getActivity();
		if (activity != null)
			activity.invalidateOptionsMenu();
	}

	/**
	 * Returns true once a child fragment has been attached.
	 */
	public boolean hasChildFragmentManager() {
		return hasChildFragmentManager;
	}
}
