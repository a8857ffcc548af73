/*
 * Fills a login request with app and device parameters. addConstantAppInfo first generates the RSA
 * app key, then appends the Base64 public key, the application id, the stage and the device
 * serial, and ends by calling addVariableAppInfo; any failure on the way is rethrown as a
 * DataException carrying KEY_GENERATION_ERROR. addVariableAppInfo can also be called alone and
 * appends the identifiers and capability flags gathered by the other helpers, which return null or
 * false instead of throwing when a context, service or permission is unavailable.
 */
package ru.taltavia.faktura.jur.api.network;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;

import ru.taltavia.faktura.jur.BuildConfig;
import ru.taltavia.faktura.jur.datamanager.KeyStoreGeneration;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.security.KeyStoreClient;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Build additional info for login: Device mac, imei...
 */
public class LoginParametersHelper {
    /**
     * Key generation comes first, so if it throws, no parameter has been appended to the request
     * yet.
     */
    public static Request addConstantAppInfo(Request request) throws DataException {
        try {
            KeyStoreGeneration.generate(FakturaApp.getContext(), "app.key", "public",
                    "12345", "RSA");
            request.appendParameter("publicKey", Base64.encodeToString(KeyStoreClient.getAppPublicKey().getEncoded(), Base64.DEFAULT));
            request.appendParameter("applicationId", BuildConfig.APPLICATION_ID);
            request.appendParameter("applicationStage", getApplicationStage());
            request.appendParameter("deviceId", getDeviceSerialId());
            addVariableAppInfo(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataException(KeyStoreClient.KEY_GENERATION_ERROR, e);
        }
        return request;
    }

    @SuppressLint("HardwareIds")
    public static void addVariableAppInfo(Request request) {
        Context context = CoreApp.getAppContext();
        request.appendParameter("applicationCode", FakturaApp.getApplicationCode());
        request.appendParameter("deviceType", "android");//always "android"
        // An absent or empty ANDROID_ID is sent as "unknown" rather than empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        request.appendParameter("osId", TextUtils.isEmpty(id) ? "unknown" : id);
        request.appendParameter("deviceName", Build.MODEL);
        // The SDK level goes out as a string, so level 28 becomes "28".
        request.appendParameter("osVersion", Build.VERSION.SDK_INT + "");
        request.appendParameter("vendor", Build.MANUFACTURER);
        request.appendParameter("model", Build.BOARD);
        request.appendParameter("wifiMacAddress", getDeviceMacAddress(context));
        request.appendParameter("imei", getDeviceInternationalMobileEquipmentIdentity(context));
        request.appendParameter("hasHceModule", isHceAvailable(context));
        request.appendParameter("root", checkDeviceIsRooted());
        // pushEnabled is appended as false by this method in every case.
        request.appendParameter("pushEnabled", false);
    }

    /**
     * Returns null for a null context, a missing Wi-Fi service, missing connection info or a
     * SecurityException; otherwise whatever the platform reports as the MAC address.
     */
    public static String getDeviceMacAddress(Context context) {
        if (context == null) {
            return null;
        }
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return null;
            }
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }
            return wifiInfo.getMacAddress();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    private static String getDeviceSerialId(){
        if (Build.VERSION.SDK_INT >= 26) {
            if (ActivityCompat.checkSelfPermission(FakturaApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                return Build.getSerial();
            } else {
                return null;
            }
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * Follows the same null-on-failure pattern as the MAC lookup; a missing permission surfaces as
     * the caught SecurityException.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceInternationalMobileEquipmentIdentity(Context context) {
        if (context == null) {
            return null;
        }
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager == null) {
                return null;
            }
            return tManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Host card emulation needs KitKat (API 19) or later, so older devices and a null context
     * report false.
     */
    public static boolean isHceAvailable(Context context){
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        try {
            PackageManager pManager = context.getPackageManager();
            if (pManager == null) {
                return false;
            }
            return pManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Reports rooted when the build tags contain "test-keys" or an su binary exists in any of the
     * listed directories.
     */
    public static boolean checkDeviceIsRooted(){
        String buildTags = Build.TAGS;

        return (buildTags != null && buildTags.contains("test-keys")) || findBinary("su");
    }
    /**
     * Stops at the first directory that holds the file; each path ends in a slash, so plain
     * concatenation gives for example /system/xbin/su.
     */
    private static boolean findBinary(String binaryName) {
        boolean found = false;
        final String[] pathsToCheck = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : pathsToCheck) {
            File f = new File(where + binaryName);
            if (f.exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Fixed to "production" in this code.
     */
    private static String getApplicationStage() {
        return "production";
    }
}
