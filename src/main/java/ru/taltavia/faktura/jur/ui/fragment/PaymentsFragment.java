/*
 * Shows one tab of the payment list, chosen by a Filter.State name kept in the arguments. It pages
 * through GetPaymentsRequest and refreshes on local broadcasts. Each page is keyed by the id of
 * the last loaded payment, and the list is cleared before new data is set when a response lacks
 * "has_op". Only the TO_SIGN tab gets multiple choice: a MultipleChoiceHelper runs an action mode
 * whose sign action opens GroupSignFragment with the checked payments, and while that mode is on,
 * pull-to-refresh is blocked. Tapping a payment's state fetches its history and shows it over the
 * list while a progress bar is visible.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetPaymentHistoryRequest;
import ru.taltavia.faktura.jur.api.network.request.GetPaymentsRequest;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.PaymentsList;
import ru.taltavia.faktura.jur.ui.EndlessScrollListener;
import ru.taltavia.faktura.jur.ui.adapter.PaymentsAdapter;
import ru.taltavia.faktura.jur.ui.view.StateView;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.MultipleChoiceHelper;
import ru.taltavia.faktura.network.request.Request;

/**
 * <p/>
 * Фрагмент для отображения списка платежей
 */
public class PaymentsFragment extends OperationEndlessFragment<Payment> implements PaymentsAdapter.Listener,
    SwipeRefreshLayout.OnChildScrollUpCallback, MultipleChoiceHelper.ActionItemListener {
  public final static String STATE_KEY = "status_key";
  public final static String STATE_CHANGED_RECEIVER = "status_changed";

  private MultipleChoiceHelper choiceHelper;
  private PaymentsReceiver receiver;

  /**
   * The state is stored by name in the arguments so it survives recreation; getStateGroup reads it
   * back and gives null when there are no arguments.
   */
  public static PaymentsFragment newInstance(final Filter.State state) {
    PaymentsFragment fragment = new PaymentsFragment();
    Bundle args = new Bundle();
    args.putString(STATE_KEY, state.name());
    fragment.setArguments(args);
    return fragment;
  }

  private String getStateGroup() {
    String stateGroup = null;
    final Bundle arguments = getArguments();
    if (arguments != null) {
      stateGroup = arguments.getString(STATE_KEY);
    }
    return stateGroup;
  }

  @Override
  protected RecyclerView.Adapter getAdapter() {
    return new PaymentsAdapter(this, operations, getHeader(filter), true);
  }

  private View progressBar;

  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    progressBar = root.findViewById(R.id.progress_bar);

    // Pull-to-refresh is turned on, with the scroll-up check supplied by canChildScrollUp below.
    swipeLayout.setEnabled(true);
    swipeLayout.setOnChildScrollUpCallback(this);

    // Listens for "update_payments", which the payment confirmation sends after an operation is
    // added, and for status changes. It is unregistered in onDestroyView.
    receiver = new PaymentsReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(STATE_CHANGED_RECEIVER);
    intentFilter.addAction("update_payments");
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    Context appContext = FakturaApp.getAppContext();
    LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter);

    // Set up after super.onCreateView because it casts the adapter already attached to
    // recyclerView; saved choices are restored only if a helper was created.
    if (isMultipleChoiceList()) {
      setupMultipleChoice();
    }
    if (savedInstanceState != null && choiceHelper != null) {
      choiceHelper.restoreState(savedInstanceState);
    }

    return root;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    final MenuItem option = menu.findItem(R.id.choice_btn);
    // The choice button shows only in the to-sign tab and only with at least one payment; setData
    // calls invalidateOptionsMenu, so this is checked again after each load.
    option.setVisible(isMultipleChoiceList() && !operations.isEmpty());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.choice_btn && choiceHelper != null) {
      choiceHelper.startActionMode();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void setupMultipleChoice() {
    // Without an activity choiceHelper stays null, and the tab works as a plain list.
    if (getActivity() == null) {
      return;
    }
    final PaymentsAdapter adapter = (PaymentsAdapter) recyclerView.getAdapter();
    choiceHelper = new MultipleChoiceHelper((AppCompatActivity) getActivity(), adapter, recyclerView);
    // The parent fragment is cast to MultipleChoiceListener, so a parent of another type fails
    // here.
    choiceHelper.setMultipleChoiceListener((MultipleChoiceHelper.MultipleChoiceListener) getParentFragment());
    choiceHelper.setActionListener(this);
    adapter.setMultipleChoiceHelper(choiceHelper);
  }

  private boolean isMultipleChoiceList() {
    return Filter.State.TO_SIGN.name().equals(getStateGroup());
  }

  @Override
  protected Request createOperationsRequest(int page) {
    // Example: loading a later page after 20 payments sends the 20th payment's id as lastId, while
    // FIRST_PAGE or an empty list sends null, so no cursor is passed.
    Payment lastOperation = (operations == null || operations.isEmpty() || page == EndlessScrollListener.FIRST_PAGE) ?
        null : operations.get(operations.size() - 1);
    Long lastId = lastOperation == null ? null : lastOperation.getId();
    final GetPaymentsRequest request =
        new GetPaymentsRequest(getMaxSize(), getStateGroup(), lastId, filter);
    request.addListener(new OperationsRequestListener(this, swipeLayout));
    return request;
  }

  @Override
  protected boolean hasOperationsRequestWithoutError() {
    // Only payment page requests count here; history requests that onStateClick adds to the same
    // requestList are skipped.
    for (final Request request : requestList) {
      if (request instanceof GetPaymentsRequest && !request.isReturnWithError())
        return true;
    }
    return false;
  }

  @Override
  public void setTitle() {
    setTitle(R.string.payment_orders);
  }

  @Override
  public void onPaymentClick(@NonNull Payment payment) {
    innerClick(OperationDetailFragment.newInstance(payment));
  }

  @Override
  public void onStateClick(@NonNull Payment payment) {
    // An id of 0 skips the request, and the progress bar stays hidden. Otherwise the request is
    // tracked in requestList, and StatesRequestListener hides the bar again.
    if (payment.getId() != 0) {
      Request statusRequest = new GetPaymentHistoryRequest(payment.getId());
      statusRequest.addListener(new StatesRequestListener(payment, this));
      mRequestManager.execute(statusRequest);
      requestList.add(statusRequest);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected Filter getFilter() {
    // Never returns null: when no filter is set, a new Filter(false) is built on each call.
    return filter == null ? new Filter(false) : filter;
  }

  @Override
  public void onFilterCancel() {
    // A parent that handles filters is told about the reset; otherwise the filter is cleared here.
    // In both cases checked rows are dropped.
    if (getParentFragment() instanceof FilterFragment.OnFilterListener) {
      ((FilterFragment.OnFilterListener) getParentFragment()).onFilter(null);
    } else {
      onFilter(null);
    }
    if (choiceHelper != null) {
      choiceHelper.clearChoices();
    }
  }

  @Override
  protected void setData(@Nullable final List<Payment> data) {
    super.setData(data);
    // With a filter set, the list jumps back to the top after each load.
    if (filter != null) {
      recyclerView.scrollToPosition(0);
    }
    invalidateOptionsMenu();
  }

  @Override
  protected int getEmptyText() {
    return Filter.State.TO_SIGN.name().equals(getStateGroup()) ? R.string.empty_sign_payments : super.getEmptyText();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The receiver field is replaced on each onCreateView, so the one removed here is the most
    // recently registered.
    LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).unregisterReceiver(receiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (choiceHelper != null) {
      choiceHelper.clearChoices();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (choiceHelper != null) {
      choiceHelper.saveState(outState);
    }
  }

  @Override
  public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
    // Returning true while in action mode tells SwipeRefreshLayout the child can still scroll up,
    // so a pull does not start a refresh under the selection.
    return choiceHelper != null && choiceHelper.isInActionMode();
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    final boolean isSignAction = item.getItemId() == R.id.sign_btn;
    if (isSignAction) {
      // Keys index directly into operations; for example, checks at positions 1 and 4 give a
      // two-item list of operations.get(1) and operations.get(4).
      SparseBooleanArray checkedPositions = choiceHelper.getCheckedArray();
      // With nothing checked, the click is consumed without opening anything.
      if (checkedPositions.size() == 0) {
        return true;
      }
      ArrayList<Payment> operations = new ArrayList<>(checkedPositions.size());
      for (int i = 0; i < checkedPositions.size(); i++) {
        final Payment operation = this.operations.get(checkedPositions.keyAt(i));
        operations.add(operation);
      }
      final GroupSignFragment fragment = GroupSignFragment.newInstance(operations);
      innerClick(fragment);
      // After the payments are handed over, the count is reported as zero, so the adapter's limit
      // is lifted.
      onCheckedCountChanged(mode, 0);
      return true;
    }
    return false;
  }

  /**
   * The adapter becomes limited once the checked count reaches GroupSignFragment.MAX_COUNT; a
   * count one below it clears the flag.
   */
  @Override
  public void onCheckedCountChanged(ActionMode mode, int number) {
    ((PaymentsAdapter) recyclerView.getAdapter()).setLimited(number >= GroupSignFragment.MAX_COUNT);
  }

  @Override
  protected boolean isNestedScrollView() {
    return true;
  }

  protected class PaymentsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Intents without an action are ignored.
      if (TextUtils.isEmpty(action)) return;

      switch (action) {
        case STATE_CHANGED_RECEIVER:
          // A status change only redraws the rows; no data is reloaded.
          recyclerView.getAdapter().notifyDataSetChanged();
          break;
        case "update_payments":
          // A newly added payment reloads the list from its first page and scrolls to the top.
          onRefresh();
          recyclerView.scrollToPosition(0);
          break;
      }
    }
  }

  private static class StatesRequestListener extends OverContentRequestListener<PaymentsFragment> {
    private Payment payment;

    private StatesRequestListener(@NonNull Payment payment, PaymentsFragment fragment) {
      super(fragment);
      this.payment = payment;
    }

    @Override
    public void setBundle(Bundle responseData) {
      // The raw history list is passed to StateView as it is.
      final ArrayList list = responseData.getParcelableArrayList("json/getPaymentHistory");

      StateView.showStates(payment, list, fragment.getActivity());

      // Called directly here so the progress bar goes away once the states are shown.
      removeSwipeRefreshing();
    }

    @Override
    protected void removeSwipeRefreshing() {
      super.removeSwipeRefreshing();
      // Besides the parent's refresh cleanup, this hides the progress bar that onStateClick made
      // visible.
      fragment.progressBar.setVisibility(View.GONE);
    }
  }

  private static class OperationsRequestListener extends InsteadOfContentRequestListener<PaymentsFragment> {
    private OperationsRequestListener(PaymentsFragment fragment, SwipeRefreshLayout layout) {
      super(fragment, layout);
    }

    @Override
    public void setBundle(Bundle responseData) {
      // A false "has_op" empties the current list first, so setData starts from nothing; a null
      // PaymentsList is passed on as null data.
      boolean hasOperations = responseData.getBoolean("has_op");
      if (!hasOperations) {
        fragment.operations.clear();
      }
      PaymentsList list = responseData.getParcelable("json/getPayments");
      fragment.setData(list == null ? null : list.getPayments());
    }
  }
}
