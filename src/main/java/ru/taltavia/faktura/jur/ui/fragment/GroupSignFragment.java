/*
 * Lists a group of payments to be signed together, lets the user swipe payments out, and sends
 * them all in one GroupConfirmPayments request. The payment list, a map of per-payment error texts
 * and a result-view flag are shared by the adapter, the request listener and the swipe callback.
 * updateData refreshes the header, the total and the sign button after each change. When the
 * server reports errors without confirming, the failing payments move to the top, and signing
 * stays disabled until they are swiped away. Once confirmed, the fragment switches to a result
 * view without swiping or signing and shows GroupConfirmedDialog.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GroupConfirmPayments;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.forms.SelectItem;
import ru.taltavia.faktura.jur.ui.adapter.SignPaymentsAdapter;
import ru.taltavia.faktura.jur.ui.adapter.SwipeTouchListener;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.ui.dialog.GroupConfirmedDialog;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.NumberUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Fragment for display pack of payments.
 */
public class GroupSignFragment extends DataDroidFragment implements View.OnClickListener, SignPaymentsAdapter.Listener {

	/**
	 * Max of operations in group that can be signed.
	 */
	public static final int MAX_COUNT = 20;

	private static final String IS_RESULT_VIEW_KEY = "is_result_view";
	private static final String TOTAL_SUM_KEY = "total_sum";

	/**
	 * Errors are saved as two parallel arrays, payment ids and texts, written at the same indexes.
	 */
	private static final String ERRORS_KEYS_KEY = "errors_keys";
	private static final String ERRORS_VALUES_KEY = "errors_values";

	private ArrayList<Payment> payments;
	private boolean isResultView;
	private String totalSum;

	private TextView title;
	private TextView error;
	private View header;
	private View signButton;
	private RecyclerView recyclerView;
	private ViewState viewState;
	/**
	 * Maps a payment id to the server's error text for it, and is passed to each new adapter.
	 */
	private ArrayMap<Long,String> errors = new ArrayMap<Long,String>();
	private SwipeTouchListener swipeListener;


	public static GroupSignFragment newInstance(ArrayList<Payment> payments){
		GroupSignFragment fragment = new GroupSignFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("operations_key",payments);
		fragment.setArguments(args);

		return fragment;
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_group_sign, container, false);
		header = content.findViewById(R.id.header);
		title = (TextView) content.findViewById(R.id.title);
		error = (TextView) content.findViewById(R.id.error);
		signButton = content.findViewById(R.id.sign_btn);
		signButton.setOnClickListener(this);

		recyclerView = (RecyclerView) content.findViewById(R.id.content);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		swipeListener = new SwipeTouchListener(recyclerView);

		viewState = new ViewState(content,savedInstanceState,false,R.drawable.empty_payments);

		if(getArguments() != null){
			payments = getArguments().getParcelableArrayList("operations_key");
		} else {
			payments = new ArrayList<Payment>();
		}

		if(savedInstanceState != null){
			totalSum = savedInstanceState.getString(TOTAL_SUM_KEY);
			isResultView = savedInstanceState.getBoolean(IS_RESULT_VIEW_KEY);
			long[] ids = savedInstanceState.getLongArray(ERRORS_KEYS_KEY);
			String[] names = savedInstanceState.getStringArray(ERRORS_VALUES_KEY);
			// Restoring assumes both arrays have the same length, as onSaveInstanceState writes
			// them.
			if(ids != null && names != null){
				errors = new ArrayMap<Long,String>();
				for(int i = 0;i < ids.length;i++){
					errors.put(ids[i],names[i]);
				}
			}
		}

		setAdapter();
		updateData();

