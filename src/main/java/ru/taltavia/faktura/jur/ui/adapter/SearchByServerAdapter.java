/*
 * Drives a search list whose mode depends on the query length the subclass reports. With an empty
 * query it shows a title row and the recent searches. At or above the minimum length it shows the
 * subclass's results, or a single empty-state row when there are none, and in between it shows
 * nothing. Tapping a recent search refills the query through the Listener, a long tap deletes it,
 * and tapping a result passes that row's tag to onItemClick. Subclasses supply the query length,
 * threshold, result count and the result and empty views.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;

public abstract class SearchByServerAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener {

    private static final int TYPE_EMPTY_STATE = -1;
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_RECENT = 1;
    protected static final int TYPE_ITEM = 2;

    public interface Listener {

        void onItemClick(Object item);

        void fillSearch(String searchData);

        void deleteItem(String searchData);

        Context getContext();

    }

    private Listener listener;
    /**
     * Set through setItems; it must be non-null before the list is counted with an empty query,
     * because getItemCount reads it then.
     */
    private List<String> recent;
    protected LayoutInflater inflater;

    protected SearchByServerAdapter(@NonNull Listener listener) {
        inflater = LayoutInflater.from(listener.getContext());
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int len = getSearchLength();
        // Example with a minimum of 3: length 5 with no results gives 1 row for the empty state,
        // length 2 gives 0 rows, and length 0 with four recent searches gives 5 rows.
        if (len >= getMinSymbolsForSearch()) {
            return Math.max(1, getItemSize());
        } else if (len == 0) {
            return !recent.isEmpty() ? recent.size() + 1 : 0;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int len = getSearchLength();
        if (len >= getMinSymbolsForSearch()) {
            // Every row in results mode has the same type, so the empty-state type appears only as
            // the single forced row.
            return getItemSize() > 0 ? TYPE_ITEM : TYPE_EMPTY_STATE;
        } else if (len == 0) {
            // Position 0 is the title; later positions are recent searches, offset by one in
            // onBindViewHolder.
            return position == 0 ? TYPE_TITLE : TYPE_RECENT;
        } else return TYPE_EMPTY_STATE;
    }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        switch (viewType) {
            case TYPE_TITLE:
                View view = inflater.inflate(R.layout.gray_text_item, parent, false);
                return new FakeHolder(view);
            case TYPE_RECENT:
                view = inflater.inflate(R.layout.recent_search_item, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                return new FakeHolder(view);
            case TYPE_ITEM:
                RecyclerView.ViewHolder itemHolder = getItemHolder(parent);
                // The result row itself is the click target and onClick hands its tag to the
                // listener, so subclasses must set that tag when binding.
                itemHolder.itemView.setOnClickListener(this);
                return itemHolder;
            case TYPE_EMPTY_STATE:
                return new FakeHolder(getEmptyView(parent));
            default:
                return new FakeHolder(new View(parent.getContext()));
        }
    }

    @Override
    public void onClick(View v) {
        // Recent rows are told apart by view id; any other clicked view is treated as a result
        // row.
        if (v.getId() == R.id.recentSearchText) {
            listener.fillSearch(((TextView) v).getText().toString());
            return;
        }
        listener.onItemClick(v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        // The recent-search root must be a TextView. Returning true consumes the long click, so
        // no click follows to fill the search with the entry.
        listener.deleteItem(((TextView) v).getText().toString());
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_RECENT) {
            // Subtracts one for the title row at position 0; title, result and empty rows are not
            // bound here.
            String text = recent.get(position - 1);
            ((TextView) holder.itemView).setText(text);
        }
    }

    public void setItems(List<String> recent) {
        // Does not notify the adapter, so the caller must refresh the list after changing it.
        this.recent = recent;
    }

    protected abstract int getSearchLength();

    public abstract int getMinSymbolsForSearch();

    protected abstract RecyclerView.ViewHolder getItemHolder(ViewGroup parent);

    protected abstract int getItemSize();

    protected abstract View getEmptyView(ViewGroup parent);

}
