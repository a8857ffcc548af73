/*
 * Lists URL strings in a RecyclerView in three bands: the fixed URLs first, then custom URLs taken
 * from a set, then one trailing add button. Clicks go to an OnUrlSelectedListener. Each row, and
 * each custom row's edit view, carries its URL under tag_req_key, and the shared onClick reads
 * that tag to choose the callback. A row shows its check mark when its URL equals
 * Request.getBaseUrl().
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.network.request.Request;

public class UrlAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	private final static int TYPE_URL = 0;
	private final static int TYPE_CUSTOM_URL = 1;
	private final static int TYPE_BTN = 2;
	private OnUrlSelectedListener listener;
	private LayoutInflater inflater;
	private List<String> urls, customUrls;

	public UrlAdapter(OnUrlSelectedListener listener, List<String> urls, Set<String> customUrls) {
		this.listener = listener;
		// The inflater is built from the listener's context, so the listener must be non-null
		// here.
		inflater = LayoutInflater.from(listener.getContext());
		this.urls = urls;
		// The set is copied into a list so custom rows can be fetched by index; their order is the
		// set's iteration order.
		this.customUrls = new ArrayList<>(customUrls);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_URL:
				return new Holder(inflater.inflate(R.layout.menu_item_url, parent, false), this);
			case TYPE_CUSTOM_URL:
				return new Holder(inflater.inflate(R.layout.menu_item_url, parent, false), this);
			default:
				// The add button gets no tag, which onClick reads as a request for a new URL.
				Button btn = new Button(inflater.getContext());
				btn.setText(R.string.test_button_add);
				btn.setOnClickListener(this);
				return new FakeHolder(btn);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		if (type == TYPE_URL) {
			String url = urls.get(position);
			holder.itemView.setTag(R.id.tag_req_key, url);
			Holder h = (Holder) holder;
			h.nameView.setText(url);
			h.checkView.setVisibility(Request.getBaseUrl().equals(url)?View.VISIBLE:View.GONE);
		}
		else if (getItemViewType(position) == TYPE_CUSTOM_URL) {
			// Custom rows follow the fixed ones, so the index is shifted: with 3 fixed URLs,
			// position 4 reads customUrls element 1.
			String url = customUrls.get(position - urls.size());
			holder.itemView.setTag(R.id.tag_req_key, url);
			Holder h = (Holder) holder;
			// The edit view gets the same tag so onClick can tell an edit from a selection by the
			// clicked view's id.
			h.editView.setTag(R.id.tag_req_key, url);
			h.nameView.setText(url);
			h.checkView.setVisibility(Request.getBaseUrl().equals(url)?View.VISIBLE:View.GONE);
			h.editView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Fixed URLs come first and the last position is the button; e.g. 3 fixed and 2 custom
		// give 6 items: 0-2 URL, 3-4 custom, 5 button.
		if (position < urls.size()) return TYPE_URL;
		if (position == getItemCount() - 1) return TYPE_BTN;
		return TYPE_CUSTOM_URL;
	}

	@Override
	public int getItemCount() {
		// Counts one extra slot for the add button; when urls is null only the button is counted.
		return urls != null?1 + (urls.size() + (customUrls == null?0:customUrls.size())):1;
	}

	@Override
	public void onClick(View v) {
		String url = (String) v.getTag(R.id.tag_req_key);
		// Only the button lacks a tag, so a null tag asks for a new URL; an edit view passes its
		// URL for editing, and a row click selects its URL.
		if (url == null) listener.onNewUrl(null);
		else if (v.getId() == R.id.edit) listener.onNewUrl(url);
		else listener.onUrlSelected(url);
	}

	private static class Holder extends RecyclerView.ViewHolder {
		TextView nameView;
		View checkView, editView;

		Holder(View itemView, View.OnClickListener l) {
			super(itemView);
			itemView.setOnClickListener(l);
			nameView = itemView.findViewById(R.id.text);
			checkView = itemView.findViewById(R.id.check);
			editView = itemView.findViewById(R.id.edit);
			editView.setOnClickListener(l);
		}
	}

	public interface OnUrlSelectedListener {
		void onUrlSelected(String url);

		void onNewUrl(String url);

		Context getContext();
	}
}
