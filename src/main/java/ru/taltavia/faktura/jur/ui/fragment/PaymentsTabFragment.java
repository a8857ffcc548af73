/*
 * Shows payment orders in five state tabs inside a locked view pager, with a floating action menu
 * that opens a transfer screen for one of four payment types. The pager adapter builds one child
 * page per entry of tabOrder, and the tabs are styled from the same array, so page index and tab
 * index must stay aligned. A filter from onFilter is kept, saved across recreation, and handed to
 * each child page when notifyDataSetChanged makes the pager call getItemPosition. Multi-select
 * action mode collapses the app bar and hides the menu, and restores both when it ends.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.fab.FloatingActionsMenu;
import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.ui.BackInterface;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.ui.view.LockableViewPager;
import ru.taltavia.faktura.jur.utils.Metrics;
import ru.taltavia.faktura.jur.utils.MultipleChoiceHelper;

public class PaymentsTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnChildScrollUpCallback,
		FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, View.OnClickListener, BackInterface,
		MultipleChoiceHelper.MultipleChoiceListener, FilterFragment.OnFilterListener {

	/**
	 * Fixes both the page positions and the tab icons and titles; getCount returns its length, so
	 * adding a state here adds a tab.
	 */
	private static Filter.State[] tabOrder = {
			Filter.State.PROCESSED,
			Filter.State.TO_SIGN,
			Filter.State.DRAFT,
			Filter.State.RETURNED,
			Filter.State.WAIT
	};

	private FloatingActionsMenu fabMenu;
	private LockableViewPager viewPager;
	private TabLayout tabLayout;
	private Filter filter;
	/**
	 * Last scroll state reported by the pager, read by canChildScrollUp.
	 */
	private int scrollState;
	private AppBarLayout appBar;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_payments, container, false);
		if (savedInstanceState != null) {
			// Restores the last filter; child pages only receive it the next time the adapter is
			// notified in onFilter.
			filter = savedInstanceState.getParcelable("filter_key");
		}
		fabMenu = ((FloatingActionsMenu) view.findViewById(R.id.payments_fab));
		fabMenu.setOnFloatingActionsMenuUpdateListener(this);

		view.findViewById(R.id.pay_own).setOnClickListener(this);
		view.findViewById(R.id.pay_person).setOnClickListener(this);
		view.findViewById(R.id.pay_agent).setOnClickListener(this);
		view.findViewById(R.id.pay_utility).setOnClickListener(this);

		viewPager = (LockableViewPager) view.findViewById(R.id.pager);
		viewPager.setAdapter(new StateGroupAdapter(getChildFragmentManager()));
		// With five pages, a limit of 4 keeps every page alive from any position, so child lists
		// and their menus survive tab switches.
		viewPager.setOffscreenPageLimit(4);
		viewPager.addOnPageChangeListener(this);
		viewPager.setPageLocked(true);

		appBar = (AppBarLayout) view.findViewById(R.id.appbar);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		// setupWithViewPager builds plain tabs from the page titles, so the custom view and icon
		// have to be applied after it.
		customizeTabs();

		return view;
	}

	/**
	 * Styles each tab by index from tabOrder and skips a missing tab; onFilter calls it again
	 * because refreshing the adapter repopulates the tabs.
	 */
	private void customizeTabs() {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null) {
				tab.setCustomView(R.layout.tab_state_group);
				tab.setIcon(tabOrder[i].getIcon());
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("filter_key", filter);
	}

	@Override
	public void setTitle() {
		setTitle(R.string.payment_orders);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewPager.removeOnPageChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.pay_agent:
				innerClick(TransferFragment.newInstance(PaymentType.TRANSFER_ORG));
				break;

			case R.id.pay_own:
				innerClick(TransferFragment.newInstance(PaymentType.TRANSFER_OWN_INSIDE_BANK));
				break;

			case R.id.pay_person:
				innerClick(TransferFragment.newInstance(PaymentType.TRANSFER_NATURAL_PERSON));
				break;

			case R.id.pay_utility:
				innerClick(TransferFragment.newInstance(PaymentType.HOUSE_AND_UTILITY));
				break;
		}
		// Runs for every click, including a tap on the menu itself while it is expanded, which
		// matches no case and only collapses it.
		fabMenu.collapse();
	}

	@Override
	public void onFilter(Filter filter) {
		this.filter = filter;
		// notifyDataSetChanged makes the pager call getItemPosition for each page, and that is
		// where the new filter reaches the children; the tabs are then styled again.
		if (viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
			customizeTabs();
		}
	}

	@Override
	public void onMenuExpanded() {
		// While the menu is expanded it listens for its own clicks, so a tap outside its items
		// reaches onClick and collapses it.
		fabMenu.setOnClickListener(this);
	}

	@Override
	public void onMenuCollapsed() {
		fabMenu.setOnClickListener(null);
		// Detaches the listener and makes the menu non-clickable again, so touches pass through
		// once it is collapsed.
		fabMenu.setClickable(false);
	}

	@Override
	public boolean customBackBehaviour() {
		// Back first collapses an open menu and consumes the press; otherwise it is left to the
		// default handling.
		if (fabMenu.isExpanded()) {
			fabMenu.collapse();
			return true;
		}
		return false;
	}

	@Override
	public void onPageScrolled(int positionPage, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	@Override
	public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
		// Reports that the child can scroll up while the pager is dragging or settling, which
		// keeps pull-to-refresh from starting during a horizontal swipe.
		return scrollState != ViewPager.SCROLL_STATE_IDLE;
	}

	private class StateGroupAdapter extends FragmentPagerAdapter {

		StateGroupAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 2 maps to DRAFT and gets a DraftPaymentsFragment; position 0 maps to
			// PROCESSED and gets PaymentsFragment.newInstance(PROCESSED).
			Filter.State state = tabOrder[position];
			return state == Filter.State.DRAFT
					? new DraftPaymentsFragment()
					: PaymentsFragment.newInstance(state);
		}

		@NonNull
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Set on every instantiation, so fragments restored by the fragment manager also
			// contribute options menus.
			fragment.setHasOptionsMenu(true);
			return fragment;
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			// Pushes the current filter into each page that accepts one; the inherited result
			// keeps the page in place rather than recreating it.
			if (object instanceof FilterFragment.OnFilterListener) {
				((FilterFragment.OnFilterListener) object).onFilter(filter);
			}
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return tabOrder.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabOrder[position].getName());
		}

	}

	@Override
	public void onCheckedCountChanged(ActionMode mode, int checkedCount) {
		// For example, three checked items give the title "3/" followed by MAX_COUNT, and the sign
		// button shows only when at least one item is checked.
		mode.setTitle(checkedCount + "/" + GroupSignFragment.MAX_COUNT);
		mode.getMenu().findItem(R.id.sign_btn).setVisible(checkedCount > 0);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.menu_fragment_sign, menu);
		// Collapses the app bar from 88dp to zero and starts the count at 0 before hiding the
		// menu.
		AnimUtils.animateHeight(appBar, Metrics.dpToPx(88), 0);
		onCheckedCountChanged(mode, 0);
		fabMenu.hide();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	/**
	 * Any action item ends the mode and returns false.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		mode.finish();
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Restores the app bar to 88dp and shows the menu again.
		AnimUtils.animateHeight(appBar, 0, Metrics.dpToPx(88));
		fabMenu.show();
	}

}
