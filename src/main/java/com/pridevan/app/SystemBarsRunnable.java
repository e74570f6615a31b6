/*
 * Runs on the main thread. It refreshes the bar measurements through notifySoftKeyboardState and
 * passes the heights to the page as a JavaScript object literal.
 */
package com.pridevan.app;

import android.util.Log;

class SystemBarsRunnable implements Runnable {

        final MainActivity activity;

        SystemBarsRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.notifySoftKeyboardState();
            // Example: heights 60 and 120 produce {statusBarHeight: 60,navBarHeight: 120}.
            String heights = "{statusBarHeight: " + activity.statusBarHeight + ",navBarHeight: " + activity.navBarHeight + "}";
            Log.d("Activity", "About to send bars info to webView");
            activity.webView.evaluateJavascript("window.setSystemBarsHeights && window.setSystemBarsHeights(" + heights + ");", null);
        }
    }
