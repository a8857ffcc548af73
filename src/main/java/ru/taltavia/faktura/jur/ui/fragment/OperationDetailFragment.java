/*
 * Shows one bank operation passed in the fragment arguments and, when it was created as a payment,
 * also its processing states and the actions that payment allows. onCreate reads the operation
 * from the arguments before onCreateView fills the layout from it. For a payment, onCreateView
 * also sends a history request whose listener later fills the state view with the fetched states.
 * Action buttons carry their Action as a view tag, and onClick dispatches on that tag. Send, sign,
 * delete and revoke go to the server with the same confirmation listener; delete and revoke first
 * pass through a dialog that calls back into this fragment.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.ConfirmPayment;
import ru.taltavia.faktura.jur.api.network.request.DeletePayment;
import ru.taltavia.faktura.jur.api.network.request.GetPaymentHistoryRequest;
import ru.taltavia.faktura.jur.api.network.request.RevokePayment;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.Budget;
import ru.taltavia.faktura.jur.model.ClientAccount;
import ru.taltavia.faktura.jur.model.Operation;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.ui.PropsHelper;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.ui.dialog.RevokeDialog;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.StateView;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class OperationDetailFragment extends DataDroidFragment
		implements View.OnClickListener, RevokeDialog.OnRevokeListener {
	/**
	 * Argument keys: newInstance stores the operation and the payment flag under them, and
	 * onCreate and isPayment read them back.
	 */
	private static final String OPERATION_KEY = "detail_operation_key";
	private static final String IS_PAYMENT_KEY = "is_payment_key";

	/**
	 * Read from the arguments in onCreate; onCreateView and the click handlers use it without null
	 * checks, so the fragment has to be created through newInstance.
	 */
	private Operation operation;
	/**
	 * Expandable container for the counterpart's details; it is assigned only when the operation
	 * has another-side account, and onClick animates its height.
	 */
	private View detailsView;
	/**
	 * Assigned only for payments; the history listener writes the fetched states into it.
	 */
	private StateView stateView;
	private ViewState viewState;

	/**
	 * The payment flag is left unset, so isPayment returns false and no states or actions are
	 * shown.
	 */
	public static Fragment newInstance(@NonNull Operation value) {
		Fragment res = new OperationDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(OPERATION_KEY, value);
		res.setArguments(args);

		return res;
	}

	/**
	 * Also sets the payment flag, which makes onCreateView cast the stored operation to Payment
	 * and add the states and actions.
	 */
	public static Fragment newInstance(@NonNull Payment value) {
		Fragment res = new OperationDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(OPERATION_KEY, value);
		args.putBoolean(IS_PAYMENT_KEY, true);
		res.setArguments(args);

		return res;
	}

	/**
	 * Returns false when there are no arguments or the flag was never put.
	 */
	private boolean isPayment() {
		return getArguments() != null && getArguments().getBoolean(IS_PAYMENT_KEY, false);
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For a payment the same object is cast on to Payment in onCreateView, which relies on
		// newInstance(Payment) having stored it.
		operation = getArguments() != null ? (Operation) getArguments().getParcelable(OPERATION_KEY) : null;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_operation_detail, container, false);
		viewState = new ViewState(rootView, savedInstanceState, false);
		SumTextView sumTextView = rootView.findViewById(R.id.sum);

		// The counterpart block is shown, made clickable for expand and collapse, and filled only
		// when another account is present; otherwise detailsView stays null.
		ClientAccount otherSideAccount = operation.getOtherAccount();
		if (otherSideAccount != null) {
			View otherSideView = rootView.findViewById(R.id.account_other);
			otherSideView.setVisibility(View.VISIBLE);
			otherSideView.setOnClickListener(this);
			((TextView) otherSideView.findViewById(R.id.name))
					.setText(otherSideAccount.getName());
			addAccountDetails(rootView, otherSideAccount);
		}

		((TextView) rootView.findViewById(R.id.purpose)).setText(operation.getPurpose());

		// A debit labels our account as the source and a credit labels it as the destination.
		int accountTitleTextResId = operation.isDebit() ? R.string.account_from : R.string.account_to;
		((TextView) rootView.findViewById(R.id.account_title)).setText(accountTitleTextResId);
		ClientAccount ourAccount = operation.getOwnAccount();
		if (ourAccount != null) {
			View ourAccountView = rootView.findViewById(R.id.account_own);
			ourAccountView.setVisibility(View.VISIBLE);
			((TextView) ourAccountView.findViewById(R.id.account_name)).setText(ourAccount.getName());
			((TextView) ourAccountView.findViewById(R.id.account_number)).setText(ourAccount.getAccount());
		}

		// Only payments get the primary text colour for the sum, the state view, the history
		// request and the action buttons.
		if (isPayment()) {
			Payment payment = (Payment) operation;

			sumTextView.setAllColors(0);
			sumTextView.setTextColor(UiUtils.PRIMARY_TEXT);

			stateView = rootView.findViewById(R.id.state);
			// States are set first with no history list, so the view reflects the payment alone
			// until the request answers and the listener sets them again.
			stateView.setStates(payment, null, getActivity());

			PaymentType paymentType = payment.getPaymentType();
			if (paymentType != null) {
				stateView.setTypeIcon(paymentType.getIcon());
			}

			// The listener keeps the payment so it can repeat setStates with the fetched list once
			// the response arrives.
			Request request = new GetPaymentHistoryRequest(payment.getId());
			request.addListener(new StatesRequestListener(payment, this));
			sendRequest(request);

			addPaymentActions(rootView, payment);
		}
		sumTextView.setSum(operation.getAmount(), operation.getCurrencyCode());

		return rootView;
	}

	/**
	 * Appends one row per call, in a fixed order: first the counterpart's requisites, then the
	 * budget fields, but only if the operation carries budget data.
	 */
	private void addAccountDetails(View view, ClientAccount otherSideAccount) {
		// Stored so that onClick can resize it.
		detailsView = view.findViewById(R.id.account_details);

		PropsHelper propsHelper = new PropsHelper((LinearLayout) detailsView);
		propsHelper.addPropsRowView(R.string.operation_inn, otherSideAccount.getInn());
		propsHelper.addPropsRowView(R.string.operation_kpp, otherSideAccount.getKpp());
		propsHelper.addPropsRowView(R.string.operation_account, otherSideAccount.getAccount());
		propsHelper.addPropsRowView(R.string.operation_bank, otherSideAccount.getBank());

		Budget budget = operation.getBudget();
		if (budget != null) {
			propsHelper.addPropsRowView(R.string.operation_sender_status, budget.getPayerType());
			propsHelper.addPropsRowView(R.string.operation_kbk, budget.getBudgetCode());
			propsHelper.addPropsRowView(R.string.operation_oktmo, budget.getRegionCode());
			propsHelper.addPropsRowView(R.string.operation_payment_reason, budget.getPaymentReason());
			propsHelper.addPropsRowView(R.string.operation_tax_period, budget.getTaxPeriod());
			propsHelper.addPropsRowView(R.string.operation_document_number, budget.getDocNumber());
			propsHelper.addPropsRowView(R.string.operation_document_date, budget.getDocDate());
			propsHelper.addPropsRowView(R.string.operation_code_of_customs_authority, budget.getPaymentType());
			propsHelper.addPropsRowView(R.string.operation_uin, budget.getUIN());
			propsHelper.addPropsRowView(R.string.operation_budget_code, budget.getCode());
		}
	}

	/**
	 * Adds buttons in the order send or sign, edit, copy, delete, revoke, each only if the payment
	 * allows it; with no buttons the container keeps its layout visibility.
	 */
	private void addPaymentActions(View view, Payment payment) {
		ViewGroup buttons = view.findViewById(R.id.payment_actions);

		// NONE means neither sending nor signing is offered.
		Action sendOrSignAction = payment.getSendOrSignAction();
		if (sendOrSignAction != Action.NONE) {
			addAction(buttons, sendOrSignAction);
		}

		if (payment.isEditingAllowed()) {
			addAction(buttons, Action.EDIT);
		}

		if (payment.isCopyingAllowed()) {
			addAction(buttons, Action.COPY);
		}

		if (payment.isDeletionAllowed()) {
			addAction(buttons, Action.DELETE);
		}

		if (payment.isRevocationAllowed()) {
			addAction(buttons, Action.REVOKE);
		}

		int actionCount = buttons.getChildCount();
		if (actionCount > 0) {
			buttons.setVisibility(View.VISIBLE);
			// A lone button has its inner LinearLayout switched to horizontal orientation.
			if (actionCount == 1) {
				((LinearLayout) buttons.getChildAt(0)).setOrientation(LinearLayout.HORIZONTAL);
			}
		}
	}

	/**
	 * Inflating with a parent attaches the new view as the last child, which is why it is fetched
	 * by index childCount - 1. onClick reads the tagged Action back under the action_btn id.
	 */
	private void addAction(ViewGroup actions, Action action) {
		View.inflate(actions.getContext(), R.layout.operation_action, actions);
		View addedView = actions.getChildAt(actions.getChildCount() - 1);
		addedView.setOnClickListener(this);
		addedView.setTag(action);

		UiUtils.setVectorDrawable((ImageView) addedView.findViewById(R.id.action_icon), action.getIcon());
		((TextView) addedView.findViewById(R.id.action_text)).setText(action.getName());
	}

	@Override
	public void setTitle() {
		// Payments are titled by number, other operations by document name and number; both
		// subtitles show the date.
		if (isPayment()) {
			setTitles(getString(R.string.payment_with_number, operation.getNumber()),
					getString(R.string.operation_from_date, operation.getDate()));
		} else {
			setTitles(getString(R.string.operation_type_number, operation.getDocName(), operation.getNumber()),
					getString(R.string.operation_from_date, operation.getDate()));
		}
	}

	@Override
	public void onClick(View view) {
		FragmentActivity activity = getActivity();
		// Clicks are ignored without an activity, since the dialogs need its fragment manager.
		if (activity == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.account_other:
				View arrow = view.findViewById(R.id.arrow);
				// A tap during either animation is ignored, so the container's height and the
				// arrow's rotation stay in step.
				if (detailsView.getAnimation() != null || arrow.getAnimation() != null) {
					return;
				}

				// Zero measured height counts as collapsed: a collapsed container grows to
				// wrap_content and the arrow rotates open, while an open one shrinks to 0.
				boolean isOpen = detailsView.getMeasuredHeight() > 0;
				AnimUtils.resizeHeight(detailsView, isOpen ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, null);
				AnimUtils.rotate(arrow, !isOpen);
				break;
			case R.id.action_btn:
				Action action = (Action) view.getTag();
				Request request;
				switch (action) {
					// Send and sign go straight to the server, and the action tells the request
					// which one it is.
					case SEND:
					case SIGN:
						request = new ConfirmPayment(operation.getId(), action);
						request.addListener(new PaymentFragment.PaymentConfirmationListener(this));
						sendRequest(request);
						break;
					case COPY:
					case EDIT:
						// Both open the transfer form, and the action passed in tells copy from
						// edit.
						innerClick(TransferFragment.newInstance(action, operation.getId()));
						break;
					case REVOKE:
						DialogFragment revoke = new RevokeDialog();
						// The target fragment lets the dialog deliver the entered comment to
						// onRevoke.
						revoke.setTargetFragment(this, R.id.action_btn);
						revoke.show(activity.getSupportFragmentManager(), "up");
						break;
					case DELETE:
						// The delete confirmation reports back to onPositiveButtonClicked with
						// request code action_btn.
						SimpleDialogFragment.createBuilder(activity)
								.setMessage(R.string.action_delete_warning)
								.setPositiveButtonText(action.getName())
								.setTargetFragment(this, R.id.action_btn)
								.show();
						break;
					default:
						break;
				}
		}
	}

	@Override
	public boolean onPositiveButtonClicked(int requestCode) {
		// In this class only the delete dialog uses this request code, so a positive answer
		// deletes the payment; other codes return false.
		if (requestCode == R.id.action_btn) {
			Request request = new DeletePayment(operation.getId());
			request.addListener(new PaymentFragment.PaymentConfirmationListener(this));
			sendRequest(request);

			return true;
		}

		return false;
	}

	@Override
	public void onRevoke(String revokeComment) {
		// Called by the revoke dialog; the comment is sent with the payment id.
		Request request = new RevokePayment(operation.getId(), revokeComment);
		request.addListener(new PaymentFragment.PaymentConfirmationListener(this));
		sendRequest(request);
	}

	/**
	 * Being static, it reaches the fragment only through the base listener's fragment field, set
	 * from the constructor argument.
	 */
	private static class StatesRequestListener extends OverContentRequestListener<OperationDetailFragment> {
		private Payment payment;

		private StatesRequestListener(@NonNull Payment payment, OperationDetailFragment fragment) {
			super(fragment);
			this.payment = payment;
		}

		@Override
		public void setBundle(Bundle bundle) {
			// The history list is read under the response key and passed to the state view
			// together with the payment it belongs to.
			ArrayList states = bundle.getParcelableArrayList("json/getPaymentHistory");
			fragment.stateView.setStates(payment, states, fragment.getActivity());
		}
	}
}
