package com.almero.app.beta.todo;

import android.util.Log;

/**
 * The key the Tasks client identifies the app with. The client is built with the placeholder
 * "YOUR_API_KEY", which Google's server refuses; the in-process Tasks stand-in does not check it.
 */
public class ClientCredentials {

    public static final String API_KEY = "YOUR_API_KEY";

    /** Logs an error while the key is still the placeholder. */
    public static void errorIfNotSpecified() {
        if (API_KEY.startsWith("YOUR_")) {
            Log.e("ClientCredentials", "No API key is specified for the Tasks client");
        }
    }
}
