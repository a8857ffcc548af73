/*
 * Shared server search that queries as the user types and keeps a short history of recent queries
 * in preferences. Text changes enter onSearchTextChanged, which debounces through requestHandler,
 * and handleMessage then sends the subclass's request. onContentChanged chooses between content,
 * progress and a hidden state by comparing the current trimmed query with lastResultString. Recent
 * searches are loaded in onCreateView and written back as a JSON array under the subclass's key
 * after every edit.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.adapter.SearchByServerAdapter;
import ru.taltavia.faktura.jur.ui.dialog.DeleteRecentDialog;
import ru.taltavia.faktura.jur.ui.inner.FixedArrayList;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public abstract class SearchByServerFragment extends DataDroidFragment implements
        DeleteRecentDialog.OnDeleteListener, SearchByServerAdapter.Listener, Handler.Callback {

    /**
     * Milliseconds to wait after a typed change before searching; submitted queries are sent with
     * no delay.
     */
    protected static final long REQUEST_SEARCH_DELAY = 1000;

    protected static final int MSG_SEARCH = 1;

    protected ViewState viewState;
    /**
     * Holds the query that the last server answer belongs to. It is reset to an empty string each
     * time a request is sent.
     */
    protected String lastResultString;
    protected SearchByServerAdapter adapter;
    protected Handler requestHandler = new Handler(this);

    protected ArrayList<String> recentSearches;

    protected abstract int getLayout();

    protected abstract Request getRequest();

    protected abstract SearchByServerAdapter getAdapter();

    protected abstract String getSearchString();

    protected abstract String getRecentKey();

    protected abstract int getRecentSize();

    protected void onSearchTextChanged(String newText, boolean fullRequest) {
        String search = newText.trim();

        // Any pending search is dropped first, so each keystroke restarts the delay. Typing abc
        // and then d within a second sends one request, for abcd.
        requestHandler.removeMessages(MSG_SEARCH);
        // With a minimum of 3, a trimmed query such as ab shows the hint when submitted and
        // otherwise only refreshes the screen.
        if (search.length() < adapter.getMinSymbolsForSearch()) {
            if (fullRequest)
                viewState.setEmptyShowImmediately(
                        getString(R.string.search_hint, adapter.getMinSymbolsForSearch()));
            else onContentChanged();
            return;
        }
        if (fullRequest)
            editRecentSearch(search, false);

        // Text equal to the last answered query is not sent again; the existing result is shown
        // instead.
        if (!search.equals(lastResultString)) {
            // задержка для поиска после ввода
            requestHandler.sendEmptyMessageDelayed(MSG_SEARCH,
                    fullRequest ? 0 : REQUEST_SEARCH_DELAY);
            viewState.setProgressShowImmediately();
        } else onContentChanged();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEARCH:
                // Emptying lastResultString and keeping only the newest request in requestList
                // makes onContentChanged show progress until an answer sets lastResultString
                // again.
                lastResultString = "";
                requestList.clear();
                Request request = getRequest();
                mRequestManager.execute(request);
                requestList.add(request);
                break;
        }
        return false;
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayout(), container, false);

        // The list must exist before fillRecentSearches runs. The adapter must be set before
        // onContentChanged, which uses both.
        recentSearches = new FixedArrayList<>(getRecentSize());
        fillRecentSearches();

        viewState = new ViewState(root, savedInstanceState, false, R.drawable.empty_search);

        RecyclerView recyclerView = (RecyclerView) viewState.getContent();
        adapter = getAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        onContentChanged();

        return root;
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void deleteItem(String name) {
        if (getFragmentManager() == null)
            return;

        DeleteRecentDialog dialog = DeleteRecentDialog.newInstance(name);
        // The dialog targets this fragment, which implements the dialog's delete listener;
        // onDelete removes the entry and refreshes the screen.
        dialog.setTargetFragment(this, 42);
        dialog.show(getFragmentManager(), "up");
    }

    @Override
    @CallSuper
    public void onItemClick(Object name) {
        editRecentSearch(getSearchString(), false);
    }

    @Override
    public void onDelete(String name) {
        editRecentSearch(name, true);
        onContentChanged();
    }

    protected void onContentChanged() {
        String query = getSearchString().trim();
        // Shows the adapter content when the query is empty or when the last answer matches the
        // current text without its outer spaces.
        if (query.equals(lastResultString) || query.isEmpty()) {
            adapter.setItems(recentSearches);
            adapter.notifyDataSetChanged();
            viewState.setContentShowImmediately();
        } else if (!requestList.isEmpty()) {
            viewState.setProgressShowImmediately();
        } else {
            viewState.hideAll();
        }
    }

    protected void fillRecentSearches() {
        String json = FakturaApp.getPrefs().getString(getRecentKey(), null);
        // A null or empty preference leaves the list empty. Malformed JSON removes the stored key
        // but keeps any entries read before the error.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    String search = (String) array.get(i);
                    recentSearches.add(i, search);
                }
            } catch (JSONException e) {
                FakturaApp.getPrefs().edit().remove(getRecentKey()).apply();
            }
        }
    }

    protected void editRecentSearch(String name, boolean delete) {
        if (delete) {
            recentSearches.remove(name);
        } else if (!TextUtils.isEmpty(name)) {
            recentSearches.add(name);
        }
        // The whole list is rewritten after each call, even when an empty name was skipped, so the
        // stored array matches the list in memory.
        JSONArray array = new JSONArray(recentSearches);
        FakturaApp.getPrefs().edit().putString(getRecentKey(), array.toString()).apply();
    }
}
