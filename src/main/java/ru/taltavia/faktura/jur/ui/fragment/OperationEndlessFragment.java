/*
 * Abstract base for paged operation lists: subclasses supply the adapter, the filter and the
 * request for a given page, and this class drives loading, refreshing, filtering and saving state.
 * onCreateView wires the RecyclerView to an EndlessScrollListener, which requests further pages
 * unless a request is pending or the adapter has stopped showing its progress row. Each page
 * passes through setData, which appends it to the shared operations list. That list is saved with
 * the filter in onSaveInstanceState and reused on recreation instead of requesting the first page
 * again. Refresh, an organization change and a new filter each clear the request list and request
 * the first page.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.Operation;
import ru.taltavia.faktura.jur.ui.EndlessScrollListener;
import ru.taltavia.faktura.jur.ui.adapter.EndlessAdapter;
import ru.taltavia.faktura.jur.ui.adapter.OperationAdapter;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Фрагмент со списком операций, поддерживает "бесконечную прокрутку"
 */
public abstract class OperationEndlessFragment<T extends Operation> extends
		DataDroidFragment implements SwipeRefreshLayout.OnRefreshListener,
		BanksHelper.Changed, FilterFragment.OnFilterListener {

	/**
	 * Key for the loaded list in the saved state; it is package-visible rather than private.
	 */
	static final String OPERATIONS_KEY = "operations_key";

	/**
	 * Accumulates every loaded page; setData only appends to it.
	 */
	protected ArrayList<T> operations;
	protected RecyclerView recyclerView;
	protected SwipeRefreshLayout swipeLayout;

	protected Filter filter;
	protected View header;

	protected ViewState viewState;

	private EndlessScrollListener scrollListener;
	private LinearLayoutManager layoutManager;

	protected int getMaxSize() {
		return EndlessScrollListener.COUNT_FOR_PAGE;
	}

	/**
	 * Serves as the scroll listener's isLoading, so true blocks requesting another page.
	 */
	protected abstract boolean hasOperationsRequestWithoutError();

	protected abstract RecyclerView.Adapter getAdapter();

	protected abstract Filter getFilter();

	/**
	 * When true, swipe-to-refresh is disabled and the nested-recycler variant of the view state is
	 * used.
	 */
	protected abstract boolean isNestedScrollView();

	protected abstract Request createOperationsRequest(int page);

	@StringRes
	protected int getEmptyText() {
		return R.string.no_operations;
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_operations, container, false);
		recyclerView = rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		viewState = isNestedScrollView()
				? ViewState.getViewStateForNestedRecycler(recyclerView, savedInstanceState, R.drawable.empty_payments)
				: ViewState.getViewStateForRecycler(recyclerView, savedInstanceState, R.drawable.empty_payments);
		header = inflater.inflate(R.layout.filter_header, recyclerView, false);
		// A saved filter takes precedence over the one in the arguments; onFilter writes to the
		// arguments too, so both stay current.
		if (savedInstanceState != null) {
			filter = savedInstanceState.getParcelable("filter_key");
		} else {
			filter = getArguments() != null ? (Filter) getArguments().getParcelable("filter_key") : null;
		}

		swipeLayout = rootView.findViewById(R.id.swipe_refresh_layout);
		if (swipeLayout != null) {
			swipeLayout.setEnabled(!isNestedScrollView());
			swipeLayout.setOnRefreshListener(this);
			UiUtils.setColorSchemeResources(swipeLayout);
		}
		operations = new ArrayList<>();
		recyclerView.setAdapter(getAdapter());
		// In always-empty mode the empty view is shown at once, and no scroll listener or request
		// is set up.
		if (alwaysEmpty()) {
			setData(null);
			return rootView;
		}

		scrollListener = new EndlessScrollListener(layoutManager, savedInstanceState) {
			@Override
			public void onLoadMore(int page) {
				setOperationsRequest(page);
			}

			@Override
			public boolean isLoading() {
				return hasOperationsRequestWithoutError();
			}

			@Override
			public boolean isDataEnd() {
				// An empty list means nothing more to load; otherwise loading ends once the
				// adapter hides its progress row, which setData does after a short page.
				if (viewState.isEmptyViewVisible()) {
					return true;
				} else {
					// если показливается последняя страница
					return !((EndlessAdapter) recyclerView.getAdapter()).isShowProgress();
				}
			}
		};
		recyclerView.addOnScrollListener(scrollListener);

		ArrayList<T> cachedOperations = savedInstanceState != null ?
				savedInstanceState.<T>getParcelableArrayList(OPERATIONS_KEY) : null;
		// No saved list means a fresh start, so the first page is requested; a saved list is
		// reapplied only if content was the visible state.
		if (cachedOperations == null) {
			setOperationsRequest(EndlessScrollListener.FIRST_PAGE);
		} else if (viewState.isContentViewVisible()) {
			setData(cachedOperations);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_operations, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.filter_btn) {
			FilterFragment fragment = FilterFragment.newInstance(getFilter());
			// The result goes to the parent fragment when there is one, so a container fragment
			// receives onFilter.
			fragment.setTargetFragment(getParentFragment() != null ? getParentFragment() : this, R.id.filter_btn);
			innerClick(fragment);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOrganizationChanged() {
		// Returns to the top before reloading for the new organization, then shows progress at
		// once rather than waiting.
		layoutManager.scrollToPositionWithOffset(0, 0);
		onRefresh();

		viewState.setProgressShowImmediately();
	}

	@Override
	public void onRefresh() {
		requestList.clear();
		setOperationsRequest(EndlessScrollListener.FIRST_PAGE);
	}

	@Override
	public void onFilter(Filter filter) {
		// The header is adapter position 0: going from no filter to a filter inserts it and
		// scrolls to the top, going back removes it, and changing between two filters only swaps
		// the header view.
		OperationAdapter adapter = recyclerView != null ?
				(OperationAdapter) recyclerView.getAdapter() : null;

		if (adapter != null) {
			adapter.setHeader(getHeader(filter));

			if (this.filter == null && filter != null) {
				adapter.notifyItemInserted(0);
				recyclerView.scrollToPosition(0);
			} else if (this.filter != null && filter == null) {
				adapter.notifyItemRemoved(0);
			}
		}

		// The spinner shows if a filter was or becomes set; going from no filter to no filter
		// leaves it off.
		this.swipeLayout.setRefreshing(this.filter != null || filter != null);

		this.filter = filter;
		// Also stored in the arguments, so a recreation without saved state still picks up the
		// latest filter.
		if (getArguments() != null) {
			getArguments().putParcelable("filter_key", filter);
		}

		onRefresh();
	}

	protected View getHeader(Filter filter) {
		return filter == null ? null : header;
	}

	/**
	 * An empty or null page shows the empty view only if nothing was loaded before, and drops the
	 * progress row. A full page keeps it: with COUNT_FOR_PAGE items the list may load more, while
	 * fewer items end it.
	 */
	protected void setData(@Nullable List<T> data) {
		EndlessAdapter adapter = (EndlessAdapter) recyclerView.getAdapter();
		if (data == null || data.isEmpty()) {
			if (operations.isEmpty()) {
				viewState.setEmptyShowImmediately(getEmptyText());
			}
			adapter.setNeedProgress(false);
		} else {
			viewState.setContentShow();
			operations.addAll(data);
			adapter.setNeedProgress(data.size() >= EndlessScrollListener.COUNT_FOR_PAGE);
		}

		invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

	@NonNull
	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@CallSuper
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// onCreateView reuses this list on recreation instead of requesting the first page.
		outState.putParcelableArrayList(OPERATIONS_KEY, operations);
		outState.putParcelable("filter_key", filter);
		if (scrollListener != null) {
			scrollListener.saveState(outState);
		}
	}

	private void setOperationsRequest(int page) {
		// Always-empty subclasses never send requests, not even from refresh or filter.
		if (alwaysEmpty()) {
			return;
		}
		Request request = createOperationsRequest(page);
		mRequestManager.execute(request);
		// Recorded in requestList, which onRefresh clears.
		requestList.add(request);
	}

	/**
	 * Показывать пустой список, даже если с сервера вернулся не пустой список
	 *
	 * @return флаг
	 */
	protected boolean alwaysEmpty() {
		return false;
	}
}
