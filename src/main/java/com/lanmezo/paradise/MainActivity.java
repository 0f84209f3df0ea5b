package com.lanmezo.paradise;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.lanmezo.paradise.mesh.ParadiseMeshPlugin;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "ParadiseMain";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register native plugins before super.onCreate
        registerPlugin(ParadiseMeshPlugin.class);

        super.onCreate(savedInstanceState);

        // Check if there is a pending ticket from a group invite link.
        String ticket = FirstLaunchReceiver.consumeTicket(this);
        // A ticket stored on an earlier run is consumed before the referrer read starts.
        if (ticket != null) {
            injectTicket(ticket);
        }

        // Also handle Play Store referrer arriving asynchronously on first launch
        FirstLaunchReceiver.readInstallReferrer(this, foundTicket -> {
            Log.d(TAG, "Async ticket found: " + foundTicket);
            // Cleared from prefs, as it is loaded now, so the next launch doesn't load it again.
            FirstLaunchReceiver.consumeTicket(this);
            // The callback may not run on the UI thread, and injectTicket touches the WebView.
            runOnUiThread(() -> injectTicket(foundTicket));
        });
    }

    /**
     * Loads the WebView with the ticket as a query parameter so the web app can pick it up.
     */
    private void injectTicket(String ticket) {
        if (ticket == null || ticket.isEmpty()) return;
        // Validate ticket format defensively — only alphanumeric, underscore and dash
        if (!ticket.matches("[A-Za-z0-9_-]{6,32}")) {
            Log.w(TAG, "Invalid ticket format, ignoring: " + ticket);
            return;
        }
        Log.d(TAG, "Injecting ticket into WebView: " + ticket);
        // The ticket is appended without encoding; the format check above limits it to characters
        // that are safe in a URL.
        getBridge().getWebView().post(() ->
            getBridge().getWebView().loadUrl("https://localhost/?ticket=" + ticket)
        );
    }
}
