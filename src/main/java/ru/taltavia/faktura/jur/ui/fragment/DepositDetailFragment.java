/*
 * Shows one deposit: a block per deposit account with its current sum and optional maturity, rate
 * and next-interest lines, and below it the account details, either inline for a single account or
 * in tabs for several. onCreateView takes the inherited product as the deposit, builds the views
 * and, unless restoring state, starts a GetDepositRequest. The response listener replaces the
 * deposit, writes it back into the arguments, rebuilds the views through setData and broadcasts
 * "update_deposit" so the list screen can swap in the fresh copy. Pull-to-refresh works only while
 * the app bar is fully expanded and the pager is not being swiped.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetDepositRequest;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.jur.model.DepositAccount;
import ru.taltavia.faktura.jur.ui.PropsHelper;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.SwipeRefreshExtendLayout;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.NumberUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class DepositDetailFragment extends ProductDetailFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        AppBarLayout.OnOffsetChangedListener,
        SwipeRefreshLayout.OnChildScrollUpCallback,
        ViewPager.OnPageChangeListener {

    /**
     * Cast from the inherited product in onCreateView and replaced by DepositRequestListener after
     * each successful reload.
     */
    private Deposit deposit;

    private SwipeRefreshExtendLayout swipeLayout;
    private LinearLayout sumLayout;
    private ViewGroup infoLayout;
    /**
     * Null until setCurrencyPager builds the tabbed pager; only a non-null pager gets the
     * page-change listener in onResume.
     */
    private ViewPager viewPager;
    /**
     * Last pager scroll state read by canChildScrollUp; its default of 0 equals
     * ViewPager.SCROLL_STATE_IDLE, so refresh is allowed before any swipe.
     */
    private int scrollState;


    public static DepositDetailFragment newInstance(@NonNull Deposit deposit) {

        DepositDetailFragment fragment = new DepositDetailFragment();
        // The deposit travels in the arguments bundle, which Android keeps across fragment
        // recreation.
        fragment.setArguments(getProductArguments(deposit));
        return fragment;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The product must be a non-null Deposit, because its account list is read a few lines
        // below.
        deposit = (Deposit) product;

        View rootView = inflater.inflate(R.layout.fragment_deposit_detail, container, false);

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(this);

        swipeLayout = (SwipeRefreshExtendLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnChildScrollUpCallback(this);
        UiUtils.setColorSchemeResources(swipeLayout);

        sumLayout = (LinearLayout) rootView.findViewById(R.id.sum_container);
        // setData at the end of this method builds the sum blocks again; setDepositCurBlocks
        // clears the container first, so the blocks do not appear twice.
        setDepositCurBlocks(inflater, deposit.getDepositAccountsList());

        infoLayout = (ViewGroup) rootView.findViewById(R.id.container);
        // A new view hierarchy needs a new pager, so setCurrencyPager must inflate into this
        // infoLayout rather than notify the adapter of a pager from the destroyed view.
        viewPager = null;
        setData();

        // Only a fresh creation loads from the network; on recreation the deposit from the
        // arguments is shown, which is the last fetched copy once the listener has stored one.
        if (savedInstanceState == null) {
            onRefresh();
        }

        return rootView;
    }

    @Override
    public void onRefresh() {
        // Called both by the swipe gesture and by the first onCreateView; the listener takes
        // swipeLayout at construction time, so the layout must already be set.
        GetDepositRequest request = new GetDepositRequest(deposit.getId());
        request.addListener(new DepositRequestListener(this));
        sendRequest(request);
    }

    /**
     * Clears the sum container and adds one block per account; a null list leaves the container
     * empty.
     */
    private void setDepositCurBlocks(LayoutInflater inflater, List<DepositAccount> list) {
        sumLayout.removeAllViewsInLayout();
        if (list != null) {
            for (DepositAccount depositAccount : list) {
                addSumBlock(inflater, depositAccount);
            }
        }
    }

    /**
     * The block is attached before it is filled, and each of the three detail lines appears only
     * when its value is non-null; the balance line uses the deposit's expiry date and the interest
     * line its next pay date.
     */
    private void addSumBlock(LayoutInflater inflater, DepositAccount depositAccount) {
        ViewGroup sumBlock = (ViewGroup) inflater.inflate(R.layout.block_deposit_sum, sumLayout, false);
        sumLayout.addView(sumBlock);
        String cur = depositAccount.getCurrency().getCode();

        SumTextView sumTextView = (SumTextView) sumBlock.findViewById(R.id.sum);
        sumTextView.setSum(depositAccount.getCurrentAmount(), cur);

        if (depositAccount.getMaximumBalance() != null) {
            addBlockDetail(inflater, sumBlock,
                    getString(R.string.deposit_amount_before_date,
                            NumberUtils.formatSum(depositAccount.getMaximumBalance()),
                            deposit.getExpiryDate()));
        }
        if (depositAccount.getInterestRate() != null) {
            addBlockDetail(inflater, sumBlock,
                    getString(R.string.deposit_interest_rate,
                            NumberUtils.formatPercent(depositAccount.getInterestRate())));
        }
        if (depositAccount.getNextInterestAmount() != null) {
            addBlockDetail(inflater, sumBlock,
                    getString(R.string.deposit_next_amount_date,
                            NumberUtils.formatSumCur(depositAccount.getNextInterestAmount(), cur),
                            deposit.getNextInterestPayDate()));
        }
    }

    private void addBlockDetail(LayoutInflater inflater, ViewGroup sumBlock, String text) {
        if (!TextUtils.isEmpty(text)) {
            // Inflating with attachToRoot false and adding afterwards lets the detail take layout
            // params from the block while the TextView is returned for setText.
            TextView detailBlock = (TextView) inflater.inflate(R.layout.deposit_block_detail, sumBlock, false);
            detailBlock.setText(text);
            sumBlock.addView(detailBlock);
        }
    }

    /**
     * Rebuilds everything below the app bar from the current deposit: exactly one account inflates
     * the info layout inline, any other size including zero goes to the tabbed pager, and a null
     * list clears the area.
     */
    private void setData() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<DepositAccount>  list = deposit.getDepositAccountsList();
        setDepositCurBlocks(inflater, list);
        if (list != null) {
            if (list.size() == 1) {

                // Clearing first keeps repeated calls from stacking a second info layout.
                infoLayout.removeAllViewsInLayout();
                inflater.inflate(R.layout.fragment_deposit_info, infoLayout);

                setCurrencyView(infoLayout, list.get(0));
            } else {

                setCurrencyPager(inflater, list);
            }
        } else {
            infoLayout.removeAllViewsInLayout();
        }
    }

    /**
     * Fills the account's label-value rows. The credit range uses the credit-amount currency, and
     * the remaining sums use the account currency. If only a minimum exists, the text is "from X "
     * with a trailing space; if neither exists, an empty string is passed on.
     */
    private void setCurrencyView(View view, DepositAccount depositAccount) {

        PropsHelper propsHelper = new PropsHelper((LinearLayout) view.findViewById(R.id.info));

        propsHelper.addInfoView(R.string.deposit_account_number, depositAccount.getNumber());
        String cur = depositAccount.getCreditAmountsCurrency().getCode();
        String creditAmount = "";
        if (depositAccount.getMinimumCreditAmount() != null) {
            creditAmount += getString(R.string.deposit_credit_from,
                    NumberUtils.formatSumCur(depositAccount.getMinimumCreditAmount(), cur)) + " ";
        }
        if (depositAccount.getMaximumCreditAmount() != null) {
            creditAmount += getString(R.string.deposit_credit_to,
                    NumberUtils.formatSumCur(depositAccount.getMaximumCreditAmount(), cur));
        }
        propsHelper.addInfoView(R.string.deposit_credit_amount, creditAmount);
        // From here on the sums are in the account's own currency, not the credit currency.
        cur = depositAccount.getCurrency().getCode();
        propsHelper.addInfoView(R.string.deposit_available_withdrawal,
                NumberUtils.formatSumCur(depositAccount.getAvailableWithdrawalAmount(), cur));
        propsHelper.addInfoView(R.string.deposit_initial_amount,
                NumberUtils.formatSumCur(depositAccount.getAmount(), cur));
        propsHelper.addInfoView(R.string.deposit_initial_paid,
                NumberUtils.formatSumCur(depositAccount.getInterestPaid(), cur));
        propsHelper.addInfoView(R.string.deposit_withholding_tax,
                NumberUtils.formatSumCur(depositAccount.getWithholdingTax(), cur));
    }

    private void setCurrencyPager(LayoutInflater inflater, List<DepositAccount> list) {

        // Pager and tabs are built once per view. Later calls hand the new list to the existing
        // adapter and notify it.
        if (viewPager == null) {

            inflater.inflate(R.layout.fragment_tab_deposits, infoLayout);
            viewPager = (ViewPager) infoLayout.findViewById(R.id.pager);

            PagerAdapter pagerAdapter = new PropsAdapter(list, inflater);
            viewPager.setAdapter(pagerAdapter);
            // With the offscreen limit equal to the account count, every page stays instantiated,
            // so switching tabs does not inflate the page again. For example, three accounts give
            // a limit of 3.
            viewPager.setOffscreenPageLimit(list.size());

            TabLayout tabLayout = (TabLayout) infoLayout.findViewById(R.id.tabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Tab labels come from PropsAdapter.getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
        } else {

            ((PropsAdapter) viewPager.getAdapter()).list = list;
            // Because getItemPosition returns POSITION_NONE, this notification makes the pager
            // destroy and rebuild every page from the new list.
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Each page uses the same info layout as the single-account case and is filled by
     * setCurrencyView; setCurrencyPager swaps the list field on refresh.
     */
    private class PropsAdapter extends PagerAdapter {

        List<DepositAccount> list;
        LayoutInflater inflater;

        PropsAdapter(List<DepositAccount>  list, LayoutInflater inflater) {
            this.list = list;
            this.inflater = inflater;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return SumTextView.formatCurrency(list.get(position).getCurrency().getCode(), false);
        }

        @Override
        public int getCount() {

            return list.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {

            // Pages are keyed by the view itself, matching what instantiateItem returns.
            return view == object;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            View view = inflater.inflate(R.layout.fragment_deposit_info, container, false);
            setCurrencyView(view, list.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {

            // Reporting every page as gone forces a full rebuild on notifyDataSetChanged instead
            // of keeping stale views.
            return POSITION_NONE;
        }
    }

    /**
     * Static, so it holds the fragment only through its base class rather than as an implicit
     * outer reference.
     */
    private static class DepositRequestListener extends InsteadOfContentRequestListener<DepositDetailFragment> {

        DepositRequestListener(DepositDetailFragment fragment) {

            super(fragment, fragment.swipeLayout);
        }

        @Override
        public void setBundle(Bundle bundle) {

            Deposit deposit = bundle.getParcelable("json/getDeposit");
            // Keeps the arguments in step with the refreshed deposit, so recreation from arguments
            // shows the new data.
            fragment.getArguments().putParcelable("product_info_key", deposit);

            fragment.deposit = deposit;
            fragment.setData();

            // The whole response bundle is forwarded; DepositsFragment reads "json/getDeposit"
            // from it and replaces the list entry with the matching id.
            Intent intent = new Intent("update_deposit").putExtras(bundle);
            LocalBroadcastManager.getInstance(FakturaApp.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void setTitle() {
        setTitle(deposit.getProductName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_deposit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the terms item is handled here; every other item goes to the superclass.
        if (item.getItemId() != R.id.props_item) {
            return super.onOptionsItemSelected(item);
        }

        goToFragment(new DepositPropsFragment());
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // A verticalOffset of 0 means the app bar is fully expanded; while it is collapsed, a
        // downward pull expands the bar instead of starting a refresh.
        swipeLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is attached only while the fragment is resumed; with a single account there
        // is no pager, and scrollState keeps its last value.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {

        // While the pager is dragging or settling, this reports that the child can scroll up, so
        // the swipe layout does not take over a sideways page swipe.
        return scrollState != ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

        scrollState = state;
    }
}
