/*
 * Keeps one process-wide instance holding the organizations, the banks and the selected
 * organization/bank pair, all reached through static methods. getInstance builds it from the login
 * info JSON saved in preferences, and adds a bank built from resources when nothing is saved and
 * isSingleBank holds. setLoginInfo replaces both lists, sets deposit flags on organizations, picks
 * the current client and saves the JSON. Most static methods dereference instance without a null
 * check, so getInstance must have run first. The selected pair's ids are stored in preferences,
 * and the app is told about each change through onClientChanged.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.BankSettings;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class BanksHelper {

    /**
     * Set only by initializeFromPrefs; it is the state that every static method reads or writes.
     */
    private static BanksHelper instance;
    /**
     * SAVED_INFO_KEY holds the Gson JSON of the last LoginInfo, and the two id keys store the
     * selection that selectDefault restores.
     */
    private static final String SAVED_INFO_KEY = "saved_nif_li";
    private static final String SELECTED_ORG_ID = "selected_gro_id";
    private static final String SELECTED_BANK_ID = "selected_bank_id";

    public interface Changed {
        void onOrganizationChanged();
    }

    /**
     * Null until setLoginInfo runs; loadAllBankInfos restores only banks from preferences, never
     * organizations.
     */
    @Nullable
    private ArrayList<Organization> organizations;
    @Nullable
    private ArrayList<Bank> banks;
    /**
     * first is the organization and second its bank; null means nothing is selected.
     */
    @Nullable
    private Pair<Organization, Bank> currentClient;

    public static BanksHelper getInstance() {
        if (instance == null) {
            initializeFromPrefs();
        }
        return instance;
    }

    /**
     * instance must be assigned before loadAllBankInfos, because that method writes
     * instance.banks.
     */
    private static void initializeFromPrefs() {
        instance = new BanksHelper();
        loadAllBankInfos();
        if ((instance.banks == null || instance.banks.isEmpty()) && isSingleBank()) {
            addBankInfosFromSystemXml();
        }
    }

    /**
     * Keeps a bank that has no branch id, is marked main, or whose branch has no other main bank.
     * Example: A(branch 7, main), B(branch 7), C(branch 9) gives A and C; B is dropped because A
     * heads branch 7.
     */
    @Nullable
    public static ArrayList<Bank> getHeadBankInfos() {
        if (instance == null || instance.banks == null) {
            return null;
        }
        ArrayList<Bank> ret = new ArrayList<>(instance.banks.size());
        for (Bank bankInfo : instance.banks) {
            if (bankInfo.getBranchId() == null // no head
                || bankInfo.isMainBranch() // so head
                || !containsHead(instance.banks, bankInfo.getBranchId(), bankInfo.getId())) { // can't find head - add branch instead
                ret.add(bankInfo);
            }
        }
        return ret;
    }

    /**
     * True when a bank other than bankId carries the same branch id and is marked main.
     */
    private static boolean containsHead(@NonNull List<Bank> banks, Long branchId, long bankId) {
        for (Bank bank : banks) {
            if (branchId.equals(bank.getBranchId())
                && bank.getId() != bankId && bank.isMainBranch()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The given bank comes first if it has contacts, then other banks with the same branch id that
     * have contacts; with a null branch id only the bank itself can be returned.
     */
    @Nullable
    public static List<Bank> getBankInfosWithPhones(Bank bank) {
        if (instance.banks == null) {
            return null;
        }
        List<Bank> bankInfos = new ArrayList<>(instance.banks.size());
        if (bank.getContacts() != null && !bank.getContacts().isEmpty()) {
            bankInfos.add(bank); // add current
        }
        Long branchId = bank.getBranchId();
        if (branchId == null) {
            return bankInfos;
        }
        for (Bank bankInfo : instance.banks) {
            if (bank.getId() != bankInfo.getId() // add other banks
                && branchId.equals(bankInfo.getBranchId()) // that have same branch
                && bankInfo.getContacts() != null && !bankInfo.getContacts().isEmpty()) { // and have phones
                bankInfos.add(bankInfo);
            }
        }
        return bankInfos;
    }

    /**
     * Banks whose settings enable the currency rates section, followed by a name-only Bank built
     * from a string resource, so the result is never empty.
     */
    @NonNull
    public static List<Bank> getBanksNameForCourses() {
        List<Bank> results = new ArrayList<>();
        if (instance.banks != null && !instance.banks.isEmpty()) {
            for (Bank bankInfo : instance.banks) {
                if (bankInfo.getSettings() != null && bankInfo.getSettings().isShowCurrencyRatesSection()) {
                    results.add(bankInfo);
                }
            }
        }
        results.add(new Bank(FakturaApp.getContext().getString(R.string.central_bank_of_russia)));
        return results;
    }

    /**
     * Linear search by id; null when banks are unset or no id matches.
     */
    @Nullable
    public static Bank getBank(long bankId) {
        if (instance.banks == null) {
            return null;
        }
        for (Bank bankInfo : instance.banks) {
            if (bankId == bankInfo.getId()) {
                return bankInfo;
            }
        }
        return null;
    }

    /**
     * True for any application code other than "0", null included.
     */
    public static boolean isSingleBank() {
        return !"0".equals(FakturaApp.getApplicationCode());
    }

    /**
     * With no or empty saved JSON, banks keeps its current value.
     */
    private static void loadAllBankInfos() {
        String loginInfoJson = FakturaApp.getPrefs().getString(SAVED_INFO_KEY, null);
        if (!TextUtils.isEmpty(loginInfoJson)) {
            LoginInfo loginInfo = new Gson().fromJson(loginInfoJson, LoginInfo.class);
            instance.banks = loginInfo.getBanks();
        }
    }

    private static void addBankInfosFromSystemXml() {
        Context context = FakturaApp.getContext();
        String name = context.getString(R.string.singleBankName);
        String bic = context.getString(R.string.singleBankBic);
        // Phones and notes are split on either ';' or ',', so "a;b,c" gives three entries.
        List<String> phones = Arrays.asList(context.getString(R.string.singleBankPhone).split("[;,]"));
        List<String> notes = Arrays.asList(context.getString(R.string.singleBankNote).split("[;,]"));
        Bank bank = new Bank(name, bic, true, phones, notes, context.getResources().getBoolean(R.bool.showCourses));
        if (instance.banks == null) {
            instance.banks = new ArrayList<>();
        }
        instance.banks.add(bank);
    }

    /**
     * currentClient is cleared before selectDefault because selectDefault falls back to the first
     * drawer pair only when it finds currentClient null. Deposit flags are set first so listeners
     * notified inside selectDefault see them.
     */
    public static void setLoginInfo(LoginInfo loginInfo) {
        instance.organizations = loginInfo.getOrganizations();
        instance.banks = loginInfo.getBanks();
        instance.currentClient = null;
        setBankSettingsToOrganization();
        selectDefault();

        String json = new Gson().toJson(loginInfo);
        FakturaApp.getPrefs().edit().putString(SAVED_INFO_KEY, json).apply();
    }

    /**
     * Sets showDeposits on each organization linked to at least one bank whose settings enable
     * deposits. It never sets the flag to false. One HashSet is reused and cleared for each
     * organization.
     */
    private static void setBankSettingsToOrganization() {
        final ArrayList<Organization> organizations = instance.organizations;
        final ArrayList<Bank> banks = instance.banks;
        if (organizations == null || banks == null) {
            return;
        }

        HashSet<Long> orgBanks = new HashSet<>(banks.size());
        for (Organization organization : organizations) {
            orgBanks.clear();
            orgBanks.addAll(organization.getBanks());
            for (Bank bank : banks) {
                BankSettings settings = bank.getSettings();
                if (orgBanks.contains(bank.getId()) && settings != null && settings.isShowDeposit()) {
                    organization.setShowDeposits(true);
                    break;
                }
            }
        }
    }

    /**
     * Each organization is added at most once, thanks to the break; the result is empty, not null,
     * when there are no organizations.
     */
    public static ArrayList<Organization> getBankOrganizations(long bankId) {
        ArrayList<Organization> organizations = instance.organizations;

        ArrayList<Organization> returnValues = new ArrayList<>();
        if (organizations == null) {
            return returnValues;
        }

        for (Organization organization : organizations) {
            for (Long orgBankId : organization.getBanks()) {
                if (bankId == orgBankId) {
                    returnValues.add(organization);
                    break;
                }
            }
        }

        return returnValues;
    }

    /**
     * 0 stands for no selection here, matching the default selectDefault reads from preferences.
     */
    public static long getCurrentClientId() {
        return instance.currentClient != null ? instance.currentClient.first.getId() : 0;
    }

    public static long getCurrentBankId() {
        return instance.currentClient != null ? instance.currentClient.second.getId() : 0;
    }

    @Nullable
    public static String getCurrentOrgName() {
        Organization organization = getCurrentOrganization();
        return organization == null ? null : organization.getName();
    }

    @Nullable
    public static String getCurrentBankName() {
        Bank bankInfo = instance.currentClient != null ? instance.currentClient.second : null;
        return bankInfo != null ? bankInfo.getName() : null;
    }

    @Nullable
    public static Organization getCurrentOrganization() {
        return instance.currentClient != null ? instance.currentClient.first : null;
    }

    /**
     * Depends on Pair.equals, which compares both elements with their equals methods.
     */
    public static boolean isCurrentClient(Pair<Organization, Bank> client) {
        return client != null && client.equals(instance.currentClient);
    }

    @Nullable
    public static ArrayList<Organization> getOrganizations() {
        return instance.organizations;
    }

    /**
     * One pair per organization bank id found in banks, in organization order; ids not found are
     * skipped. Returns null when no organizations are loaded.
     */
    public static ArrayList<Pair<Organization, Bank>> getOrganizationsForDrawer() {
        ArrayList<Organization> organizations = instance.organizations;
        if (organizations == null) {
            return null;
        }

        ArrayList<Pair<Organization, Bank>> result = new ArrayList<>();
        for (Organization organization : organizations) {
            for (Long bankId : organization.getBanks()) {
                Bank bankInfo = getBank(bankId);
                if (bankInfo != null) {
                    result.add(Pair.create(organization, bankInfo));
                }
            }
        }
        return result;
    }

    /**
     * Both elements of the pair are dereferenced, so neither may be null; the ids are saved before
     * listeners are told.
     */
    public static void setCurrentClient(Pair<Organization, Bank> currentClient) {
        instance.currentClient = currentClient;
        FakturaApp.getPrefs().edit().putLong(SELECTED_ORG_ID, currentClient.first.getId()).apply();
        FakturaApp.getPrefs().edit().putLong(SELECTED_BANK_ID, currentClient.second.getId()).apply();
        FakturaApp.getInstance().onClientChanged(currentClient);
    }

    /**
     * Only the stored ids are removed; the in-memory currentClient is left as it is.
     */
    public static void deselect() {
        FakturaApp.getPrefs().edit().remove(SELECTED_ORG_ID).apply();
        FakturaApp.getPrefs().edit().remove(SELECTED_BANK_ID).apply();
    }

    /**
     * Prefers the saved organization with its saved bank. It falls back to that organization's
     * first bank in the bank list, and finally to the first pair the drawer lists. Listeners are
     * notified in every case.
     */
    private static void selectDefault() {
        // With no organizations the method returns here, before the notification at its end.
        if (instance.organizations == null || instance.organizations.isEmpty()) {
            return;
        }

        // 0 is read back when nothing was saved.
        long selectedOrgId = FakturaApp.getPrefs().getLong(SELECTED_ORG_ID, 0);
        long selectedBankId = FakturaApp.getPrefs().getLong(SELECTED_BANK_ID, 0);
        if (selectedOrgId != 0) {
            for (Organization organization : instance.organizations) {
                if (selectedOrgId == organization.getId()) {
                    ArrayList<Long> banks = organization.getBanks();
                    Bank bankInfo = null;
                    // Picks the saved bank only if this organization still lists its id.
                    for (Long bankId : banks) {
                        if (selectedBankId == bankId) {
                            bankInfo = getBank(bankId);
                        }
                    }
                    // Otherwise the first of the organization's bank ids that getBank resolves is
                    // used.
                    for (int i = 0; bankInfo == null && i < banks.size(); i++) {
                        bankInfo = getBank(banks.get(i));
                    }
                    // An organization whose bank ids all fail to resolve leaves currentClient
                    // null, which triggers the fallback below.
                    instance.currentClient = bankInfo == null ? null : Pair.create(organization, bankInfo);
                    break;
                }
            }
        }
        if (instance.currentClient == null) {
            ArrayList<Pair<Organization, Bank>> clients = getOrganizationsForDrawer();
            // clients is not null here, since organizations was checked to be non-empty above.
            instance.currentClient = clients.isEmpty() ? null : clients.get(0);
        }
        FakturaApp.getInstance().onClientChanged(instance.currentClient);
    }
}
