/*
 * Base for fragments that build one part of a payment form and send its payment request.
 * onCreateView inflates the layout, creates a view state with a button row and lets the subclass
 * request its data before trying to build the form with createForm. If there are no pay accounts,
 * the form is replaced by an empty state. payRequest sends the subclass's request from
 * createPayRequest. Every PermissionUtils.Host call is forwarded to hostControl, a view inside
 * formLayout whose id is saved and restored with the instance state.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.forms.FormLayout;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.jur.utils.PermissionUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Base fragments that represents parts of payment form.
 */
public abstract class FormFragment extends DataDroidFragment implements PermissionUtils.Host {

	/**
	 * Bundle key for the view id of hostControl. It is written in onSaveInstanceState and read
	 * back in onViewCreated.
	 */
	private static final String HOST_ID = "host_id";

	protected FormLayout formLayout;
	/**
	 * Receives every Host call below. It can only be restored after recreation when it is a view
	 * inside formLayout.
	 */
	protected PermissionUtils.HostControl hostControl;
	protected ViewStateWithBtn viewState;

	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View content =  inflater.inflate(getLayout(),container,false);
		viewState = new ViewStateWithBtn(content,savedInstanceState,
				true,R.id.btn_container,getEmptyStateImage());
		formLayout = (FormLayout) content.findViewById(R.id.form_layout);

		formLayout.fixValidatePosition();

		// requestData runs before checkForm, so requests it starts leave requestList non-empty and
		// postpone building the form.
		requestData(savedInstanceState);
		checkForm();

		return content;
	}

	protected boolean checkForm(){
		// Builds only when requestList is empty and formLayout reports empty, so a call made once
		// the form exists returns false without rebuilding.
		if (requestList.isEmpty() && formLayout.isEmpty()) {
			try {
				// The updating flag covers all of createForm and is cleared on both the success
				// path and the exception path.
				formLayout.setUpdating(true);
				createForm();
				viewState.setContentShow();
				viewState.setBtnShow();
				formLayout.setUpdating(false);

				onFormCreated();
				return true;
			} catch (NoPayAccountsException e) {
				formLayout.setUpdating(false);
				viewState.setEmptyShow(e.getMessage());
				viewState.setEmptyImage(R.drawable.empty_payments);
				viewState.setBtnHide();
			}
		}
		return false;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// No saved state, or a stored id of 0, leaves hostControl as it is.
		if ((savedInstanceState != null ? savedInstanceState.getInt(HOST_ID) : 0) != 0) {
			hostControl = (PermissionUtils.HostControl) formLayout.findViewById(savedInstanceState.getInt(HOST_ID));
		}
	}

	@LayoutRes
	protected int getLayout(){
		return R.layout.fragment_payment_form;
	}

	protected abstract void requestData(Bundle bundle);

	protected abstract void createForm() throws NoPayAccountsException;

	protected void onFormCreated(){

	}

	@DrawableRes
	protected int getEmptyStateImage(){
		return 0;
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	protected boolean validate(){
		return formLayout.validate();
	}

	public void showValidateError(@StringRes int message){
		SimpleDialogFragment.createBuilder(getActivity())
				.setMessage(message)
				.show();
	}

	public void showValidateError(String message){
		SimpleDialogFragment.createBuilder(getActivity())
				.setMessage(message)
				.show();
	}

	protected abstract Request createPayRequest(Action action);

	public void payRequest(Action action){
		Request request = createPayRequest(action);
		// Drops a null request or one already in requestList, so the same request is not sent
		// twice while pending; the check relies on Request equality.
		if(request == null || requestList.contains(request)){
			return;
		}
		request.addListener(getVerifyListener());
		sendRequest(request);
	}

	public Fragment getFragment() {
		return this;
	}

	@Override
	public String getPermission() {
		// This Host method and the ones after it delegate to hostControl, so it must be assigned
		// before PermissionUtils calls them.
		return hostControl.getPermission();
	}

	@Override
	public int getDeniedText() {
		return hostControl.getDeniedText();
	}

	@Override
	public void action() {
		hostControl.action();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a hostControl that is a View has an id to save.
		if (hostControl != null && hostControl instanceof View) {
			outState.putInt(HOST_ID, ((View) hostControl).getId());
		}
	}
}
