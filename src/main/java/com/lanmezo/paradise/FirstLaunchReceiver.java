/*
 * Takes a one-time ticket from the Play install referrer and holds it in a private preferences
 * file until it is taken. readInstallReferrer checks a read flag, opens an InstallReferrerClient
 * and, in the asynchronous setup callback, parses the referrer, saves any non-empty ticket and
 * passes it to the callback. Both setup outcomes set the flag and end the connection, so later
 * calls return at once. consumeTicket reads and removes what storeTicket wrote.
 */
package com.lanmezo.paradise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

/**
 * Reads the Play Store install referrer once, extracts a "ticket" parameter from it
 * and stores it in SharedPreferences so MainActivity can consume it.
 */
public class FirstLaunchReceiver extends BroadcastReceiver {

    private static final String TAG              = "ParadiseReferrer";
    /**
     * Every helper opens this one file, so the pending ticket and the read flag are stored
     * together.
     */
    private static final String PREF_FILE        = "paradise_prefs";
    private static final String PREF_TICKET      = "pending_ticket";
    private static final String PREF_REFERRER_READ = "referrer_read";

    /**
     * Runs inside the setup callback, only after storeTicket has saved the same value.
     */
    public interface OnTicketFoundCallback {
        void onTicketFound(String ticket);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unused; the referrer is read through InstallReferrerClient.
    }

    /**
     * Reads the install referrer, stores any ticket found in it and reports it through the callback.
     */
    public static void readInstallReferrer(Context context, OnTicketFoundCallback callback) {
        // Only read the referrer once
        if (wasAlreadyRead(context)) return;

        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();

        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // getInstallReferrer can throw; the catch logs it so the finally block
                        // still runs.
                        ReferrerDetails response = client.getInstallReferrer();
                        String referrer = response.getInstallReferrer();
                        Log.d(TAG, "Install referrer: " + referrer);

                        String ticket = extractTicket(referrer);
                        if (ticket != null && !ticket.isEmpty()) {
                            storeTicket(context, ticket);
                            if (callback != null) callback.onTicketFound(ticket);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to read referrer details", e);
                    } finally {
                        // Running in finally sets the flag even when parsing or the callback
                        // throws, so a failed read is not attempted again.
                        markAsRead(context);
                        client.endConnection();
                    }
                } else {
                    Log.d(TAG, "Install referrer not OK: " + responseCode);
                    markAsRead(context); // don't retry
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Neither the flag is set nor the connection ended here, so a later call can start
                // a new attempt.
                Log.d(TAG, "Install referrer service disconnected");
            }
        });
    }

    /** Extract ticket from referrer string like "utm_source=group&ticket=ABC123" */
    private static String extractTicket(String referrer) {
        if (referrer == null) return null;
        // A decode failure leaves the raw string to be parsed. For example,
        // "utm_source=group%26ticket%3DABC123" decodes to "utm_source=group&ticket=ABC123", and
        // the split yields "ticket=ABC123", giving "ABC123".
        try {
            // Referrer can be URL-encoded
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception ignored) {}

        // Parse as query string
        String[] params = referrer.split("&");
        for (String param : params) {
            // Only the first parameter named exactly "ticket" counts; "ticket=" alone gives an
            // empty string, which the caller skips.
            if (param.startsWith("ticket=")) {
                return param.substring("ticket=".length());
            }
        }
        return null;
    }

    public static void storeTicket(Context context, String ticket) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(PREF_TICKET, ticket).apply();
        Log.d(TAG, "Stored pending ticket: " + ticket);
    }

    /** Retrieve and clear the pending ticket. Returns null if none. */
    public static String consumeTicket(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String ticket = prefs.getString(PREF_TICKET, null);
        // Removal only happens when a value exists, so an empty call writes nothing.
        if (ticket != null) {
            prefs.edit().remove(PREF_TICKET).apply();
        }
        return ticket;
    }

    private static boolean wasAlreadyRead(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                      .getBoolean(PREF_REFERRER_READ, false);
    }

    private static void markAsRead(Context context) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
               .edit().putBoolean(PREF_REFERRER_READ, true).apply();
    }
}