		return content;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if(!this.errors.isEmpty()){
			long[] ids = new long[errors.size()];
			String[] names = new String[errors.size()];
			for(int i = 0;i < errors.size();i++){
				ids[i] = errors.keyAt(i);
				names[i] = errors.get(errors.keyAt(i));
			}
			outState.putLongArray(ERRORS_KEYS_KEY,ids);
			outState.putStringArray(ERRORS_VALUES_KEY,names);
		}
		outState.putBoolean(IS_RESULT_VIEW_KEY,isResultView);
		outState.putString(TOTAL_SUM_KEY,totalSum);
	}

	@Override
	public void setTitle() {
		setTitle(isResultView?R.string.group_sign_result_title:R.string.group_to_sign);
	}

	private void validateRequest(){
		GroupConfirmPayments request = new GroupConfirmPayments(payments);
		request.addListener(new GroupSignRequestListener(this));
		sendRequest(request);
	}

	private static class GroupSignRequestListener extends OverContentRequestListener<GroupSignFragment> {

		private GroupSignRequestListener(GroupSignFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			ArrayList<SelectItem> errors = data.getParcelableArrayList("json/groupConfirmPayments");
			long[] success = data.getLongArray("saved_bundle_data");
			boolean isConfirmed = data.getBoolean("is_confirmed_key");

			fragment.setResult(errors,success,isConfirmed);
		}
	}

	private void updateData(){
		if(payments == null || payments.isEmpty()){
			// With nothing to sign, the empty state appears after MEDIUM_DURATION, and the header
			// and sign button are hidden.
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewState.setEmptyShow(R.string.group_sign_empty);

					header.setVisibility(View.GONE);
					signButton.setVisibility(View.GONE);
				}
			},AnimUtils.MEDIUM_DURATION);
			return;
		}

		// The result view only shows the list: no header, no button, no swipe.
		if(isResultView){
			header.setVisibility(View.GONE);
			signButton.setVisibility(View.GONE);
			recyclerView.removeOnItemTouchListener(swipeListener);
			return;
		}
		// Removed first so that each update leaves the listener added once.
		recyclerView.removeOnItemTouchListener(swipeListener);
		recyclerView.addOnItemTouchListener(swipeListener);

		// Example: amounts 100 and 250.50 give 350.50, formatted as a ruble sum.
		BigDecimal sum = BigDecimal.ZERO;
		for(Payment payment : payments){
			sum = sum.add(payment.getAmount());
		}
		totalSum = NumberUtils.formatSumCur(sum,"RUB");
		// The resource is filled with count and sum first, then passed through MessageFormat with
		// the count again.
		title.setText(MessageFormat.format(getString(R.string.group_sign_title,payments.size(),totalSum),payments.size()));

		// Any recorded error disables signing, as does an empty list; the change is applied after
		// SHORT_DURATION.
		final boolean isError = errors.size() > 0;
		error.postDelayed(new Runnable() {
			@Override
			public void run() {
				error.setVisibility(isError?View.VISIBLE:View.GONE);
				signButton.setEnabled(!isError && !payments.isEmpty());
			}
		}, AnimUtils.SHORT_DURATION);
	}

	private void setResult(ArrayList<SelectItem> errors,long[] success,boolean isConfirmed){
		// Each error id moves its payment to the top of the list and records its text, and ids
		// with no matching payment are skipped. A null list clears all errors, while a non-null
		// list keeps earlier entries.
		if(errors != null){
			for(SelectItem error : errors){
				Long id = Long.valueOf(error.getId());
				for(int i = 0;i < payments.size();i++){
					if(payments.get(i).getId() == id){
						Payment p = payments.remove(i);
						payments.add(0,p);

						this.errors.put(id,error.getName());
						break;
					}
				}
			}
		} else {
			this.errors.clear();
		}
		if(isConfirmed){
			boolean full = this.errors == null || this.errors.isEmpty();
			isResultView = true;

			String message;
			int headerRes;

			if(success != null && success.length > 0){
				// Sorted so binarySearch can test membership. Example: success {7, 3} becomes {3,
				// 7}, and payments with ids 3, 5, 7 and amounts 10, 20, 30 give a total of 40.
				Arrays.sort(success);

				BigDecimal sum = BigDecimal.ZERO;
				for(Payment payment : payments){
					if(Arrays.binarySearch(success,payment.getId()) >= 0){
						sum = sum.add(payment.getAmount());
					}
				}
				totalSum = NumberUtils.formatSumCur(sum,"RUB");
				message = MessageFormat.format(
						getString(R.string.group_sign_confirmed_title,success.length,totalSum),
						success.length);

				// For a partial success, the count of failed payments is appended below the
				// confirmation text.
				if(!full){
					message += "\n\n" +
							MessageFormat.format(getString(R.string.group_sign_confirmed_error,this.errors.size()),
									this.errors.size());
				}

				headerRes = full?R.string.order_sent_title:R.string.group_sign_part_sent;

				// Other screens listening for "update_payments" are notified only when at least
				// one payment went through.
				LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
						.sendBroadcast(new Intent("update_payments"));
			} else {
				message = getString(R.string.group_sign_all_error);
				headerRes = R.string.group_sign_all_error_title;
			}

			FragmentActivity activity = getActivity();
			// The dialog is shown only while the fragment is attached to an activity.
			FragmentManager fm = activity != null?activity.getSupportFragmentManager():null;
			if(fm != null){
				DialogFragment dialog = GroupConfirmedDialog.newInstance(full,message,headerRes);
				dialog.setCancelable(false);
				dialog.setTargetFragment(this,R.id.sign_btn);
				dialog.show(fm,"up");
			}
			// A new adapter is created so it gets isResultView set to true; then the title
			// switches to the result title.
			setAdapter();
			setTitle();
		} else {
			// Not confirmed: only the order and error marks changed, so the existing adapter is
			// refreshed in place.
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		updateData();
	}

	private void setAdapter(){
		recyclerView.setAdapter(new SignPaymentsAdapter(this, payments,errors,isResultView));
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onClick(View v) {
		validateRequest();
	}

	@Override
	protected void showConfirmDialog(String text, Bundle data, Request request) {
		// Prepends the group title, with the total sum on its own line, to the confirmation text.
		super.showConfirmDialog(MessageFormat.format(
				getString(R.string.group_sign_title,payments.size(),"\n" + totalSum),
				payments.size()) + "\n\n" + text, data, request);
	}

	@Override
	public void onSwipeAction(int position) {
		Payment payment = payments.remove(position);
		// Dropping the payment's error too lets updateData enable signing again once no failed
		// payment remains.
		errors.remove(payment.getId());
		recyclerView.getAdapter().notifyItemRemoved(position);

		updateData();
	}
}
