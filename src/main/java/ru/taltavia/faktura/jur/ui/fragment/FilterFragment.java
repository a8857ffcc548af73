/*
 * Edits a Filter for account operations: the account, the operation direction, a date period, and
 * either an exact amount or an amount range. onCreateView takes the filter from saved state or
 * from the arguments and fills the controls from it. The radio groups, period picker and status
 * checkboxes write into the filter as they change, while the account and amounts are read back
 * only in setFilter. setFilter runs before state is saved and when apply is pressed; apply then
 * passes the filter to the target fragment through OnFilterListener and goes back.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import java.util.Date;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.forms.AccountComboboxType;
import ru.taltavia.faktura.jur.model.forms.AccountsControl;
import ru.taltavia.faktura.jur.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.jur.model.forms.PeriodControl;
import ru.taltavia.faktura.jur.model.forms.TextboxControl;
import ru.taltavia.faktura.jur.model.forms.TransferTextboxControl;
import ru.taltavia.faktura.jur.model.forms.ValidateControl;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.TimeUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.rangepicker.RangePickerDialog;

/**
 * Окно фильтрации операций по счетам
 */
public class FilterFragment extends DataDroidFragment implements AccountsRequestHelper.Host,
        RadioGroup.OnCheckedChangeListener, RangePickerDialog.OnDateSetListener,
        CompoundButton.OnCheckedChangeListener, TabLayout.OnTabSelectedListener {

    /**
     * Created only when the filter has no fixed single account; otherwise it stays null, and
     * getAccountsRequestHelper returns null.
     */
    private AccountsRequestHelper accountsHelper;
    /**
     * Mutated in place by the listeners and re-saved under "filter_key" in onSaveInstanceState.
     */
    private Filter filter;
    private AccountsControl accountsControl;
    private RadioGroup periodGroup;
    private ViewPager viewPager;
    private PeriodControl periodControl;

    /**
     * Implemented by the target fragment to receive the filter when apply is pressed.
     */
    public interface OnFilterListener {
        void onFilter(Filter filter);
    }

    /**
     * Создание экземпляра с аргументами
     *
     * @param filter Фильтр для заполнения
     * @return Экземпляр фрагмента
     */
    public static FilterFragment newInstance(Filter filter) {
        FilterFragment f = new FilterFragment();
        Bundle args = new Bundle();
        args.putParcelable("filter_key", filter);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_filter, container, false);

        // Saved state wins, so edits survive recreation; otherwise the filter given to newInstance
        // is used.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getParcelable("filter_key");
        } else {
            filter = getFilter();
        }

        accountsControl = (AccountsControl) root.findViewById(R.id.account);
        // -1 means no single account is fixed. In that case the chooser lists own accounts, allows
        // an empty choice and preselects the filter's account if it has one. A
        // NoPayAccountsException, or a fixed account, hides the chooser instead.
        if (filter.getSingleAccountId() == -1) {
            try {
                accountsHelper = new AccountsRequestHelper(this, savedInstanceState);
                accountsControl.addToAccountsRequestHelper(this);
                accountsControl.setFragment(this);
                accountsControl.setChooserType(AccountComboboxType.OWN_ACCOUNTS);
                accountsControl.setAllowEmptyValue(true);
                Long accountId = filter.getAccountId();
                if (accountId != null) {
                    accountsControl.setDefValue(String.valueOf(accountId));
                }
                accountsHelper.checkAccounts();
            } catch (NoPayAccountsException e) {
                hideAccountControl();
            }
        } else {
            hideAccountControl();
        }

        // The direction group is shown and wired only for motions filters. Its listener is set
        // before check(), so checking fires onCheckedChanged: a null or unknown type checks "all"
        // and writes "ALL" into the filter.
        boolean motionsFilter = filter.isMotionsFilter();
        RadioGroup operationsGroup = (RadioGroup) root.findViewById(R.id.operations_group);
        if (motionsFilter) {
            operationsGroup.setOnCheckedChangeListener(this);
            String motionsType = filter.getMotionsType();
            if ("INCOMING".equals(motionsType)) {
                operationsGroup.check(R.id.income);
            } else if ("OUTCOMING".equals(motionsType)) {
                operationsGroup.check(R.id.write_off);
            } else {
                operationsGroup.check(R.id.all_operations);
            }
        }
        root.findViewById(R.id.operations_title).setVisibility(motionsFilter ? View.VISIBLE : View.GONE);
        operationsGroup.setVisibility(motionsFilter ? View.VISIBLE : View.GONE);

        periodGroup = (RadioGroup) root.findViewById(R.id.period_group);
        periodControl = (PeriodControl) root.findViewById(R.id.period);
        periodControl.setFragment(this);
        periodControl.setListener(this);

        // Dates are kept in the filter as server-format strings and parsed here for the period
        // control.
        Date from = TimeUtils.parseServerDateTime(filter.getDateFrom());
        Date to = TimeUtils.parseServerDateTime(filter.getDateTo());
        periodControl.setDates(from, to);
        // The period listener is attached after the initial dates are set, and no preset button is
        // checked at this point.
        periodGroup.setOnCheckedChangeListener(this);

        viewPager = (ViewPager) root.findViewById(R.id.sum_pager);
        viewPager.setAdapter(new SumPagerAdapter());
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.sum_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Page 0 is the exact amount and page 1 is the range. The tab listener is added after the
        // initial page is chosen, so restoring the page does not call onTabSelected and wipe the
        // preset amounts.
        viewPager.setCurrentItem(filter.isExactAmount() ? 0 : 1);
        tabLayout.addOnTabSelectedListener(this);

        return root;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the account and amounts into the filter first, because no listener tracks them.
        setFilter();
        outState.putParcelable("filter_key", filter);
    }

    // Получение переданного фильтра
    private Filter getFilter() {
        Bundle args = getArguments();
        // Returns null when the fragment was created without arguments.
        return args == null ? null : (Filter) args.getParcelable("filter_key");
    }

    @Override
    public ViewStateInterface getViewState() {
        return null;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.action_filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_filter_apply, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Applies only while attached. A target that does not implement OnFilterListener receives
        // nothing, but the screen still closes.
        if (item.getItemId() == R.id.apply_btn) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                setFilter();
                Fragment target = getTargetFragment();
                if (target instanceof OnFilterListener) {
                    ((OnFilterListener) target).onFilter(filter.getIfDefined());
                }
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In exact mode, min and max both come from sum_exact, so entering 500 stores min 500 and max
     * 500. In range mode they come from sum_from and sum_to.
     */
    private void setFilter() {
        filter.setAccountId(accountsControl.getAccountId());

        boolean exact = viewPager.getCurrentItem() == 0;
        filter.setExactAmount(exact);
        View from = viewPager.findViewById(exact ? R.id.sum_exact : R.id.sum_from);
        View to = viewPager.findViewById(exact ? R.id.sum_exact : R.id.sum_to);
        filter.setMinAmount(((ValidateControl) from).getValue());
        filter.setMaxAmount(((ValidateControl) to).getValue());
    }

    /**
     * Если у клиента один счет, то скрыть общий выпадающий список
     *
     * @param resultCode Код результата
     */
    @Override
    public void accountsLoaded(int resultCode) {
        // Hides the chooser when there is exactly one product or when loading returned any nonzero
        // result code.
        if (accountsControl.getProductsCount() == 1 || resultCode != 0) {
            hideAccountControl();
        }
    }

    private void hideAccountControl() {
        accountsControl.setVisibility(View.GONE);
        // Expects the account title to be a sibling of the chooser inside the same parent.
        View parent = (View) accountsControl.getParent();
        parent.findViewById(R.id.account_title).setVisibility(View.GONE);
    }

    @Override
    public AccountComboboxType getDefaultType() {
        return AccountComboboxType.RUB_ACCOUNTS;
    }

    @NonNull
    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsHelper;
    }

    // выбор операции или периода
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // One listener serves both radio groups, told apart by button id. A negative id, as sent
        // when a group is cleared, is ignored. three_days is two days ago through today (three
        // days), week is six days ago through today (seven days), and yesterday is a single day.
        if (checkedId >= 0 && ((Checkable) group.findViewById(checkedId)).isChecked()) {
            switch (checkedId) {
                case R.id.all_operations:
                    filter.setMotionsType("ALL");
                    break;
                case R.id.income:
                    filter.setMotionsType("INCOMING");
                    break;
                case R.id.three_days:
                    periodControl.setDates(TimeUtils.getDaysAgo(2), TimeUtils.getToday());
                    break;
                case R.id.week:
                    periodControl.setDates(TimeUtils.getDaysAgo(6), TimeUtils.getToday());
                    break;
                case R.id.write_off:
                    filter.setMotionsType("OUTCOMING");
                    break;
                case R.id.yesterday:
                    periodControl.setDates(TimeUtils.getYesterday(), TimeUtils.getYesterday());
                    break;
            }
        }
    }

    // Добавление операции в список фильтра по состоянию
    private CheckBox addCheckbox(ViewGroup root, Filter.State state) {
        // View.inflate attaches the new row to root, so the row is fetched as root's last child.
        View.inflate(root.getContext(), R.layout.status_checkbox, root);
        View child = root.getChildAt(root.getChildCount() - 1);
        UiUtils.setVectorDrawable((ImageView) child.findViewById(R.id.icon), state.getIcon());

        CheckBox checkbox = (CheckBox) child.findViewById(R.id.checkbox);
        // Clears the layout's id so repeated rows do not share one id.
        checkbox.setId(View.NO_ID);
        checkbox.setText(state.getName());
        checkbox.setChecked(filter.hasState(state));
        checkbox.setOnCheckedChangeListener(this);
        // The tag carries the state that onCheckedChanged adds to or removes from the filter.
        checkbox.setTag(state);
        // Below Lollipop, the right compound drawable (index 2) is tinted manually with the accent
        // color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            checkbox.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtils.tintDrawableCompat(checkbox.getCompoundDrawables()[2], UiUtils.ACCENT_COLOR), null);
        }

        return checkbox;
    }

    @Override
    public void onDateSet(String dateText, long from, long to) {
        // Empty text means the period was cleared, so both dates are reset and no preset stays
        // checked. Otherwise a preset is checked only if the range matches it. The stored dates
        // come from periodControl, not from the callback values.
        if (TextUtils.isEmpty(dateText)) {
            periodGroup.clearCheck();
            filter.setDateFrom(null);
            filter.setDateTo(null);
            return;
        } else if (TimeUtils.isSameDay(from, TimeUtils.getYesterday().getTime())
                && TimeUtils.isSameDay(to, TimeUtils.getYesterday().getTime())) {
            periodGroup.check(R.id.yesterday);
        } else if (TimeUtils.isSameDay(to, TimeUtils.getToday().getTime())) {
            if (TimeUtils.isSameDay(from, TimeUtils.getDaysAgo(2).getTime())) {
                periodGroup.check(R.id.three_days);
            } else if (TimeUtils.isSameDay(from, TimeUtils.getDaysAgo(6).getTime())) {
                periodGroup.check(R.id.week);
            } else {
                periodGroup.clearCheck();
            }
        } else {
            periodGroup.clearCheck();
        }

        filter.setDateFrom(TimeUtils.formatServerDateTime(periodControl.getPeriodBegin()));
        filter.setDateTo(TimeUtils.formatServerDateTime(periodControl.getPeriodEnd()));
    }

    // выбор статуса
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checked state of a status box maps directly to adding or removing its tagged state.
        if (isChecked) {
            filter.addState((Filter.State) buttonView.getTag());
        } else {
            filter.removeState((Filter.State) buttonView.getTag());
        }
    }

    /**
     * Selecting either tab clears all three amount fields, so values typed on one page do not
     * carry over to the other.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ((TextboxControl) viewPager.findViewById(R.id.sum_exact)).setValue(null);
        ((TextboxControl) viewPager.findViewById(R.id.sum_from)).setValue(null);
        ((TextboxControl) viewPager.findViewById(R.id.sum_to)).setValue(null);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private class SumPagerAdapter extends PagerAdapter {

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Position 0 inflates the exact-amount layout; every other position inflates the range
            // layout.
            int layoutRes = position == 0 ? R.layout.filter_sum_exact : R.layout.filter_sum_range;
            ViewGroup layout = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
            container.addView(layout);
            if (position == 0) {
                TransferTextboxControl sumExact = (TransferTextboxControl) layout.findViewById(R.id.sum_exact);
                sumExact.setCurrency(Currency.RUB);
                sumExact.setFragment(FilterFragment.this);
                // Only the page that matches the filter's mode is seeded. The exact field takes
                // the filter's minimum amount.
                if (filter != null && filter.isExactAmount()) {
                    sumExact.setDefValue(filter.getMinAmount());
                }
            }
            if (position == 1) {
                TransferTextboxControl sumFrom = (TransferTextboxControl) layout.findViewById(R.id.sum_from);
                sumFrom.setCurrency(Currency.RUB);
                sumFrom.setFragment(FilterFragment.this);
                TransferTextboxControl sumTo = (TransferTextboxControl) layout.findViewById(R.id.sum_to);
                sumTo.setCurrency(Currency.RUB);
                sumTo.setFragment(FilterFragment.this);
                if (filter != null && !filter.isExactAmount()) {
                    String min = filter.getMinAmount();
                    String max = filter.getMaxAmount();
                    sumFrom.setDefValue(min);
                    sumTo.setDefValue(max);
                }
            }
            return layout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object returned by instantiateItem is the page view itself, so it is removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.exact_sum : R.string.range);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the 0 and 1 checks used elsewhere.
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are keyed by their own view, as instantiateItem returns.
            return view == object;
        }
    }
}
