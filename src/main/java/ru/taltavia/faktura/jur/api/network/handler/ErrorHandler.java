/*
 * Turns a server JSON reply into either its payload or a thrown CustomRequestException, and maps
 * numeric result codes to user-facing strings. processErrors requires a top-level object holding a
 * "response" object and reads its "result" code. On OK it returns the "object" payload, or the
 * whole response. On any other code it builds an exception from the response "message", adds
 * extras for the warning and confirmation codes, lets Session read a sessionId from the payload,
 * and throws. getTextError works on its own, resolving text for a code through the static
 * serverErrors table.
 */
package ru.taltavia.faktura.jur.api.network.handler;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import org.json.JSONException;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.Warning;
import ru.taltavia.faktura.network.exception.CustomRequestException;

public class ErrorHandler {

    //<editor-fold desc="CODES">
    public static final int ERROR_REQ_PARAMS = -100;
    /**
     * For this code getTextError returns the server-supplied text as it is, instead of a string
     * resource.
     */
    public static final int SERVER_MESSAGE_CODE = -101;
    public static final int SERVICE_UNAVAILABLE = -1;

    public static final int WRONG_PIN_RESET = -98;
    public static final int OLD_VERSION = -7;
    public static final int DEVICE_LIST_HAS_CHANGED = -97;
    public static final int OK = 0;

    /**
     * For this code processErrors may attach expirationTime and retryDelay to the exception as
     * details.
     */
    public static final int NEED_CONFIRM = 1;
    public static final int NEED_CONFIRM_3DS = 2;
    public static final int NEED_AUTHORIZATION = 3;
    public static final int RATES_HAVE_BEEN_CHANGED = 4;
    /**
     * For this code processErrors requires a non-empty "warnings" array in the payload, otherwise
     * it raises JSONException.
     */
    public static final int WARNING_CODE = 5;
    public static final int SERVICE_FORM_HAS_BEEN_CHANGED = 6;
    public static final int DISCOUNT_HAS_NOT_BEEN_FOUND = 7;
    public static final int NEW_SERVICE_FORM_SCREEN = 8;
    public static final int NEED_CHANGE_PASSWORD = 9;
    public static final int USE_TRANSFERS_TO_OWN_ACCS = 10;
    public static final int NEED_PUSH_CONFIRM = 11;
    public static final int NEED_PUSH_CONFIRM_AUTHORIZED = 12;
    public static final int NEED_UPDATE_CLIENT = 13;
    public static final int DEPOSIT_FORM_HAS_BEEN_CHANGED = 14;

    public static final int INSTANCE_ID_HAS_NOT_FOUND = -99;
    public static final int LOGIN_EXCEPTION_BUT_LOGIN_RECOVER_ALLOW = -102;
    public static final int VERIFICATION_CODE_IS_WRONG = -96;
    //</editor-fold>

    public static final String SESSION_ID_KEY = "sessionId";

    public static final String WARNINGS = "warnings";

    /**
     * Maps result codes to string resource ids, filled once in the static block with three codes.
     * SparseIntArray.get returns 0 for an absent key, and getTextError treats 0 as "no entry".
     */
    private static final SparseIntArray serverErrors = new SparseIntArray();

    static {
        serverErrors.put(SERVICE_UNAVAILABLE, R.string.server_error_code_1);
        serverErrors.put(OLD_VERSION, R.string.server_error_code_7);
        serverErrors.put(ERROR_REQ_PARAMS, R.string.server_error_code_100);
    }

    /**
     * Returns the server text for code -101, otherwise a localized message for the code
     */
    @Nullable
    public static String getTextError(@Nullable Context context, int code, String errText) {

        if (code == ErrorHandler.SERVER_MESSAGE_CODE) {
            return errText;
        }

        // An unregistered code such as 4 yields 0 here, so the generic server_error_no_code text
        // is used; code -7 yields server_error_code_7.
        int messageId = serverErrors.get(code);
        // Without a Context no resource can be resolved, so null comes back even for a known code.
        return (null == context ? null : context.getString(
                messageId == 0 ? R.string.server_error_no_code : messageId));
    }

    /**
     * Returns only the "object" payload on success and throws on any error code.
     */
    public static JsonElement processErrors(@NonNull String body) throws JSONException, CustomRequestException {
        return processErrors(body, true);
    }

