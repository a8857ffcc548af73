/*
 * Holds the result of a login: the user, the organizations and the banks. It can be parcelled or
 * built from JSON by the nested Gson Deserializer. The Deserializer reads each part on its own,
 * skips anything that is not the expected JSON shape, and filters list entries, so any part may
 * end up null.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LoginInfo implements Parcelable {
    private User user;
    private ArrayList<Organization> organizations;
    private ArrayList<Bank> banks;

    /**
     * Used by the Deserializer, which then fills the fields directly.
     */
    protected LoginInfo() {
    }

    public User getUser() {
        return user;
    }
    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }
    public ArrayList<Bank> getBanks() {
        return banks;
    }

    /**
     * True when no organization was kept, including when the JSON had none or every one was
     * dropped during parsing.
     */
    public boolean isEmpty() {
        return organizations == null || organizations.isEmpty();
    }

    protected LoginInfo(Parcel in) {
        // The user is parcelled first, then organizations and banks as typed lists, matching
        // writeToParcel.
        user = in.readParcelable(User.class.getClassLoader());
        organizations = in.createTypedArrayList(Organization.CREATOR);
        banks = in.createTypedArrayList(Bank.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeTypedList(organizations);
        dest.writeTypedList(banks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
        @Override
        public LoginInfo createFromParcel(Parcel in) {
            return new LoginInfo(in);
        }

        @Override
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };

    public static class Deserializer implements JsonDeserializer<LoginInfo> {
        @Override
        public LoginInfo deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            LoginInfo loginInfo = new LoginInfo();
            // Input that is not a JSON object yields an instance with every field null, for which
            // isEmpty returns true.
            if (!(element instanceof JsonObject)) {
                return loginInfo;
            }
            JsonObject jsonObject = (JsonObject) element;
            loginInfo.user = context.deserialize(jsonObject.get("user"), User.class);
            element = jsonObject.get("organizations");
            // A missing, non-array or empty "organizations" value leaves the list null rather than
            // empty.
            if (element instanceof JsonArray) {
                JsonArray jsonArray = (JsonArray) element;
                int size = jsonArray.size();
                if (size > 0) {
                    loginInfo.organizations = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        Organization organization = context.deserialize(jsonArray.get(i), Organization.class);
                        // An organization is kept only if it parsed and checkParsing confirms at
                        // least one non-null bank id, so the list may end up empty though
                        // non-null.
                        if (organization != null && organization.checkParsing()) {
                            loginInfo.organizations.add(organization);
                        }
                    }
                }
            }
            element = jsonObject.get("banks");
            if (element instanceof JsonArray) {
                JsonArray jsonArray = (JsonArray) element;
                int size = jsonArray.size();
                if (size > 0) {
                    loginInfo.banks = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        Bank bank = context.deserialize(jsonArray.get(i), Bank.class);
                        // Banks are kept whenever they parse; checkParsing is called for its
                        // effect on the bank, and its result is not used to drop entries.
                        if (bank != null) {
                            bank.checkParsing();
                            loginInfo.banks.add(bank);
                        }
                    }
                }
            }
            return loginInfo;
        }
    }
}
