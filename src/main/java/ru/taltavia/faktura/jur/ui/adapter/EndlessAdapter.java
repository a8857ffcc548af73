/*
 * Base for paged lists: data rows followed by one loading row while more data is expected.
 * Subclasses create and bind data holders, and this class supplies only the progress row.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.taltavia.faktura.jur.R;

public abstract class EndlessAdapter<T> extends RecyclerView.Adapter {

    protected static final int VIEW_TYPE_LOADING = 0x46;
    protected static final int VIEW_TYPE_DATA = 0x47;
    protected LayoutInflater inflater;
    protected List<T> dataList;
    private boolean needProgress;

    public EndlessAdapter(Context context, List<T> dataList) {
        // With no context the inflater, list and needProgress all stay unset, so getItemCount
        // returns 0.
        if (context == null) return;
        this.inflater = LayoutInflater.from(context);
        this.dataList = dataList;
        needProgress = true;
    }

    protected boolean isEmptyDataList() {
        return dataList == null || dataList.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the data is the loading row; with 5 items, that is position 5.
        return position >= (dataList == null ? 0 : dataList.size()) ? VIEW_TYPE_LOADING
                : VIEW_TYPE_DATA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type reaching this point gets the small progress view, so subclasses must
        // handle their data types first.
        View v = inflater.inflate(R.layout.view_state_progress_small, parent, false);
        v.setVisibility(View.VISIBLE);
        return new FakeHolder(v);
    }

    @Override
    public int getItemCount() {
        // The loading row is added only for a non-empty list: 5 items with needProgress give 6
        // rows.
        return inflater == null ? 0 : (dataList == null ? 0 : dataList.size())
                + (needProgress && dataList != null && dataList.size() > 0 ? 1 : 0);
    }

    public boolean isShowProgress() {
        return needProgress;
    }

    /**
     * Changes what getItemCount returns; no change notification is sent here.
     */
    public void setNeedProgress(boolean needProgress) {
        this.needProgress = needProgress;
    }
}
