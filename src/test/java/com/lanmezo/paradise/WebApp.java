/*
 * Drives MainActivity under Robolectric the way the page would. The constructor installs the
 * WebView stub, builds the activity through its full lifecycle and drains the main looper.
 * Requests go in through the androidBridge JavaScript interface as JSON messages, each with a new
 * callbackId. Answers come back as scripts the native side evaluates on the WebView, which pump
 * catches after every main-looper task and parses into fromNative. messages and await pick from
 * that list by callbackId alone, which is what tells a call's answer from a listener's events.
 */
package com.lanmezo.paradise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.lanmezo.paradise.stubs.WebViewProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Plays the web app: starts MainActivity as Android does and calls ParadiseMesh as Capacitor's JS does. */
public class WebApp {

    public final MainActivity activity;
    private final ShadowWebView webView;
    private final List<JSONObject> fromNative = new ArrayList<>();
    /**
     * ShadowWebView keeps only the last evaluated script, so this reference tells a script already
     * taken from one that a later task evaluated.
     */
    private String seen;
    private int lastId;

    public WebApp() throws Exception {
        WebViewProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        pump();
    }

    public String loadedUrl() {
        return webView.getLastLoadedUrl();
    }

    /** Calls a plugin method and returns the answer that window.Capacitor.fromNative gets. */
    public JSONObject call(String method, String options) throws Exception {
        return await(post(method, options));
    }

    /** Waits for the first message under this id. */
    public JSONObject await(String callbackId) throws Exception {
        List<JSONObject> messages;
        // Polls every 5 ms for at most 5 s and pumps each time, so answers that background work
        // posts to the main looper later are still caught.
        for (long end = System.currentTimeMillis() + 5000; (messages = messages(callbackId)).isEmpty(); Thread.sleep(5)) {
            assertTrue("nothing under " + callbackId, System.currentTimeMillis() < end);
        }
        return messages.get(0);
    }

    /** Listens for an event; returns the id its events come back under. */
    public String listen(String eventName) {
        return post("addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** The messages that came back under this id so far. */
    public List<JSONObject> messages(String callbackId) throws Exception {
        pump();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : fromNative) if (callbackId.equals(m.getString("callbackId"))) out.add(m);
        return out;
    }

    private String post(String method, String options) {
        String id = String.valueOf(++lastId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
                + "\"callbackId\":\"" + id + "\",\"pluginId\":\"ParadiseMesh\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper task by task, keeping each script that the native side evaluates on the WebView. */
    private void pump() throws Exception {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = webView.getLastEvaluatedJavascript();
            if (js != seen && js.startsWith("window.Capacitor.fromNative(")) {
                // For window.Capacitor.fromNative({...}) the substring keeps {...}, dropping
                // everything up to the first parenthesis and the last character.
                fromNative.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
            }
            seen = js;
        }
    }
}
