/*
 * Keeps the user's payment drafts in memory, grouped per client-and-bank pair, and persists them
 * encrypted in shared preferences under a key built from the saved login. getInstance lazily
 * builds one instance, loading and decrypting the stored JSON. The static add, edit and delete
 * methods change the current pair's list and clear the saved flag, and save writes everything back
 * only while that flag is clear. Each draft's id doubles as its index in its list, so every change
 * renumbers the drafts whose positions shift. onClientChanged must follow a switch of client or
 * bank, and onLogout saves and drops the instance so the next getInstance reads the next login's
 * data.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.ui.fragment.LoginFragment;
import ru.taltavia.faktura.jur.utils.CryptoHelper;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.TimeUtils;

public class PaymentDraftStorage {
    public static final String UPDATE = "update_drafts";
    private static PaymentDraftStorage instance;
    /**
     * Maps the hash from getClientKey to that pair's drafts, newest first.
     */
    private ArrayMap<Integer, ArrayList<PaymentDraft>> drafts;
    /**
     * Key of the client-and-bank pair that the static methods act on.
     */
    private int clientKey;
    /**
     * False after any change not yet written; save skips the write while this is true.
     */
    private boolean saved = false;

    public static PaymentDraftStorage getInstance() {
        if (instance == null) {
            instance = new PaymentDraftStorage();
            instance.clientKey = getClientKey();
            String json = FakturaApp.getPrefs().getString(getLoginKey(), "");
            if (!TextUtils.isEmpty(json)) {
                json = CryptoHelper.decrypt(json);
                instance.drafts = loadFromJson(json);
            }
            // Falls back to an empty map when nothing is stored or the JSON cannot be parsed, so
            // later calls can rely on a non-null map.
            if (instance.drafts == null) instance.drafts = new ArrayMap<Integer, ArrayList<PaymentDraft>>();
        }
        return instance;
    }

    private static ArrayMap<Integer, ArrayList<PaymentDraft>> loadFromJson(String string) {
        if (TextUtils.isEmpty(string)) return null;
        try {
            // Expected shape: an object whose keys are client keys as decimal strings, each mapped
            // to an array of draft objects, such as {"158":[{...},{...}]}.
            JSONObject jClients = new JSONObject(string);
            ArrayMap<Integer, ArrayList<PaymentDraft>> drafts = new ArrayMap<Integer, ArrayList<PaymentDraft>>(jClients.length());
            Iterator<String> it = jClients.keys();
            while (it.hasNext()) {
                String clientId = it.next();
                JSONArray jDrafts = jClients.getJSONArray(clientId);
                int draftsCount = jDrafts.length();
                ArrayList<PaymentDraft> list = new ArrayList<>(draftsCount);
                for (int i = 0; i < draftsCount; i++) {
                    JSONObject jDraft = jDrafts.getJSONObject(i);
                    list.add(PaymentDraft.fromJson(jDraft));
                }
                drafts.put(Integer.valueOf(clientId), list);
            }
            return drafts;
        } catch (JSONException e) {
        }
        // Any malformed part discards the whole map, and the caller then starts empty.
        return null;
    }

    private static String getLoginKey() {
        // Keyed by login so each user's drafts are stored apart.
        return "drafts_" + LoginFragment.getSavedLogin();
    }

    private static int getClientKey() {
        Long clientId = BanksHelper.getCurrentClientId();
        Long bankId = BanksHelper.getCurrentBankId();
        // Both ids must be non-null. Example: client 5 with bank 3 gives 31 * 5 + 3 = 158.
        return 31 * clientId.hashCode() + bankId.hashCode();
    }

    @Nullable
    public static ArrayList<PaymentDraft> getDrafts() {
        // Reads instance only after getInstance() has created it; returns null when the current
        // pair has no drafts yet.
        return getInstance().drafts.get(instance.clientKey);
    }

    public static void add(PaymentDraft draft) {
        ArrayList<PaymentDraft> drafts = getDrafts();
        if (drafts == null) {
            drafts = new ArrayList<>();
            instance.drafts.put(instance.clientKey, drafts);
        }
        draft.setLastModified(TimeUtils.getToday().getTime());
        // New drafts go to the front, so index 0 is always the latest.
        drafts.add(0, draft);
        // Renumbering starts from the id the draft carried in; with id 0, every entry is
        // renumbered, so ids 0 and 1 become 1 and 2 and the new draft gets 0.
        for (int i = draft.getId(); i < drafts.size(); i++) {
            drafts.get(i).setId(i);
        }
        instance.saved = false;
    }

    public static void edit(PaymentDraft draft) {
        ArrayList<PaymentDraft> drafts = getDrafts();
        if (drafts == null) return;
        int oldId = draft.getId();
        // The old id is used as an index; after the draft moves to the front, only positions 0 to
        // oldId shift. Editing id 2 in [A,B,C,D] gives [C,A,B,D] with ids 0, 1, 2, while D keeps
        // 3.
        drafts.remove(oldId);
        draft.setLastModified(TimeUtils.getToday().getTime());
        drafts.add(0, draft);
        for (int i = 0; i <= oldId; i++) {
            drafts.get(i).setId(i);
        }
        instance.saved = false;
    }

    public static void delete(PaymentDraft draft) {
        ArrayList<PaymentDraft> drafts = getDrafts();
        if (drafts == null) return;
        // Entries after the removed index shift down by one and are renumbered from that index on.
        drafts.remove(draft.getId());
        for (int i = draft.getId(); i < drafts.size(); i++) {
            drafts.get(i).setId(i);
        }
        instance.saved = false;
    }

    public static void delete(int id) {
        ArrayList<PaymentDraft> drafts = getDrafts();
        if (drafts == null) return;
        drafts.remove(id);
        for (int i = id; i < drafts.size(); i++) {
            drafts.get(i).setId(i);
        }
        instance.saved = false;
    }

    public static void onClientChanged() {
        // Must be called after the current client or bank changes; otherwise reads and writes keep
        // going to the previous pair's list.
        instance.clientKey = getClientKey();
    }

    public static void onLogout() {
        save();
        // Dropping the instance makes the next getInstance load the drafts of whichever login is
        // saved then.
        instance = null;
    }

    public static void save() {
        if (instance == null || instance.saved) return;
        if (instance.drafts == null || instance.drafts.isEmpty()) {
            // An empty map stores an empty string, which getInstance treats as nothing saved.
            FakturaApp.getPrefs().edit().putString(getLoginKey(), "").apply();
        } else {
            // The drafts of all pairs are serialized together and encrypted as one string.
            String json = saveToJson(instance.drafts);
            json = CryptoHelper.encrypt(json);
            FakturaApp.getPrefs().edit().putString(getLoginKey(), json).apply();
        }
        instance.saved = true;
    }


    /**
     * Inverse of loadFromJson: map keys become decimal strings and each list keeps its order.
     */
    private static String saveToJson(ArrayMap<Integer, ArrayList<PaymentDraft>> drafts) {
        try {
            JSONObject jClients = new JSONObject();
            for (int i = 0; i < drafts.size(); i++) {
                Integer clientId = drafts.keyAt(i);
                ArrayList<PaymentDraft> clientDrafts = drafts.get(clientId);
                JSONArray jDrafts = new JSONArray();
                for (PaymentDraft draft : clientDrafts) {
                    JSONObject jDraft = draft.toJson();
                    jDrafts.put(jDraft);
                }
                jClients.put(String.valueOf(clientId), jDrafts);
            }
            return jClients.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
