/*
 * Robolectric tests of what MainActivity loads at start-up: each new WebApp launches the activity
 * afresh and reports the URL that Capacitor's WebView last loaded. A ticket reaches the next
 * launch only, as a ticket query parameter, whether it was stored with
 * FirstLaunchReceiver.storeTicket or served by a PlayStoreReferrer installed before launch. The
 * paradise_prefs file lasts across launches within one test and holds the referrer_read flag.
 */
package com.lanmezo.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanmezo.paradise.stubs.PlayStoreReferrer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("paradise_prefs", Context.MODE_PRIVATE);

    /** Also the README's start command: prints what came up. */
    @Test
    public void startBringsUpBridgeWithParadiseMesh() throws Exception {
        WebApp app = new WebApp();
        assertEquals("https://localhost", app.loadedUrl());
        assertNotNull(app.activity.getBridge().getPlugin("ParadiseMesh"));
        System.out.println("MainActivity is up: Capacitor's WebView at https://localhost, plugin ParadiseMesh registered");
    }

    @Test
    public void pendingTicketIsLoadedOnceWhenWellFormed() throws Exception {
        FirstLaunchReceiver.storeTicket(context, "GROUP_42-x");
        assertEquals("https://localhost/?ticket=GROUP_42-x", new WebApp().loadedUrl());
        // The second launch gets the bare URL, so loading the ticket also used it up.
        assertEquals("https://localhost", new WebApp().loadedUrl());

        // A ticket holding angle brackets is not appended.
        FirstLaunchReceiver.storeTicket(context, "abc<script>");
        assertEquals("https://localhost", new WebApp().loadedUrl());
    }

    @Test
    public void playStoreReferrerTicketIsStoredAndLoadedAndAskedForOnce() throws Exception {
        PlayStoreReferrer store = PlayStoreReferrer.install(context, "utm_source=group&ticket=ABC12345");
        assertEquals("https://localhost/?ticket=ABC12345", new WebApp().loadedUrl());
        assertEquals("https://localhost", new WebApp().loadedUrl());
        // The stub counts its answers, so 1 means only the first launch queried the referrer
        // service.
        assertEquals(1, store.asked);
    }

    @Test
    public void withoutPlayStoreTheReferrerIsMarkedReadAndNothingLoaded() throws Exception {
        // With no stub installed there is no Play Store, yet the flag is still set and the URL
        // stays bare.
        assertEquals("https://localhost", new WebApp().loadedUrl());
        assertTrue(prefs.getBoolean("referrer_read", false));
    }
}
