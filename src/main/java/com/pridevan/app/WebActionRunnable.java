/*
 * Carries out a named action from the web page on the main thread: sharing a store link through a
 * chooser, opening the navigation drawer, or shutting the app down. Any other action name does
 * nothing.
 */
package com.pridevan.app;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;

class WebActionRunnable implements Runnable {

    final MainActivity activity;
    final String action;

    WebActionRunnable(MainActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case "shareplaystorelink":
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_text));
                sendIntent.setType("text/plain");
                // The chooser lets the user pick the target app; the shared text and the chooser
                // title come from string resources.
                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.chooser_title)));
                break;
            case "openmenu":
                // Opening only when the drawer is closed makes repeated openmenu calls harmless.
                if (!activity.drawerLayout.isDrawerOpen(Gravity.START)) {
                    activity.drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case "backbutton":
                Log.d("Activity", "About to finish activity");
                // Set first so layout callbacks stop calling into the WebView while it is torn
                // down.
                activity.finishing = true;
                // The pause goes through sendToService, so it is queued instead of sent if the
                // activity is unbound.
                activity.pauseStream();
                activity.webViewContainer.removeAllViews();
                activity.webView.clearHistory();
                activity.webView.clearCache(true);
                activity.webView.loadUrl("about:blank");
                activity.webView.pauseTimers();
                activity.webView.destroy();
                // Marks the service to exit on its next unbind; the activity's own process then
                // ends on the following line.
                activity.sendToService(PlaybackService.MESSAGE_SERVICE_EXIT, null);
                System.exit(0);
                break;
            default:
                break;
        }
    }
}
