package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Google Play services' GoogleApiAvailability. Google Play services is not on this
 * machine and the served client jars refuse to work without it (they answer SERVICE_INVALID);
 * here the stand-ins of the services the app uses (maps, location, tasks, Firebase) are the
 * services, so availability answers SUCCESS. The error helpers work on any status code.
 */
public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return isGooglePlayServicesAvailable(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /** The stand-ins serve every version the app asks for. */
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // The library checks the installed Play services package against minApkVersion; here both
        // arguments are ignored.
        return ConnectionResult.SUCCESS;
    }

    /** Missing, out of date, disabled or invalid services are for the user to fix. */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case 1: case 2: case 3: case 9:
                return true;
            default:
                return false;
        }
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case 0: return "SUCCESS";
            case 1: return "SERVICE_MISSING";
            case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3: return "SERVICE_DISABLED";
            case 9: return "SERVICE_INVALID";
            case 18: return "SERVICE_UPDATING";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    /** A dialog telling the user what is wrong; null for SUCCESS. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        // The library's dialog offers a button that starts the resolution with requestCode; here
        // requestCode is ignored and the button only closes the dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