    /**
     * Passes clearing=false so the whole response object reaches getMessage, which returns its
     * "message" field or null. An error code still throws before the message is read.
     */
    public static String getMessage(@NonNull String body) throws JSONException, CustomRequestException {
        return getMessage(processErrors(body, false));
    }


    /**
     * @param body JSON string from server
     * @return the "object" field of the response, or the whole response when clearing is false
     * @throws JSONException
     * @throws CustomRequestException
     */
    private static JsonElement processErrors(@NonNull String body, boolean clearing) throws JSONException, CustomRequestException {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(body);

        // Both structure checks raise JSONException, so a reply of the wrong shape reaches callers
        // the same way as other parse failures.
        if (!(json instanceof JsonObject)) {
            throw new JSONException("wrong structure of response from server: there are no required fields");
        }

        JsonElement options = ((JsonObject) json).get("response");


        if (!(options instanceof JsonObject)) {
            throw new JSONException("wrong structure of response from server: there are no required fields");
        }

        /* code of result
        * 0 - success
        * other value means that there is some error
        * */
        JsonObject optionsObj = (JsonObject) options;
        JsonElement codeObj = optionsObj.get("result");
        // A missing or non-primitive "result" counts as 0, which is success.
        int code = (codeObj instanceof JsonPrimitive) ? codeObj.getAsInt() : 0;

        JsonElement obj = optionsObj.get("object");

        if (code == OK) {
            // With clearing on, this is null when the response has no "object" field.
            return clearing ? obj : options;
        } else {
            //Server return error not as HTTP status but like JSON

            CustomRequestException exc = new CustomRequestException(code, getMessage(options));

            switch (code) {
                case WARNING_CODE:
                    // Warnings are read from object.warnings, and entries that Warning.parse turns
                    // into null are skipped.
                    JsonElement warnings = (obj instanceof JsonObject) ? ((JsonObject) obj).get(WARNINGS) : null;
                    ArrayList<Warning> lst = null;
                    Bundle bun = null;
                    if (warnings instanceof JsonArray) {
                        JsonArray arr = (JsonArray) warnings;
                        lst = new ArrayList<>(arr.size());
                        for (int i = 0, l = arr.size(); i < l; i++) {
                            Warning w = Warning.parse(arr.get(i));
                            if (w != null) {
                                lst.add(w);
                            }
                        }

                        bun = new Bundle();
                        bun.putParcelableArrayList(WARNINGS, lst);
                    }

                    // A missing array and an array whose entries all fail to parse both end here.
                    // For example "warnings": [] gives an empty list, which raises JSONException
                    // instead of the custom exception.
                    if (lst == null || lst.isEmpty()) {
                        throw new JSONException("wrong structure of response for custom error (code " + WARNING_CODE + "): there are no warnings");
                    }
                    // setDetails returns the exception, so it is thrown here with the warning list
                    // attached. For this code the sessionId step below is never reached.
                    throw exc.setDetails(bun);

                case NEED_CONFIRM:
                    // Details are added only when both fields are present; otherwise the exception
                    // is thrown without them.
                    if (obj != null && obj.isJsonObject()) {
                        JsonObject objectNeedConfirm = obj.getAsJsonObject();
                        JsonElement expirationTime = objectNeedConfirm.get("expirationTime");
                        JsonElement retryDelay = objectNeedConfirm.get("retryDelay");
                        if (expirationTime != null && retryDelay != null) {
                            Bundle extra = new Bundle();
                            extra.putLong("expirationTime", expirationTime.getAsLong());
                            extra.putInt("retryDelay", retryDelay.getAsInt());
                            exc.setDetails(extra);
                        }
                    }
                    // Every other error code goes on without details.
                    break;
            }

            //sessionId processing
            if (obj instanceof JsonObject && ((JsonObject) obj).has(SESSION_ID_KEY)) {
                Session.parse(obj);
            }

            throw exc;
        }
    }

    @Nullable
    private static String getMessage(@NonNull JsonElement options) {
        // The message comes from the response object, not from its "object" payload.
        JsonElement messageObj = (options instanceof JsonObject) ? ((JsonObject) options).get("message") : null;
        return (messageObj instanceof JsonPrimitive) ? messageObj.getAsString() : null;
    }
}
