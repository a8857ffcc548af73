/*
 * Lets a tester choose the server base URL from a resource list plus custom URLs the user added,
 * and add, edit or delete those custom entries. setUpTestEnvironment builds the list from the
 * string array and a working copy of the stored custom set, and it runs again after every edit.
 * Selecting a URL applies it to Request and stores it under "selectedUrl"; the static
 * setSelectedUrl applies that stored value again when called. If an instance id is stored at
 * selection time, a dialog offers to clear it together with the saved PIN and then log out.
 * AddUrlDialog changes one entry and writes the whole set back under "customUrl".
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.FingerprintModule;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.ui.activity.MainActivity;
import ru.taltavia.faktura.jur.ui.adapter.UrlAdapter;
import ru.taltavia.faktura.jur.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.request.Request;

public class TestFragment extends BaseFragment implements ISimpleDialogListener,
        AbstractSession.AvailableHost, UrlAdapter.OnUrlSelectedListener {
    private static final String PREF_CUSTOM_URL = "customUrl";
    private static final String SELECTED_URL = "selectedUrl";
    /**
     * Request code that links the removal dialog to onPositiveButtonClicked; other codes are
     * ignored there.
     */
    private static final int DELETE_PIN_AND_INSTANCE = 1111;
    /**
     * Working copy of the custom URLs. The adapter reads it, AddUrlDialog changes it, and the
     * whole set is then saved.
     */
    private Set<String> customUrls;
    private RecyclerView urlList;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public TestFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        urlList = (RecyclerView) view.findViewById(R.id.url_list);
        urlList.setLayoutManager(new LinearLayoutManager(getContext()));
        setUpTestEnvironment();
        return view;
    }

    @Override
    public void onUrlSelected(String url) {
        // The new base URL takes effect at once and is stored for setSelectedUrl; the list is
        // refreshed so its rows are redrawn for the new choice.
        Request.setBaseUrl(url);
        FakturaApp.getPrefs().edit().putString(SELECTED_URL, url).apply();
        urlList.getAdapter().notifyDataSetChanged();
        // The dialog appears only when an instance id is stored. Its positive button reaches
        // onPositiveButtonClicked with DELETE_PIN_AND_INSTANCE.
        if (!TextUtils.isEmpty(Session.getInstanceId())) {
            SimpleDialogFragment.createBuilder(getActivity())
                    .setPositiveButtonText(R.string.remove)
                    .setTargetFragment(this, DELETE_PIN_AND_INSTANCE)
                    .setMessage(R.string.test_message_delete_pin)
                    .show();
        }
    }

    public static void setSelectedUrl() {
        // Nothing happens unless Request.START_WITH_TESTING_URL is set.
        if (!Request.START_WITH_TESTING_URL) {
            return;
        }
        String uri = FakturaApp.getPrefs().getString(SELECTED_URL, "");
        // An empty stored value means no URL was ever chosen, so the current base URL is kept.
        if (!uri.isEmpty()) {
            Request.setBaseUrl(uri);
        }
    }

    @Override
    public void onNewUrl(String url) {
        // Without an attached activity there is no fragment manager to show the dialog, so the
        // call does nothing.
        if (getActivity() != null) {
            DialogFragment dialogFragment = new AddUrlDialog();
            Bundle arguments = new Bundle();
            // A null url means a new entry, so the field starts with the prefix string. Otherwise
            // the dialog edits that existing entry.
            arguments.putString("url", url == null ? getString(R.string.test_custom_url_prefix) : url);
            dialogFragment.setArguments(arguments);
            dialogFragment.setTargetFragment(this, 42);
            dialogFragment.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    private void setUpTestEnvironment() {
        List<String> urlsResources = new ArrayList<>();
        for (String url : getResources().getStringArray(R.array.schemes)) {
            // Empty items in the array are left out of the list.
            if (!TextUtils.isEmpty(url)) {
                urlsResources.add(url);
            }
        }
        // Copy: the set returned by SharedPreferences must not be modified
        customUrls = new HashSet<>(FakturaApp.getPrefs().getStringSet(PREF_CUSTOM_URL, new HashSet<String>()));
        // A new adapter is created on every call, so the list always reflects the current
        // customUrls.
        urlList.setAdapter(new UrlAdapter(this, urlsResources, customUrls));
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode) {
        if (requestCode != DELETE_PIN_AND_INSTANCE) {
            return false;
        }
        // Clears the instance id, the PIN flag and the fingerprint PIN, then logs out through
        // MainActivity's menu handler. The host activity must be a MainActivity for that cast.
        Session.clearInstanceId();
        FakturaApp.getPrefs().edit().putBoolean("has_user_pin_code?", false).apply();
        FingerprintModule.clearSavedPin();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).menuItemClick(R.id.menu_logout);
        }
        return true;
    }

    @Override
    public boolean onCancelButtonClicked(int requestCode) {
        return false;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.tester);
    }

    @Override
    public boolean availableWithoutSession() {
        return true;
    }

    /**
     * Static nested dialog, so the framework can recreate it; it reaches TestFragment only through
     * its target fragment.
     */
    public static class AddUrlDialog extends DialogFragment {
        private EditText input;
        private String url;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(R.string.test_custom_url);

            // The entry's original text, kept so it can be removed from the set when the entry is
            // edited or cleared.
            url = getArguments().getString("url");
            // Set an EditText view to get user input
            input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            input.setText(url);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alert.setView(input);
            // The buttons get null listeners here. The positive button's real listener is set in
            // onStart, so clicking it does not dismiss the dialog automatically and invalid input
            // can keep it open.
            alert.setPositiveButton(R.string.positive, null);
            alert.setNegativeButton(R.string.negative, null);
            return alert.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            if (alertDialog != null) {
                // getButton returns a button only once the dialog is shown, which is why the
                // listener is attached in onStart rather than in onCreateDialog.
                alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = input.getText().toString();
                        TestFragment f = (TestFragment) getTargetFragment();
                        // If the target fragment no longer exists, the click is ignored and the
                        // dialog stays open.
                        if (f == null) {
                            return;
                        }
                        // Empty text deletes the original entry, then the set is saved and the
                        // list rebuilt.
                        if (TextUtils.isEmpty(url)) {
                            f.customUrls.remove(AddUrlDialog.this.url);
                            FakturaApp.getPrefs().edit().putStringSet(PREF_CUSTOM_URL, f.customUrls).apply();
                            f.setUpTestEnvironment();
                            dismiss();
                        } else if (Patterns.WEB_URL.matcher(url).matches()) {
                            f.customUrls.remove(AddUrlDialog.this.url);
                            f.customUrls.add(url);
                            f.onUrlSelected(url);
                            FakturaApp.getPrefs().edit().putStringSet(PREF_CUSTOM_URL, f.customUrls).apply();
                            f.setUpTestEnvironment();
                            dismiss();
                        } else {
                            // Text that is not a web URL leaves the dialog open with an error on
                            // the field.
                            input.setError(getString(R.string.test_wrong_url));
                        }
                    }
                });
            }
        }
    }
}
