/*
 * Base screen for filling in and submitting a payment order. Subclasses supply the request for
 * form parameters, while this class wires the save and send buttons, loads accounts through an
 * AccountsRequestHelper and keeps the fetched Form across state saves. requestData restores or
 * requests the form, then asks the helper to check accounts. Both the form listener and
 * accountsLoaded call checkForm, which only goes on once the form and the accounts are both
 * present, so they may arrive in either order. After a confirmed payment the confirmation listener
 * records the confirmed key, broadcasts "update_payments", and deletes any draft held in the
 * arguments.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Form;
import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.model.forms.AccountComboboxType;
import ru.taltavia.faktura.jur.model.forms.AccountsControl;
import ru.taltavia.faktura.jur.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * <p/>
 * Фрагмент для создания нового платежного поручения
 */
public abstract class PaymentFragment extends FormFragment implements AccountsRequestHelper.Host, View.OnClickListener, AccountsControl.OnAccountChangedListener {
  public static final String FORM_KEY = "form";
  private AccountsRequestHelper accountsHelper;
  private Button sendButton;
  @Nullable
  protected Form form;

  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Built from savedInstanceState, so a recreated fragment gets back the account state that
    // onSaveInstanceState wrote through saveState.
    accountsHelper = getAccountsHelper(savedInstanceState);
    View root = super.onCreateView(inflater, container, savedInstanceState);

    View saveButton = root.findViewById(R.id.save_btn);
    sendButton = (Button) root.findViewById(R.id.send_btn);

    saveButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);

    // The tags carry the Action that onClick hands to payRequest; onAccountChanged later replaces
    // the send button's tag.
    saveButton.setTag(Action.SAVE);
    sendButton.setTag(Action.SEND);
    return root;
  }

  @Override
  public void onClick(View v) {
    UiUtils.hideKeyboard(getActivity());
    // Invalid input stops here and nothing is sent.
    if (!validate()) {
      return;
    }
    final Action action = (Action) v.getTag();
    payRequest(action);
  }

  @Nullable
  protected abstract Request getFormParamsRequest();

  @CallSuper
  @Override
  protected void requestData(Bundle savedInstanceState) {
    // A form saved by onSaveInstanceState is reused, so the parameters request goes out only when
    // nothing was saved; a null request from the subclass means no form is fetched.
    form = savedInstanceState == null ? null : savedInstanceState.<Form>getParcelable(FORM_KEY);
    if (form == null) {
      Request request = getFormParamsRequest();
      if (request != null) {
        sendRequest(request.addListener(new FormParamsListener(this)));
      }
    }
    // Accounts are checked whichever way the form was obtained; the result comes back through
    // accountsLoaded.
    accountsHelper.checkAccounts();
  }

  protected boolean checkForm() {
    // Returns false until the form, the loaded accounts and the parent's checks are all in place;
    // only then is the layout given its current currency.
    if (form == null || !accountsHelper.isAccountLoadedSuccessfully() || !super.checkForm()) return false;
    currencyChange(formLayout.getCurrency());
    return true;
  }

  static class PaymentConfirmationListener extends ConfirmationRequestListener {
    PaymentConfirmationListener(DataDroidFragment fragment) {
      super(fragment);
    }

    @Override
    public void setBundle(Bundle responseData) {
      // The fragment must have arguments, since args is used here without a null check.
      final String key = responseData.getString("saved_bundle_data");
      final Bundle args = fragment.getArguments();
      args.putString("confirmed_action_key", key);

      // оповестить список платежей, что операция добавлена
      Context appContext = FakturaApp.getAppContext();
      final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(appContext);
      Intent intent = new Intent("update_payments");
      lbm.sendBroadcast(intent);

      // When the payment came from a saved draft, the draft is deleted and also removed from the
      // arguments, so a later confirmation does not find it again; the drafts list is then told to
      // refresh.
      final PaymentDraft draft = args.getParcelable("draft");
      if (draft != null) {
        PaymentDraftStorage.delete(draft);
        args.remove("draft");
        intent = new Intent("update_drafts");
        lbm.sendBroadcast(intent);
      }
      // The parent's handling runs only after the arguments have been updated.
      super.setBundle(responseData);
    }
  }

  @Override
  public RequestListener getVerifyListener() {
    return new PaymentConfirmationListener(this);
  }

  protected AccountsRequestHelper getAccountsHelper(Bundle savedInstanceState) {
    return new AccountsRequestHelper(this, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // The helper can still be null if state is saved before onCreateView has run.
    if (accountsHelper != null) {
      accountsHelper.saveState(outState);
    }
    outState.putParcelable(FORM_KEY, form);
  }

  @Override
  public void accountsLoaded(int accountResult) {
    // Zero means the accounts loaded; any other value goes to the empty view, and the action
    // button is hidden.
    if (accountResult == 0) {
      checkForm();
    } else {
      viewState.setEmptyShow(accountResult);
      viewState.setEmptyImage(R.drawable.empty_payments);
      viewState.setBtnHide();
    }
  }

  protected static class FormParamsListener extends InsteadOfContentRequestListener<PaymentFragment> {
    FormParamsListener(PaymentFragment fragment) {
      super(fragment, null);
    }

    @Override
    public void setBundle(Bundle responseData) {
      // If the accounts are not loaded yet, checkForm returns false and the later accountsLoaded
      // call tries again.
      fragment.form = responseData.getParcelable("json/paymentForm/");
      fragment.checkForm();
    }
  }

  @NonNull
  @Override
  public AccountsRequestHelper getAccountsRequestHelper() {
    return accountsHelper;
  }

  @Override
  protected int getEmptyStateImage() {
    return R.drawable.empty_payments;
  }

  @Override
  public void onAccountChanged(@Nullable final Account account) {
    // With no account the action is NONE, which disables sending; an account's own action relabels
    // the button unless that action's name resource is 0.
    Action action = account != null ? account.getAvailableAction() : Action.NONE;
    sendButton.setTag(action);
    sendButton.setEnabled(action != Action.NONE);
    if (action.getName() != 0) {
      sendButton.setText(action.getName());
    }
  }

  public void currencyChange(@Nullable Currency selectedCurrency) {
    formLayout.currencyChange(selectedCurrency);
  }

  @Override
  public AccountComboboxType getDefaultType() {
    return null;
  }
}
