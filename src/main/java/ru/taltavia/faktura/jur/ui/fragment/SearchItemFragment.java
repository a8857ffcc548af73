/*
 * Concrete server search used to pick a SelectItem for another fragment. newInstance stores the
 * search URL, hint, optional extra-action text and empty-state text in the arguments. The URL is
 * both the request target and the preference key for recent searches, so each URL keeps its own
 * history. The SearchView is built in onCreateOptionsMenu and feeds text to the base class, and
 * SearchRequestListener stores each answer and refreshes the screen. A picked item, or a new-item
 * request from the extra button, goes to the target fragment's SearchItemListener before the
 * activity goes back.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.SearchRequest;
import ru.taltavia.faktura.jur.model.forms.SelectItem;
import ru.taltavia.faktura.jur.ui.adapter.SearchByServerAdapter;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class SearchItemFragment extends SearchByServerFragment implements
        MenuItem.OnActionExpandListener {

    private static final String URL = "url";
    private static final String HINT = "n";
    private static final String EXTRA_ACTION = "action_id";
    private static final String EMPTY_TEXT = "empty_id";

    private SearchView searchView;
    /**
     * Holds the last server results. It stays null until the first answer arrives, and until then
     * the adapter counts zero items.
     */
    @Nullable
    private ArrayList<SelectItem> items;

    public static SearchItemFragment newInstance(String url, String hint,
                                                 @StringRes int actionId, @StringRes int emptyId) {
        SearchItemFragment fragment = new SearchItemFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putString(HINT, hint);
        args.putInt(EXTRA_ACTION, actionId);
        args.putInt(EMPTY_TEXT, emptyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Request getRequest() {
        // The query is trimmed, which matches how onContentChanged compares it with the answer's
        // result string.
        return SearchRequest.getInstance(getSearchUrl(), getSearchString().trim())
                .addListener(new SearchRequestListener(this));
    }

    @Override
    protected String getSearchString() {
        // Until onCreateOptionsMenu creates the SearchView, the query reads as empty, and the base
        // class then shows recent searches.
        return searchView == null ? "" : searchView.getQuery().toString();
    }

    @Override
    protected String getRecentKey() {
        return getSearchUrl();
    }

    private String getSearchUrl() {
        return getArguments().getString(URL);
    }

    private String getSearchHint() {
        return getArguments().getString(HINT);
    }

    private int getExtraActionId() {
        return getArguments().getInt(EXTRA_ACTION);
    }

    private int getEmptyTextId() {
        // R.string.no_objects applies only when the argument is absent, and newInstance always
        // stores one.
        return getArguments().getInt(EMPTY_TEXT, R.string.no_objects);
    }

    @Override
    protected SearchByServerAdapter getAdapter() {
        return new SearchByServerAdapter(this) {

            @Override
            protected View getEmptyView(ViewGroup root) {
                View empty = inflater.inflate(R.layout.empty_no_btn, root, false);
                TextView emptyText = (TextView) empty.findViewById(R.id.empty_text);
                emptyText.setText(getEmptyTextId());
                UiUtils.setStyleCompat(emptyText, R.style.ErrorPageText);
                UiUtils.setBackgroundCompat(empty, null);
                return empty;
            }

            @Override
            public int getMinSymbolsForSearch() {
                // Queries shorter than three characters after trimming are never sent to the
                // server.
                return 3;
            }

            @Override
            protected int getSearchLength() {
                return getSearchString().length();
            }

            @Override
            protected int getItemSize() {
                return SearchItemFragment.this.items == null ? 0 : SearchItemFragment.this.items.size();
            }

            @Override
            protected RecyclerView.ViewHolder getItemHolder(ViewGroup root) {
                return new ItemHolder(inflater.inflate(R.layout.item, root, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                int viewType = getItemViewType(position);
                // Only TYPE_ITEM is bound here, from items at the same position. Other types go
                // to the base adapter.
                if (viewType != TYPE_ITEM) {
                    super.onBindViewHolder(holder, position);
                } else {
                    // When items is null, the row binds no text and a null tag. Otherwise the item
                    // at the adapter position is bound and set as the row's tag.
                    SelectItem item = SearchItemFragment.this.items == null ? null
                            : SearchItemFragment.this.items.get(position);
                    ItemHolder itemHolder = ((ItemHolder) holder);
                    itemHolder.name.setText(item == null ? null : item.getName());
                    itemHolder.itemView.setTag(item);
                }
            }
        };
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Tapping the empty state acts like closing the search: tracked requests are dropped and
        // the screen goes back.
        viewState.getEmptyView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemActionCollapse(null);
            }
        });

        int actionId = getExtraActionId();
        // An actionId of 0 leaves the extra button hidden. Otherwise the button shows that text
        // and calls onItemClick with null, which the target receives as onNewItemClick.
        if (actionId != 0) {
            TextView extraButton = (TextView) root.findViewById(R.id.extra_action);
            extraButton.setText(actionId);
            extraButton.setVisibility(View.VISIBLE);
            extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(null);
                }
            });
            // Below Lollipop, the first (left) compound drawable is tinted with the accent color
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // иконка
                extraButton.setCompoundDrawablesWithIntrinsicBounds(
                        UiUtils.tintDrawableCompat(extraButton.getCompoundDrawables()[0],
                                UiUtils.ACCENT_COLOR), null, null, null);
            }
        }
        return root;
    }

    @Override
    public void fillSearch(String name) {
        // Passing false sets the text without submitting it; the focus and the keyboard are then
        // dismissed.
        searchView.setQuery(name, false);
        searchView.clearFocus();
        UiUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onItemClick(Object name) {
        // The base call saves the current query to recent searches before the result is delivered.
        super.onItemClick(name);
        searchView.clearFocus();
        Fragment target = getTargetFragment();
        // Nothing is reported, and the screen stays open, unless the target implements
        // SearchItemListener and an activity is attached. The extra button passes null, so the
        // listener gets onNewItemClick with this fragment's target request code.
        if (target instanceof SearchItemListener && getActivity() != null) {
            SelectItem item = (SelectItem) name;
            SearchItemListener listener = ((SearchItemListener) target);
            if (item != null)
                listener.onItemClick(getTargetRequestCode(), item);
            else
                listener.onNewItemClick(getTargetRequestCode());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Items added earlier are cleared before the base class and this fragment add their own.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.menu_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getSearchHint());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // пользователь нажал отправить, скрываем клавиатуру
                searchView.clearFocus();
                onSearchTextChanged(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchTextChanged(newText, false);
                return false;
            }
        });

        // The item is expanded before the listener is attached, so only later expand and collapse
        // events reach this fragment.
        item.expandActionView();
        item.setOnActionExpandListener(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_search;
    }

    @Override
    protected int getRecentSize() {
        // Capacity given to the recent-search list in onCreateView.
        return 5;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // нажатие назад или закрытие поиска
        requestList.clear();
        if (getActivity() != null)
            getActivity().onBackPressed();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    /**
     * Static nested listener that reaches the fragment through the base listener's fragment field.
     */
    private static class SearchRequestListener
            extends InsteadOfContentRequestListener<SearchItemFragment> {

        SearchRequestListener(SearchItemFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            // The result string is the query this answer belongs to. If the user has typed on, for
            // example an answer for abc against the query abcd, onContentChanged sees a mismatch
            // and shows progress or hides the content.
            fragment.items = data.getParcelableArrayList("extra.result");
            fragment.lastResultString = data.getString("extra.resultString");
            fragment.onContentChanged();
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        TextView name;

        ItemHolder(View itemView) {
            super(itemView);
            // Reads the standard text1 view inside R.layout.item.
            name = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    /**
     * Implemented by the target fragment. The requestCode is the target request code set on this
     * fragment, so one target can tell several searches apart.
     */
    interface SearchItemListener {

        void onItemClick(int requestCode, SelectItem item);

        void onNewItemClick(int requestCode);
    }
}
