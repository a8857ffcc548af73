/*
 * Displays a list of State objects, passed as a parcelable list by newInstance, in a RecyclerView
 * inside an AlertDialog. StatesAdapter makes one StateHolder per row around a new StateView, and
 * binding hands each State to its view.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.State;
import ru.taltavia.faktura.jur.ui.inner.DividerDecoration;
import ru.taltavia.faktura.jur.ui.view.StateView;

public class StatesDialog extends DialogFragment {
    private static final String STATES_KEY = "accounts_item_key";

    public static StatesDialog newInstance(ArrayList<State> states) {
        StatesDialog dialog = new StatesDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(STATES_KEY, states);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_states, null);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.addItemDecoration(new DividerDecoration(getContext()));
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Assumes the arguments and the list exist, as newInstance provides; a missing list would
        // fail in getItemCount.
        list.setAdapter(new StatesAdapter(getContext(), getArguments().<State>getParcelableArrayList(STATES_KEY)));
        builder.setView(view);
        Dialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    /**
     * Uses the raw adapter type, so each bind casts the holder back to StateHolder; that is valid
     * because onCreateViewHolder creates only StateHolders.
     */
    protected static class StatesAdapter extends RecyclerView.Adapter {

        private ArrayList<State> states;
        private Context context;

        StatesAdapter(Context context, ArrayList<State> states) {
            this.context = context;
            this.states = states;
        }

        @Override
        public int getItemCount() {
            return states.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The viewType is ignored because every row uses the same view.
            return new StateHolder(new StateView(context));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((StateHolder) holder).setData(states.get(position));
        }
    }

    protected static class StateHolder extends RecyclerView.ViewHolder {

        StateHolder(StateView view) {
            super(view);
            // Padding is added once when the holder is created, not on each bind, so recycled
            // views do not gain extra padding.
            view.addPadding();
        }

        public void setData(State state) {
            // Safe cast because the constructor only accepts a StateView.
            StateView itemView = (StateView) this.itemView;
            itemView.setState(state);
        }
    }
}
