/*
 * Shows currency exchange rates for a bank picked from a spinner, in an expandable list whose
 * groups are all kept open. Choosing a bank or pulling to refresh builds a GetRatesRequest for
 * that bank's BIC and runs it through the inherited request manager. The nested listener stores
 * the parsed rates in the fragment and calls setData, which switches the view state between
 * content and empty. The rates are parcelled into the saved state and drawn again after
 * recreation, so the list comes back without a new request.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetRatesRequest;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.CurrencyRates;
import ru.taltavia.faktura.jur.ui.adapter.BanksSpinnerAdapter;
import ru.taltavia.faktura.jur.ui.adapter.CoursesAdapter;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class CoursesFragment extends BeforeLoginDataDroidFragment implements BanksSpinnerAdapter.SpinnerHost,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener {

	private static final String RATES_KEY = "rates_key";

	private CurrencyRates rates;
	private List<Bank> availableBanks;
	private ViewState viewState;
	private ExpandableListView listView;
	private SwipeRefreshLayout swipeLayout;
	private Spinner chooseBank;

	@Override
	public void setTitle() {
		setTitle(R.string.courses);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loaded before the spinner is built because its adapter and setRequest both index this
		// same list by position.
		availableBanks = BanksHelper.getBanksNameForCourses();
		View v = inflater.inflate(R.layout.fragment_courses, container, false);
		chooseBank = (Spinner) v.findViewById(R.id.choose_bank_spinner);
		chooseBank.setAdapter(new BanksSpinnerAdapter(this, availableBanks));
		chooseBank.setOnItemSelectedListener(this);

		viewState = new ViewState(v, savedInstanceState, true, R.drawable.empty_courses);
		listView = (ExpandableListView) v.findViewById(R.id.exp_list);
		// Returning true consumes group taps, so the groups that setData expands cannot be
		// collapsed by the user.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				return true;
			}
		});
		// With a single bank there is nothing to choose, so the spinner is disabled and its
		// background is removed.
		if (availableBanks.size() == 1) {
			chooseBank.setEnabled(false);
			chooseBank.setBackgroundResource(0);
		}

		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.content);
		swipeLayout.setOnRefreshListener(this);
		UiUtils.setColorSchemeResources(swipeLayout);
		return v;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Only saved, non-null rates are drawn here; otherwise the screen waits for a spinner
		// selection to load data.
		if (savedInstanceState != null) {
			rates = savedInstanceState.getParcelable(RATES_KEY);
			if (rates != null) {
				setData();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each selection shows the progress state and requests rates for the bank at that
		// position.
		viewState.setProgressShow();
		setRequest(position);
	}

	private void setRequest(int position) {
		Request request = new GetRatesRequest(availableBanks.get(position).getBic());
		request.addListener(new CoursesRequestListener(this, swipeLayout));
		mRequestManager.execute(request);
		// The request is tracked in requestList so the base class can detach, reattach, retry or
		// save it along with the others.
		requestList.add(request);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//do nothing
	}

	protected static class CoursesRequestListener extends InsteadOfContentRequestListener<CoursesFragment> {

		CoursesRequestListener(CoursesFragment fragment, SwipeRefreshLayout swipe) {
			super(fragment, swipe);
		}

		@Override
		public void setBundle(Bundle bundle) {
			// Reads the parsed rates from the result bundle under the request's key and draws them
			// at once.
			fragment.rates = bundle.getParcelable("json/getRates");
			fragment.setData();
		}
	}

	private void setData() {
		// Null or empty rates show the empty view with a bank message instead of an empty list.
		if (rates != null && !rates.isEmpty()) {
			viewState.setContentShow();

			final BaseExpandableListAdapter adapter = new CoursesAdapter(getContext(), rates);
			listView.setAdapter(adapter);
			// Every group is expanded so all rates are visible, and the group click handler keeps
			// them open.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}
		} else {
			viewState.setEmptyShow(R.string.no_info_from_bank);
		}
	}

	@NonNull
	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onRefresh() {
		// Refresh repeats the request for whichever bank is currently selected in the spinner.
		setRequest(chooseBank.getSelectedItemPosition());
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written even when null, in which case onViewStateRestored skips drawing.
		outState.putParcelable(RATES_KEY, rates);
	}

	@Override
	public int getSelectedItemPosition() {
		// Lets the spinner adapter ask which bank is currently selected.
		return chooseBank.getSelectedItemPosition();
	}

}
