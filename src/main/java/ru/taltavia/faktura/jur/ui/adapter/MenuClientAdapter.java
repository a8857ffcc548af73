/*
 * Lists organization and bank pairs and marks the current client, as decided by
 * BanksHelper.isCurrentClient, with a check view. Each row is bound with its pair stored in a tag.
 * The adapter listens for clicks on every row, reads that tag back and passes the pair to
 * OnClientSelectedListener.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.Organization;

public class MenuClientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public interface OnClientSelectedListener {
        void onClientSelected(Pair<Organization, Bank> client);
    }

    private ArrayList<Pair<Organization, Bank>> clients;
    private OnClientSelectedListener listener;

    public MenuClientAdapter(@NonNull ArrayList<Pair<Organization, Bank>> clients,
                             @NonNull OnClientSelectedListener listener) {
        this.clients = clients;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A single listener, this adapter, serves every row; rows are told apart by their tag, not
        // their position.
        final ClientHolder holder = new ClientHolder(inflater.inflate(R.layout.menu_item_bank, parent, false));
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            // Reads the tag that onBindViewHolder set on this same row view.
            Pair<Organization, Bank> client = (Pair<Organization, Bank>) v.getTag(R.id.tag_req_key);
            listener.onClientSelected(client);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
        ClientHolder holder = (ClientHolder) rawHolder;
        Pair<Organization, Bank> client = clients.get(position);
        // Set again on each bind, since a recycled row would otherwise report the earlier client.
        holder.itemView.setTag(R.id.tag_req_key, client);
        holder.orgName.setText(client.first.getName());
        holder.bankName.setText(client.second.getName());
        // The check mark is shown only for the current client and is GONE for the rest.
        holder.checkView.setVisibility(BanksHelper.isCurrentClient(client) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }

    /**
     * Holder for menu_item_bank, holding the organization name, the bank name and the check view.
     */
    private static class ClientHolder extends RecyclerView.ViewHolder {
        TextView orgName;
        TextView bankName;
        View checkView;

        ClientHolder(View v) {
            super(v);
            orgName = (TextView) v.findViewById(R.id.org);
            bankName = (TextView) v.findViewById(R.id.bank);
            checkView = v.findViewById(R.id.check);
        }
    }
}
