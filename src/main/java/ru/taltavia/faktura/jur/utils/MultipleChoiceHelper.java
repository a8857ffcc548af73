/*
 * Keeps the set of checked RecyclerView positions and ties it to a support action mode. The first
 * check starts the mode, unchecking the last one finishes it, and each change refreshes rows
 * through the adapter. MultiChoiceModeWrapper forwards mode callbacks to the client listener and
 * the optional ActionItemListener, and on destroy resets the mode and clears the selection. A
 * MultipleChoiceListener must be set before positions are checked, because it is called directly.
 */
package ru.taltavia.faktura.jur.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Хелпер для множественного выбора в элементах {@link android.support.v7.widget.RecyclerView}.
 */
public class MultipleChoiceHelper {
	private static final String HELPER_STATE_KEY = "helper_state";

	private ActionMode actionMode;
	private final AppCompatActivity activity;
	private final RecyclerView.Adapter adapter;
	private final RecyclerView recyclerView;
	/**
	 * One wrapper is kept and only its target is swapped, so a running action mode keeps the same
	 * callback object.
	 */
	private MultiChoiceModeWrapper multipleChoiceListener;
	private ActionItemListener actionListener;
	/**
	 * Keys are adapter positions and every value is true. Unchecked positions are deleted, so
	 * size() is the checked count.
	 */
	private SparseBooleanArray checkedArray;

	public MultipleChoiceHelper(@NonNull AppCompatActivity activity,
								@NonNull RecyclerView.Adapter adapter,
								@NonNull RecyclerView recyclerView) {
		this.activity = activity;
		this.adapter = adapter;
		this.recyclerView = recyclerView;
		checkedArray = new SparseBooleanArray(0);
	}

	public void setMultipleChoiceListener(MultipleChoiceListener listener) {
		if (listener == null) {
			this.multipleChoiceListener = null;
			return;
		}
		if (this.multipleChoiceListener == null) {
			this.multipleChoiceListener = new MultiChoiceModeWrapper();
		}
		multipleChoiceListener.setWrapped(listener);
	}

	public void setActionListener(ActionItemListener listener) {
		this.actionListener = listener;
	}

	public void startActionMode() {
		if (actionMode == null) {
			// startSupportActionMode returns null when the callback declines to create the mode,
			// which is why later code checks actionMode for null.
			actionMode = activity.startSupportActionMode(multipleChoiceListener);
		}
	}

	/**
	 * Установить статус позиции - выбранный или не выбранный.
	 *
	 * @param position Позиция.
	 * @param checked  Статус.
	 */
	public void setPositionChecked(int position, boolean checked) {
		if (checked) {
			startActionMode();
			checkedArray.put(position, true);
		} else {
			checkedArray.delete(position);
		}
		if (actionMode != null) {
			multipleChoiceListener.onCheckedCountChanged(actionMode, checkedArray.size());
			// Unchecking the only checked position leaves size 0, so 0 is reported and the mode
			// finishes. Its destroy callback then resets actionMode and calls clearChoices.
			if (checkedArray.size() == 0) {
				actionMode.finish();
			}
		}
		// Rebinds the row so it reads its new state through isItemChecked.
		adapter.notifyItemChanged(position);
	}

	public SparseBooleanArray getCheckedArray() {
		// Returns the live array, not a copy, so changes made through it skip the adapter
		// notifications and action-mode updates.
		return checkedArray;
	}

	public int getCheckedCount() {
		return checkedArray != null ? checkedArray.size() : 0;
	}

	public boolean isInActionMode() {
		return actionMode != null;
	}

	public boolean isItemChecked(int position) {
		// Positions that were never checked read as false.
		return checkedArray.get(position);
	}

	public void saveState(Bundle state) {
		SavedState savedState = new SavedState();
		// Stores a copy, so later changes to the selection leave the saved state as it was.
		savedState.checkedArray = checkedArray.clone();
		state.putParcelable(HELPER_STATE_KEY, savedState);
	}

	public void restoreState(Bundle savedInstanceState) {
		SavedState savedState = savedInstanceState.getParcelable(HELPER_STATE_KEY);
		if (savedState != null) {
			// The restored array becomes the live selection, and its rows are not notified here.
			checkedArray = savedState.checkedArray;
			if (checkedArray != null && checkedArray.size() > 0) {
				startActionMode();
				if (actionMode != null) {
					multipleChoiceListener.onCheckedCountChanged(actionMode, checkedArray.size());
				}
			}
		}
	}

	public void clearChoices() {
		if (checkedArray.size() != 0) {
			// Keys are sorted ascending, so one range from the first key to the last covers every
			// checked row. With keys 2, 5 and 9, 8 rows from position 2 are refreshed.
			int from = checkedArray.keyAt(0);
			int to = checkedArray.keyAt(checkedArray.size() - 1);
			adapter.notifyItemRangeChanged(from, to - from + 1);
			checkedArray.clear();
		}
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	public static class SavedState implements Parcelable {
		SparseBooleanArray checkedArray;

		SavedState() {
		}

		/**
		 * Reads the array back in the same order writeToParcel wrote it.
		 */
		SavedState(Parcel in) {
			this.checkedArray = in.readSparseBooleanArray();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeSparseBooleanArray(this.checkedArray);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public interface MultipleChoiceListener extends ActionMode.Callback {
		void onCheckedCountChanged(ActionMode mode, int checkedCount);
	}

	public interface ActionItemListener {
		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		void onCheckedCountChanged(ActionMode mode, int checkedCount);
	}

	public class MultiChoiceModeWrapper implements MultipleChoiceListener {
		private MultipleChoiceListener wrapped;

		void setWrapped(@NonNull MultipleChoiceListener wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return wrapped.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return wrapped.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The result comes only from actionListener. The wrapped listener is always called but
			// its result is dropped, so with no actionListener a click reports false.
			boolean handled = false;
			if (actionListener != null) {
				handled = actionListener.onActionItemClicked(mode, item);
			}
			wrapped.onActionItemClicked(mode, item);

			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			wrapped.onDestroyActionMode(mode);
			// Cleared before clearChoices, so its finish branch is skipped and finishing does not
			// recurse.
			actionMode = null;

			clearChoices();
		}

		@Override
		public void onCheckedCountChanged(ActionMode mode, int checkedCount) {
			if (actionListener != null) {
				actionListener.onCheckedCountChanged(mode, checkedCount);
			}
			wrapped.onCheckedCountChanged(mode, checkedCount);
		}
	}
}
