/*
 * Holds an unsent payment form as a type plus a list of key/value request fields, with an id, a
 * modification time and a mode flag. Readers such as getSum and getPayee scan the fields by
 * request key, case-insensitively. The draft can be saved as compact JSON through toJson and
 * fromJson, or passed as a Parcel. Most instance methods iterate requestValues and assume it is
 * non-null, which holds after fromJson or the Parcel constructor, but not after either public
 * constructor until setRequestValues is called.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.jur.model.forms.FieldToServer;
import ru.taltavia.faktura.jur.model.forms.SelectItem;

public class PaymentDraft implements Parcelable {

    public static final String KEY = "draft";

    private static final String IMPORTANT_FIELDS = "payeeId|payee|payeeInn|payeeKpp|payeeAccount|payeeBankId|uip" +
            "|purpose|hauExecutorAccountNumber|hauExecutorDocNumber|hauOrderId|hauServiceCode|hauUnifiedAccountNumber";
    /**
     * matches() needs the whole key to equal one of the alternatives, so "payee" matches but
     * "payeeName" does not.
     */
    private static final Pattern FIELDS_PATTERN = Pattern.compile(IMPORTANT_FIELDS);

    public static final Creator<PaymentDraft> CREATOR = new Creator<PaymentDraft>() {
        @Override
        public PaymentDraft createFromParcel(Parcel in) {
            return new PaymentDraft(in);
        }

        @Override
        public PaymentDraft[] newArray(int size) {
            return new PaymentDraft[size];
        }
    };

    private int id;
    private long lastModified;
    private boolean isNewContragentMode;
    private PaymentType type;
    private List<FieldToServer> requestValues;

    private static final String SUM_REQ_KEY = "sum";
    private static final String PAYEE_REQ_KEY = "payee";
    private static final String PAYEE_ID_REQ_KEY = "payeeId";

    public PaymentDraft() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setRequestValues(List<FieldToServer> requestValues) {
        this.requestValues = requestValues;
    }

    public List<FieldToServer> getRequestValues() {
        return requestValues;
    }

    /**
     * Two lists differ when their sizes differ or when some field of other has no equal field
     * here. Containment is only checked one way, so with equal sizes a repeated entry in other
     * that also exists here still counts as the same form.
     */
    public boolean isDifferentForm(@NonNull List<FieldToServer> other) {
        if (other.size() != requestValues.size()) {
            return true;
        }
        for (FieldToServer field : other) {
            if(!containsField(field)){
                return true;
            }
        }
        return false;
    }

    private boolean containsField(FieldToServer field) {
        for (FieldToServer ownField : requestValues) {
            if (field.equals(ownField)){
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty list, or fields that are all blank, give false; one non-empty value under an
     * important key is enough for true.
     */
    public static boolean hasImportantFields(List<FieldToServer> formFields) {
        if ((formFields != null) && (!formFields.isEmpty())) {
            for (FieldToServer field : formFields) {
                if (!TextUtils.isEmpty(field.getValue()) && FIELDS_PATTERN.matcher(field.getReqKey()).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isNewContragentMode() {
        return isNewContragentMode;
    }

    public void setNewContragentMode(boolean isNewContragentMode) {
        this.isNewContragentMode = isNewContragentMode;
    }

    public PaymentType getType() {
        return type;
    }

    public PaymentDraft(PaymentType type) {
        this.type = type;
    }

    /**
     * Returns the first non-empty "sum" value, parsed as a double, or 0 when there is none. A
     * value that is not a number makes parseDouble throw NumberFormatException.
     */
    public Double getSum() {
        for (FieldToServer item : requestValues) {
            String value = item.getValue();
            if (SUM_REQ_KEY.equalsIgnoreCase(item.getReqKey())) {
                if (!TextUtils.isEmpty(value)) {
                    return Double.parseDouble(value);
                }
            }
        }
        return 0.;
    }

    /**
     * The first non-empty field decides, in list order. A "payee" field is returned as it is. A
     * "payeeId" field holds SelectItem JSON, and only the first line of its name is used, e.g.
     * "Name\nINN 123" gives "Name".
     */
    public String getPayee(){
        for (FieldToServer item : requestValues) {
            if (TextUtils.isEmpty(item.getValue())) {
                continue;
            }
            if (PAYEE_REQ_KEY.equalsIgnoreCase(item.getReqKey())) {
                return item.getValue();
            }else if (PAYEE_ID_REQ_KEY.equalsIgnoreCase(item.getReqKey())) {
                SelectItem selectItem = SelectItem.fromJson(item.getValue());
                if(selectItem != null) {
                    return selectItem.getName().split("\n")[0];
                }
            }
        }
        return null;
    }

    /**
     * Short keys keep the stored JSON small. Request fields are flattened into one object keyed by
     * request key, so a repeated key keeps only the last value, and with org.json a null value
     * leaves that key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("id", id);
        jo.put("lm", lastModified);
        jo.put("in", isNewContragentMode);
        jo.put("pt", type != null ? type.name() : JSONObject.NULL);
        JSONObject jrv = new JSONObject();
        for(FieldToServer rv : requestValues) {
            jrv.put(rv.getReqKey(), rv.getValue());
        }
        jo.put("rv",jrv);

        return jo;
    }

    /**
     * "id", "pt" and "rv" are required, and getInt, getString and getJSONObject throw
     * JSONException when they are missing; "lm" and "in" fall back to 0 and false. A type stored
     * as JSON null matches no constant, so it is read back as null.
     */
    public static PaymentDraft fromJson(JSONObject jo) throws JSONException {
        PaymentDraft draft = new PaymentDraft();

        draft.id = jo.getInt("id");
        draft.lastModified = jo.optLong("lm",0);
        draft.isNewContragentMode = jo.optBoolean("in", false);
        draft.type = PaymentType.getByName(jo.getString("pt"));
        JSONObject jrv = jo.getJSONObject("rv");
        Iterator<String> it = jrv.keys();
        draft.requestValues = new ArrayList<>(jrv.length());
        while(it.hasNext()) {
            String name = it.next();
            String value = jrv.getString(name);
            draft.requestValues.add(new FieldToServer(name, value));
        }
        return draft;
    }

    /**
     * Reads in the same order that writeToParcel writes: id, time, mode byte, type name, then the
     * typed field list.
     */
    protected PaymentDraft(Parcel in) {
        id = in.readInt();
        lastModified = in.readLong();
        isNewContragentMode = in.readByte() == 1;
        type = PaymentType.getByName(in.readString());
        requestValues = in.createTypedArrayList(FieldToServer.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(lastModified);
        dest.writeByte((byte)(isNewContragentMode ? 1: 0));
        dest.writeString(type != null ? type.name() : null);
        dest.writeTypedList(requestValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
