/*
 * Wraps a paged list adapter with an optional header row at position 0. While the data list is
 * empty, a single view-state row from the subclass replaces the items. headerOffset is 1 with a
 * header and 0 without, and positions after the header are shifted back by it before they reach
 * the superclass.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ViewStateAdapter<T> extends EndlessAdapter<T> {
	/**
	 * onCreateViewHolder handles 40 and 41 here before delegating, so the superclass must not use
	 * these type values.
	 */
	protected static final int TYPE_HEADER = 40;
	protected static final int TYPE_VIEW_STATE = 41;

	protected View header;
	protected int headerOffset;

	public ViewStateAdapter(Context context, List<T> dataList, View header) {
		super(context, dataList);
		this.header = header;
		this.headerOffset = header == null?0:1;
	}

	public void setHeader(View header) {
		this.header = header;
		this.headerOffset = header == null?0:1;
	}

	protected int checkPos(int position) {
		return position - headerOffset;
	}

	@Override
	public int getItemCount() {
		// An empty list shows only the header, if any, plus the view-state row: 2 items with a
		// header, 1 without.
		if (isEmptyDataList()) return headerOffset + 1;
		return super.getItemCount() + headerOffset;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0 && header != null) return TYPE_HEADER;
		if (isEmptyDataList() && position == headerOffset) return TYPE_VIEW_STATE;
		// With a header, position 3 is passed on as 2.
		return super.getItemViewType(checkPos(position));
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_HEADER:
				return new FakeHolder(header);
			case TYPE_VIEW_STATE:
				return new FakeHolder(getViewStateView());
			default:
				return super.onCreateViewHolder(parent, viewType);
		}
	}

	protected abstract View getViewStateView();
}
