package com.selrifen.v5.commons;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user about in-app billing: plain messages and the meaning of a billing response code.
 */
public class BillingHelper {
    private static final String[] RESPONSE_CODES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    public static void displayMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showResponseCode(Context context, int code) {
        String meaning = code >= 0 && code < RESPONSE_CODES.length ? RESPONSE_CODES[code] : "Unknown";
        displayMessage(context, meaning + " (" + code + ")");
    }
}
