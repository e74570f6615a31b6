/*
 * Exposes methods to the page's JavaScript and forwards each one to the hosting activity through
 * WebAppCallbacks, turning the share, menu and back calls into action names. The calls come from a
 * JavaScript thread, so the activity posts UI work to the main thread.
 */
package com.pridevan.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge that forwards web app calls to the hosting activity.
 */
class WebAppInterface {
    interface WebAppCallbacks {
        void handleAction(String action);
        void playStream(String uri);
        void pauseStream();
        void sendSystemBarsInfo();
    }

    private Context context;
    private WebAppCallbacks callbacks;

    WebAppInterface(Context c) {
        this.context = c;
        // Fails at construction if the context does not implement the callbacks, rather than on
        // the first JavaScript call.
        if (!(context instanceof WebAppCallbacks)) {
            throw new RuntimeException(c.toString() + " must implement WebAppCallbacks");
        }
        callbacks = (WebAppCallbacks) context;
    }

    @JavascriptInterface
    public void playFrom(String uri) {
        callbacks.playStream(uri);
    }

    @JavascriptInterface
    public void pause() {
        callbacks.pauseStream();
    }

    @JavascriptInterface
    public void shareButton() {
        callbacks.handleAction("shareplaystorelink");
    }

    @JavascriptInterface
    public void getSystemBarsInfo() {
        callbacks.sendSystemBarsInfo();
    }

    @JavascriptInterface
    public void openMenu() {
        callbacks.handleAction("openmenu");
    }

    @JavascriptInterface
    public void backButton() {
        callbacks.handleAction("backbutton");
    }

}
