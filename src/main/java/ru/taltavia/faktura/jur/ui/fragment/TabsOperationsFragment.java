/*
 * Shows operations in three swipeable tabs (all, incoming, outgoing), each a MotionsFragment that
 * the pager adapter builds with the same maxSize and accountId filters taken from the fragment
 * arguments. One of the static factories sets the opening tab or a filter, and onCreateView reads
 * the arguments back after the adapter is installed; the adapter reads the fields only in getItem.
 * Organization changes are forwarded to each added child. canChildScrollUp lets an enclosing
 * SwipeRefreshLayout refresh only when the current page is at its top and the pager is idle.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;

/**
 * A fragment to show tabs of operations.
 */
public class TabsOperationsFragment extends BaseFragment implements BanksHelper.Changed,
        ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    /**
     * Argument key for the index of the tab to open first, written by withPosition as a value from
     * 0 to 2.
     */
    public static final String CURRENCY_POSITION = "currency_position";

    /**
     * Account filter given to every page; withAccount stores it under "acc_id_key", and
     * MotionsFragment.getAccountId reads it back.
     */
    protected Long accountId;
    /**
     * Item limit given to every page; it is 0 when the arguments hold no "max_size".
     */
    protected int maxSize;
    private ViewPager viewPager;
    /**
     * Last scroll state reported by the pager. canChildScrollUp uses it to block a refresh during
     * a swipe.
     */
    private int scrollState;

    /**
     * For example, "INCOMING" stores position 1, so the income tab opens first; an unknown type
     * stores 0.
     */
    public static TabsOperationsFragment withPosition(String type) {
        TabsOperationsFragment fragment = new TabsOperationsFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENCY_POSITION, getPositionTypeByType(type));
        fragment.setArguments(args);
        return fragment;
    }

    public static TabsOperationsFragment withMaxSize(int maxSize) {
        TabsOperationsFragment fragment = new TabsOperationsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("max_size", maxSize);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static TabsOperationsFragment withAccount(long accountId) {
        TabsOperationsFragment fragment = new TabsOperationsFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("acc_id_key", accountId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_operations, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(new OperationsAdapter(getChildFragmentManager()));
        // With three pages, a limit of 2 pages on each side keeps all three alive once built, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        Bundle arguments = getArguments();
        // getInt returns 0 for a missing key, so fragments from withMaxSize or withAccount open on
        // the "all" tab.
        int position = arguments == null ? 0 : arguments.getInt(CURRENCY_POSITION);
        viewPager.setCurrentItem(position);
        accountId = MotionsFragment.getAccountId(arguments);
        maxSize = arguments != null ? arguments.getInt("max_size") : 0;
        return view;
    }

    @Override
    public void setTitle() {
        // The title is set only when this fragment stands alone; when nested, it leaves the title
        // alone.
        if (getParentFragment() == null) {
            setTitle(R.string.all_operations);
        }
    }

    @Override
    public void onOrganizationChanged() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                // Entries the manager lists can be null or already detached, so those are skipped.
                if (f != null && f.isAdded()) {
                    ((MotionsFragment) f).onOrganizationChanged();
                }
            }
        }
    }

    /**
     * Inverse of getTypeByPosition: "OUTCOMING" gives 2, "INCOMING" gives 1, anything else gives
     * 0. A null type throws NullPointerException from the String switch.
     */
    public static int getPositionTypeByType(String type) {
        switch (type) {
            case "OUTCOMING": return 2;
            case "INCOMING": return 1;
        }
        return 0;
    }

    @NonNull
    public static String getTypeByPosition(int position) {
        switch (position) {
            case 1 : return "INCOMING";
            case 2 : return "OUTCOMING";
        }
        return "ALL";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while resumed and removed in onPause, so it is never
        // registered twice and scrollState is not updated while paused.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        // The current page is found by the tag FragmentPagerAdapter gives it; before the pages
        // exist there is none.
        Fragment page = getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
        boolean canViewScrollUp = page != null && ((MotionsFragment) page).canChildScrollUp(parent, child);
        // Returns true, which blocks the refresh, if the page's list can still scroll up or the
        // pager is dragging or settling. For example, mid-swipe this is true even when the list is
        // at its top.
        return canViewScrollUp || scrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    /**
     * Fixed three-page adapter. FragmentPagerAdapter keeps each page in the child manager under
     * the "android:switcher" tag that canChildScrollUp looks up.
     */
    private class OperationsAdapter extends FragmentPagerAdapter {

        OperationsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The position picks the type string, for example 2 gives "OUTCOMING". The filters are
            // read now, not when the adapter was created.
            return MotionsFragment.newInstance(getTypeByPosition(position), maxSize, accountId,
                    null);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getTypeByPosition.
            switch (position) {
                case 1 : return getString(R.string.income);
                case 2 : return getString(R.string.write_offs);
            }
            return getString(R.string.all_operations);
        }
    }
}
