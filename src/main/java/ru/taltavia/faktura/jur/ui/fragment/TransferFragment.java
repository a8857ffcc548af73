/*
 * A payment form screen built on PaymentFragment. It asks the server for a form definition (a new
 * one, a copied or edited payment, or a restored draft), lets formLayout render it, and sends a
 * changed-form request when a control reports a change so the server can return an updated form.
 * lastParamName holds the key of the control that last changed or was focused and goes with those
 * requests; isNewContragentMode records that the user chose a new counterparty. If the state is
 * saved, or the fragment is removed, before any action is confirmed, the fields are stored as a
 * PaymentDraft and an "update_drafts" local broadcast is sent. Server errors that announce a
 * changed form replace the form rather than showing an error.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.PaymentFormRequest;
import ru.taltavia.faktura.jur.api.network.request.TransferRequest;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.Form;
import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.model.forms.AccountComboboxType;
import ru.taltavia.faktura.jur.model.forms.FieldToServer;
import ru.taltavia.faktura.jur.model.forms.SearchItemControl;
import ru.taltavia.faktura.jur.model.forms.SelectItem;
import ru.taltavia.faktura.jur.model.forms.ValidateControl;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class TransferFragment extends PaymentFragment
        implements ValidateControl.ChangeEventHost, SearchItemFragment.SearchItemListener {
    private static final String TYPE_KEY = "type_key";
    private static final String PAYMENT_ID_KEY = "payment_id_key";
    private static final String ACTION_KEY = "action_key";
    private static final String LAST_PARAM_KEY = "lastParamName";
    /**
     * Used both as a fragment argument and as a saved-state key; the saved state wins when both
     * exist.
     */
    private static final String IS_NEW_MODE_KEY = "isNewContragentMode";

    /**
     * Request key of the last changed or focused control, sent with form requests. It is reset to
     * null each time a form is built.
     */
    private String lastParamName;
    private boolean isNewContragentMode;
    /**
     * Ensures a draft is saved at most once between onCreateView and the next save or removal.
     */
    private boolean isDraftSaved;

    public TransferFragment() {
    }

    public static Fragment newInstance(@NonNull PaymentType type) {
        Bundle args = new Bundle();
        args.putString(TYPE_KEY, type.name());
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(@NonNull Action action, long id) {
        Bundle args = new Bundle();
        args.putString(ACTION_KEY, action.name());
        args.putLong(PAYMENT_ID_KEY, id);
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type and mode are copied into separate arguments so the getters work without reading the
     * draft.
     */
    public static Fragment newInstance(@NonNull PaymentDraft draft) {
        Bundle args = new Bundle();
        args.putString(TYPE_KEY, draft.getType().name());
        args.putBoolean(IS_NEW_MODE_KEY, draft.isNewContragentMode());
        args.putParcelable("draft", draft);
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Once a form has arrived, its payment type takes precedence over the one given in the
     * arguments.
     */
    private PaymentType getPaymentType() {
        if (form != null && form.getPaymentType() != null) {
            return form.getPaymentType();
        }
        return PaymentType.getByName(getArguments().getString(TYPE_KEY));
    }

    private long getPaymentId() {
        return getArguments().getLong(PAYMENT_ID_KEY);
    }

    @Nullable
    private Action getPaymentAction() {
        // Returns null for fragments opened for a new payment or from a draft.
        return Action.getActionByName(getArguments().getString(ACTION_KEY));
    }

    private boolean getIsContragentMode() {
        return getArguments().getBoolean(IS_NEW_MODE_KEY);
    }

    private PaymentDraft getPaymentDraft() {
        return getArguments().getParcelable("draft");
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The argument gives the starting mode; saved state replaces it because the user may have
        // switched to new-counterparty mode since then.
        isNewContragentMode = getIsContragentMode();
        isDraftSaved = false;
        if (savedInstanceState != null) {
            lastParamName = savedInstanceState.getString(LAST_PARAM_KEY);
            isNewContragentMode = savedInstanceState.getBoolean(IS_NEW_MODE_KEY);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LAST_PARAM_KEY, lastParamName);
        outState.putBoolean(IS_NEW_MODE_KEY, isNewContragentMode);
        // A draft is also saved when the state is saved; the flag keeps onStop from saving it a
        // second time.
        if (!isDraftSaved) {
            isDraftSaved = saveDraft();
        }
    }

    @Override
    @Nullable
    protected Request getFormParamsRequest() {
        Action action = getPaymentAction();
        // Copy and edit load the existing payment by id. A draft asks for a changed form built
        // from its stored values. Anything else asks for a blank form.
        if (action == Action.COPY || action == Action.EDIT) {
            return PaymentFormRequest.getForm(getPaymentId());
        }
        PaymentDraft draft = getPaymentDraft();
        if (draft != null) {
            return PaymentFormRequest.onChangedForm(getPaymentType(), isNewContragentMode,
                    lastParamName, draft.getRequestValues());
        } else {
            return PaymentFormRequest.newForm(getPaymentType(), isNewContragentMode);
        }
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        Action action = getPaymentAction();
        // Edit and copy return 2 instead of the base class count.
        return action == Action.EDIT || action == Action.COPY ? 2 : super.getBackStepCountAfterConfirm();
    }

    @Override
    public void setTitle() {
        PaymentType type = getPaymentType();
        if (type != null) {
            setTitle(type.getTitle());
        }
    }

    @Override
    public AccountComboboxType getDefaultType() {
        return AccountComboboxType.RUB_ACCOUNTS;
    }

    @Override
    protected void createForm() throws NoPayAccountsException {
        formLayout.createForm(form, this);
        // Cleared after each rebuild so the next request does not carry a key from the old form.
        lastParamName = null;
        setTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving is true only when the fragment is being taken away, not when it is merely
        // stopped, so the toast appears only on leaving the screen.
        if (!isDraftSaved && isRemoving()) {
            isDraftSaved = saveDraft();
            if (isDraftSaved) {
                Toast.makeText(getContext(), R.string.draft_saved, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean saveDraft() {
        PaymentType paymentType = getPaymentType();
        // A draft is written only if the form has input, the screen is not a copy or edit, no
        // action was confirmed, and the type is not TRANSFER_OWN_INSIDE_BANK.
        if (!formLayout.isEmpty() && getPaymentAction() == null && getConfirmedAction() == Action.NONE
                && paymentType != PaymentType.TRANSFER_OWN_INSIDE_BANK ) {
            PaymentDraft draft = getPaymentDraft();
            List<FieldToServer> fields = formLayout.getFields();
            // An existing draft is rewritten only when the fields differ; an unchanged draft
            // returns false, so no broadcast or toast follows.
            if (draft != null && draft.isDifferentForm(fields)) {
                draft.setRequestValues(fields);
                draft.setNewContragentMode(isNewContragentMode);
                PaymentDraftStorage.edit(draft);
                broadcastDraftSaved();
                return true;
            } else if (draft == null && PaymentDraft.hasImportantFields(fields)){
                draft = new PaymentDraft(paymentType);
                draft.setRequestValues(fields);
                draft.setNewContragentMode(isNewContragentMode);
                getArguments().putParcelable("draft", draft);
                PaymentDraftStorage.add(draft);
                broadcastDraftSaved();
                return true;
            }
        }
        return false;
    }

    private void broadcastDraftSaved() {
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
                .sendBroadcast(new Intent("update_drafts"));
    }

    @Override
    public void onClick(View v) {
        // Stores the focused control's key before the base class handles the click, so a form
        // request that follows knows which field was last active.
        final View focused = formLayout.getFocusedChild();
        if (focused != null && focused instanceof ValidateControl) {
            lastParamName = ((ValidateControl) focused).getReqKey();
        }
        super.onClick(v);
    }

    @Override
    protected Request createPayRequest(Action action) {
        // Returns a pay request only when a form exists and no form request is pending, and null
        // otherwise. The payment id is passed only for EDIT, so a copy is sent without one.
        if (form != null && requestList.isEmpty() && getPaymentType() != null) {
            Long paymentId = getPaymentAction() == Action.EDIT ? getPaymentId() : null;
            return new TransferRequest(getPaymentType().getUrl(), formLayout, action, paymentId);
        }
        return null;
    }

    @Override
    public void onChangeEvent(String lastParamName, boolean sendForm) {
        // The key is recorded even when no request is sent, so a later request or a saved draft
        // can use it.
        this.lastParamName = lastParamName;
        if (sendForm && form != null) {
            Request request = PaymentFormRequest.onChangedForm(getPaymentType(),
                    isNewContragentMode, this.lastParamName, formLayout.getFields());
            request.addListener(new OnChangeEventListener(this));
            mRequestManager.execute(request);
            // Tracking the request in requestList makes createPayRequest refuse to pay until it
            // completes; progress is shown meanwhile.
            requestList.add(request);
            viewState.setProgressAdd();
        }
    }

    @Override
    public boolean stealNextAction(boolean actionNext) {
        return formLayout.stealNextAction(actionNext, getActivity());
    }

    @Override
    public boolean isUpdatingForm() {
        return formLayout.isUpdating();
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException exception, Request request,
                                         int errorDialogType) {
        // Both codes carry a replacement form in the exception details under "saved_bundle_data".
        // The keyboard is hidden and the toast shown only for SERVICE_FORM_HAS_BEEN_CHANGED, and
        // checkForm then handles whatever form was read.
        switch (exception.getErrorCode()) {
            case ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED:
            case ErrorHandler.NEW_SERVICE_FORM_SCREEN:
                formLayout.clearForm();
                form = exception.getDetails().getParcelable("saved_bundle_data");
                if (form != null && exception.getErrorCode() == ErrorHandler.SERVICE_FORM_HAS_BEEN_CHANGED) {
                    UiUtils.hideKeyboard(getActivity());
                    UiUtils.showFormChangedToast(getContext());
                }
                checkForm();
                return true;
            default:
                return super.showCustomErrorDialog(exception, request, errorDialogType);
        }
    }

    @Override
    public void onItemClick(int requestCode, SelectItem item) {
        View view = formLayout.findViewById(requestCode);
        // The request code is the view id of the control that opened the search, so the selected
        // item goes back to that control.
        if (view != null && (view instanceof SearchItemControl)) {
            ((SearchItemControl) view).updateValue(item);
        }
    }

    @Override
    public void onNewItemClick(int requestCode) {
        // Choosing a new counterparty sets the mode, then passes a null item to the control.
        isNewContragentMode = true;
        onItemClick(requestCode, null);
    }

    /**
     * Static nested listener that reaches the fragment through the field inherited from
     * OverContentRequestListener.
     */
    private static class OnChangeEventListener
            extends OverContentRequestListener<TransferFragment> {

        OnChangeEventListener(TransferFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(final Bundle bundle) {
            // Hides the progress, replaces the form with the one under "json/paymentForm/", tells
            // the user if one arrived, and lets checkForm process it.
            fragment.viewState.setContentShow();
            fragment.formLayout.clearForm();
            fragment.form = bundle.getParcelable("json/paymentForm/");
            if (fragment.form != null) {
                UiUtils.hideKeyboard(fragment.getActivity());
                UiUtils.showFormChangedToast(fragment.getContext());
            }
            fragment.checkForm();
        }
    }
}
