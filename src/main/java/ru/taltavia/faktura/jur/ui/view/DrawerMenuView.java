/*
 * Navigation drawer panel showing the user name, the current organization and bank, and a column
 * of DrawerItem entries, plus an alternate list for switching organizations. logged and unlogged
 * switch it between signed-in and signed-out layouts, and onOrganizationChanged refreshes it from
 * BanksHelper. Clicking an item checks it and notifies the OnMenuItemSelectedListener. Tapping the
 * organization header swaps the item column for the organization list; closing the drawer or
 * picking an organization swaps it back. On restore, the saved user name and logged flag are
 * replayed through logged or unlogged.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.DrawerMenuHelper;
import ru.taltavia.faktura.jur.ui.adapter.MenuClientAdapter;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class DrawerMenuView extends RelativeLayout implements BanksHelper.Changed,
        MenuClientAdapter.OnClientSelectedListener,
        View.OnClickListener, DrawerLayout.DrawerListener {

    /**
     * Bundle keys for the user name and the logged flag; the superclass state goes under
     * instanceState.
     */
    private static final String USER_KEY = "user_name_text";
    private static final String LOGGED_KEY = "logged_key";
    private TextView user;
    private TextView currentOrgName;
    private LinearLayout itemsContainer;
    private View currentOrg;
    private TextView currentBankName;

    private RecyclerView orgList;
    private ImageView dropDownView;

    private OnMenuItemSelectedListener listener;
    /**
     * Chooses which item counts as the main one and is passed to DrawerMenuHelper.updateItems on
     * every rebuild.
     */
    private boolean logged;

    public DrawerMenuView(Context context) {
        super(context);
        initializeViews(context);
    }

    public DrawerMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public DrawerMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.drawer, this);
        // In edit mode the method stops after inflation, so the layout editor shows the layout
        // while all fields stay null.
        if (isInEditMode()) return;
        // Changes to this layout are animated only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setLayoutTransition(new LayoutTransition());
        dropDownView = (ImageView) findViewById(R.id.decorative_spinner);
        user = (TextView) findViewById(R.id.user);
        itemsContainer = (LinearLayout) findViewById(R.id.menu_items);
        final int count = itemsContainer.getChildCount();
        // Only DrawerItem children get this view as their click listener; other children of the
        // container receive no clicks from it.
        for (int i = 0; i < count; i++) {
            final View view = itemsContainer.getChildAt(i);
            if (view instanceof DrawerItem) {
                view.setOnClickListener(this);
            }
        }
        currentOrg = findViewById(R.id.current_org);
        currentOrgName = (TextView) findViewById(R.id.org);
        currentBankName = (TextView) findViewById(R.id.bank);
        orgList = (RecyclerView) findViewById(R.id.org_list);
        orgList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public DrawerItem findItem(@IdRes int id) {
        return (DrawerItem) itemsContainer.findViewById(id);
    }

    /**
     * Returns the first checked DrawerItem in the container. When every check goes through
     * setChecked, at most one item is checked.
     */
    @Nullable
    public DrawerItem getCheckedItem() {
        final int count = itemsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = itemsContainer.getChildAt(i);
            if (view instanceof DrawerItem) {
                final DrawerItem drawerItem = (DrawerItem) view;
                if (drawerItem.isChecked()) {
                    return drawerItem;
                }
            }
        }
        return null;
    }

    @IdRes
    public int getCheckedItemId() {
        final View view = getCheckedItem();
        // Returns 0 when nothing is checked.
        return view == null ? 0 : view.getId();
    }

    public boolean isLogged() {
        return logged;
    }

    @Override
    public void onOrganizationChanged() {
        currentOrgName.setText(BanksHelper.getCurrentOrgName());
        currentBankName.setText(BanksHelper.getCurrentBankName());
        if (orgList.getAdapter() != null)
            orgList.getAdapter().notifyDataSetChanged();
        DrawerMenuHelper.updateItems(itemsContainer, logged);
        setChecked(findItem(R.id.menu_main_page));
    }

    public void selectMainItem() {
        // The main item is the main page when signed in; otherwise it is the logout entry, which
        // unlogged relabels as the sign-in entry.
        setChecked(findItem(logged ? R.id.menu_main_page : R.id.menu_logout));
    }

    public boolean isSelectMainItem() {
        final DrawerItem item = findItem(logged ? R.id.menu_main_page : R.id.menu_logout);
        return item.isChecked();
    }

    /**
     * Resets the drawer to signed-out and returns the sign-in entry it has just checked. onClose
     * runs before the adapter is removed and the header hidden, so an open organization list
     * collapses first.
     */
    @NonNull
    public DrawerItem unlogged() {
        logged = false;
        user.setText(null);
        DrawerMenuHelper.updateItems(itemsContainer, logged);
        onClose();
        orgList.setAdapter(null);
        currentOrg.setVisibility(View.GONE);
        currentOrgName.setText(null);
        currentBankName.setText(null);
        final DrawerItem item = findItem(R.id.menu_logout);
        item.setTitle(R.string.enter);
        setChecked(item);
        return item;
    }

    public void logged() {
        logged = true;
        final ArrayList<Pair<Organization, Bank>> list = BanksHelper.getOrganizationsForDrawer();
        currentOrg.setVisibility(View.VISIBLE);
        currentOrgName.setText(BanksHelper.getCurrentOrgName());
        currentBankName.setText(BanksHelper.getCurrentBankName());
        // The switcher is offered only with two or more organizations. setOnClickListener makes a
        // view clickable even when given null, so clickable is turned off again afterwards.
        if (list != null && list.size() > 1) {
            dropDownView.setVisibility(View.VISIBLE);
            currentOrg.setOnClickListener(this);
            orgList.setAdapter(new MenuClientAdapter(list, this));
        } else {
            dropDownView.setVisibility(View.GONE);
            currentOrg.setOnClickListener(null);
            currentOrg.setClickable(false);
        }
        DrawerMenuHelper.updateItems(itemsContainer, logged);
        // The logout entry reads exit here, and unlogged sets it back to enter.
        findItem(R.id.menu_logout).setTitle(R.string.exit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_org:
                // раскрывает или сворачивает список организаций вместо пунктов меню
                final boolean expand = orgList.getVisibility() != View.VISIBLE;
                orgList.setVisibility(expand ? View.VISIBLE : View.GONE);
                itemsContainer.setVisibility(expand ? View.GONE : View.VISIBLE);
                // The arrow rotates with the same expand flag, so it stays in step with whichever
                // list is showing.
                AnimUtils.rotate(dropDownView, expand);
                break;
            default:
                // Other clicks come from DrawerItems. The item is checked before the listener is
                // told, so getCheckedItem already returns it inside the callback.
                if (v instanceof DrawerItem) {
                    final DrawerItem drawerItem = (DrawerItem) v;
                    setChecked(drawerItem);
                    if (listener != null) {
                        listener.onMenuItemSelected(drawerItem);
                    }
                }
                break;
        }
    }

    public void onClose() {
        // callOnClick reuses the header toggle so the list, the item column and the arrow collapse
        // together; nothing happens when the list is already hidden.
        if (orgList.getVisibility() == View.VISIBLE)
            currentOrg.callOnClick();
    }

    public void setUserName(String name) {
        user.setText(name);
    }

    public String getUserName() {
        return user.getText().toString();
    }

    public void setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setChecked(DrawerItem item) {
        // Unchecks the previous item first so only one stays checked; item must not be null.
        final DrawerItem checkedItem = getCheckedItem();
        if (checkedItem != null) {
            checkedItem.setChecked(false);
        }
        item.setChecked(true);
    }

    @Override
    public void onClientSelected(Pair<Organization, Bank> item) {
        // Collapses the list first, even when the already-current client is picked again.
        currentOrg.callOnClick();
        if (BanksHelper.isCurrentClient(item)) return;
        // The new client is reported to the hosting activity when it implements
        // BanksHelper.Changed; this method does not refresh the drawer directly.
        BanksHelper.setCurrentClient(item);
        final Activity activity = UiUtils.getActivity(getContext());
        if (activity instanceof BanksHelper.Changed) {
            final BanksHelper.Changed changed = (BanksHelper.Changed) activity;
            changed.onOrganizationChanged();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString(USER_KEY, user.getText().toString());
        bundle.putBoolean(LOGGED_KEY, logged);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            user.setText(bundle.getString(USER_KEY));
            logged = bundle.getBoolean(LOGGED_KEY);
            // Replaying rebuilds the header and the items from BanksHelper. In the signed-out case
            // unlogged also clears the user name just restored and checks the sign-in entry.
            if (logged) {
                logged();
            } else {
                unlogged();
            }
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onDrawerClosed(@NonNull final View drawerView) {
        onClose();
    }

    /**
     * Slide, state and open events need no handling.
     */
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    /**
     * Receives the clicked DrawerItem after it has been checked.
     */
    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(@NonNull DrawerItem item);
    }
}
