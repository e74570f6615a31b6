/*
 * Hosts a web app in a WebView inside a navigation drawer and connects it to PlaybackService
 * through a pair of Messengers. JavaScript calls arrive through WebAppInterface as callbacks.
 * Playback commands go through sendToService, which queues them in pendingMessages and starts a
 * bind when no service Messenger is connected. Service replies reach ActivityMessageHandler and
 * are forwarded to the page with evaluateJavascript, as are drawer selections, back presses,
 * keyboard state and system bar heights. onCreate builds the views and binds, and onStop unbinds
 * while the started service keeps running.
 */
package com.pridevan.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        WebAppInterface.WebAppCallbacks {

    DrawerLayout drawerLayout;
    WebView webView;
    LinearLayout webViewContainer;

    // Used to communicate with the player service
    boolean serviceBound = false;
    /**
     * Prevents a second bindService call while one is pending; it is cleared on connect, on an
     * unexpected disconnect and in onStop.
     */
    boolean bindingInProgress = false;
    /**
     * Messages requested while unbound, kept in arrival order; ActivityServiceConnection sends
     * them and clears the list once connected.
     */
    List<PendingMessage> pendingMessages = new ArrayList<>();

    // Handles messages from service
    final Messenger replyMessenger = new Messenger(new ActivityMessageHandler(this));

    // the Messenger connected to the service
    Messenger serviceMessenger = null;

    // The ServiceConnection we use to bind to the service
    private ServiceConnection serviceConnection = new ActivityServiceConnection(this);

    /**
     * Pixel heights measured in notifySoftKeyboardState and sent to the page by
     * SystemBarsRunnable; both stay 0 until the first measurement.
     */
    int statusBarHeight = 0;
    int navBarHeight = 0;
    /**
     * Set by the backbutton action before the WebView is destroyed, so later layout callbacks skip
     * evaluateJavascript.
     */
    boolean finishing = false;

    /**
     * Static and holding the activity only weakly, so a message still waiting in the queue does
     * not keep a finished activity alive.
     */
    private static class ActivityMessageHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        ActivityMessageHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            switch (msg.what) {
                case PlaybackService.MESSAGE_SERVICE_RESUME:
                    Log.d("Activity", "Resuming playback state");

                    Bundle b = msg.getData();
                    // Missing keys default to empty strings, so the page always receives two
                    // string arguments.
                    String playbackState = b.getString("playbackState", "");
                    String url = b.getString("mediaSourceUrl", "");
                    activity.callResumePlayback(playbackState, url);

                    break;
                default:
                    Log.d("Activity", "Unknown message from service: " + msg.what);
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private void callResumePlayback(String playbackState, String mediaSourceUrl) {
        // Both values are placed inside single-quoted JavaScript strings, and the
        // window.resumePlayback guard makes the call a no-op if the page has not defined that
        // function.
        String script = "window.resumePlayback && window.resumePlayback('" + playbackState + "','" + mediaSourceUrl + "');";
        webView.evaluateJavascript(script, null);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when no such dimension exists, so the result then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    final void notifySoftKeyboardState() {
        Rect r = new Rect();
        View rootview = this.getWindow().getDecorView();
        rootview.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootview.getHeight();
        // The visible frame excludes whatever covers the window, so subtracting its height from
        // the decor height gives the covered part. Example: decor 2000 px, frame top 60, bottom
        // 1300 gives 2000 - 1240 = 760.
        int keyboardHeight = screenHeight - (r.bottom - r.top);
        // A zero height means the decor view has not been laid out yet, so the stored bar heights
        // are left unchanged.
        if (screenHeight != 0) {
            statusBarHeight = r.top;
            navBarHeight = screenHeight - r.bottom;
        }
        // Falls back to the resource value when the frame reports no top inset.
        if (statusBarHeight == 0) {
            statusBarHeight = getStatusBarHeight();
        }

        // 0.33 ratio is perhaps a bit arbitrary.
        boolean visible = keyboardHeight > screenHeight / 3;
        // With the example numbers, 760 > 2000 / 3 = 666 under integer division, so the keyboard
        // counts as shown.
        if (visible) {
            Log.d("Activity", "Keyboard shown, screen: " + screenHeight + " Top: " + r.top + " Bottom: " + r.bottom);
            // Skipped once finishing is set, since the WebView may already have been destroyed.
            if (!finishing) {
                webView.evaluateJavascript("window.softKeyboardShown && window.softKeyboardShown(true);", null);
            }
        } else {
            Log.d("Activity", "Keyboard hidden, screen: " + screenHeight + " Top: " + r.top + " Bottom: " + r.bottom);
            if (!finishing) {
                webView.evaluateJavascript("window.softKeyboardShown && window.softKeyboardShown(false);", null);
            }
        }
    }

    private void registerLayoutListener() {
        View rootview = this.getWindow().getDecorView();
        // Added once from onCreate and not removed; it fires on every layout pass, including
        // passes unrelated to the keyboard.
        rootview.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
    }

    // Send a message to the service
    public void sendToService(int msgType, Bundle data) {
        // While unbound, the message is queued and a bind is requested; bindToPlaybackService
        // ignores the request while a bind is pending, so several calls queue several messages but
        // start one bind.
        if (!serviceBound) {
            pendingMessages.add(new PendingMessage(msgType, data));
            bindToPlaybackService();
            return;
        }
        // Create and send a message to the service
        Message msg = Message.obtain(null, msgType, 0, 0);
        // A null bundle leaves the message without data, as pauseStream and the exit action send
        // it.
        if (data != null) {
            msg.setData(data);
        }
        try {
            // A failed send is only logged, and the message is not queued again.
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    ////// Interface methods

    @Override
    public void handleAction(String action) {
        // JavaScript interface methods run on a WebView thread rather than the main thread, so the
        // UI work is posted to the main thread.
        runOnUiThread(new WebActionRunnable(this, action));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        String navItem = "";

        if (id == R.id.nav_top20) {
            navItem = "top20";
        } else if (id == R.id.nav_live) {
            navItem = "live";
        } else if (id == R.id.nav_podcast) {
            navItem = "podcast";
        } else if (id == R.id.nav_videos) {
            navItem = "videos";
        } else if (id == R.id.nav_news) {
            // nav_news maps to the section name yourRadio, and an unmatched id sends an empty
            // section name.
            navItem = "yourRadio";
        }
        String script = "window.loadSection && window.loadSection('" + navItem + "');";
        webView.evaluateJavascript(script, null);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void playStream(String uri) {
        Log.d("Activity", "Pressed playStream audio");
        Bundle bundle = new Bundle();
        bundle.putString("mediaSourceUrl", uri);
        // The URL travels under the key mediaSourceUrl, which the service handler reads back.
        sendToService(PlaybackService.MESSAGE_SERVICE_PLAY, bundle);
    }

    @Override
    public void pauseStream() {
        Log.d("Activity", "Pressed pauseStream audio");
        sendToService(PlaybackService.MESSAGE_SERVICE_PAUSE, null);
    }

    @Override
    public void sendSystemBarsInfo() {
        // Measuring views and calling evaluateJavascript both need the main thread, so the
        // runnable is posted there.
        runOnUiThread(new SystemBarsRunnable(this));
    }

    ////// Methods

    public void bindToPlaybackService() {
        Log.d("Activity", "Binding to PlaybackService");

        Intent serviceIntent = new Intent(this, PlaybackService.class);
        // Starting the service as well as binding it keeps it running after onStop unbinds.
        startService(serviceIntent);

        // Bind to PlaybackService unless a bind is already pending
        if (!bindingInProgress) {
            Log.d("Activity", "Binding to PlaybackService");
            bindingInProgress = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // arrives later in ActivityServiceConnection.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // With the drawer closed, back handling is left to the page, which can call backButton
            // to exit.
            webView.evaluateJavascript("window.onBackPressed && window.onBackPressed();", null);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        this.webViewContainer = findViewById(R.id.webview_container);
        this.webView = webViewContainer.findViewById(R.id.webview_main);
        this.webView.setWebViewClient(new ActivityWebViewClient(this));
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // For local loading of JS
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Exposes the bridge to the page as window.webView; the WebAppInterface constructor
        // requires this activity to implement WebAppCallbacks.
        webView.addJavascriptInterface(new WebAppInterface(this), "webView");
        webView.loadUrl("file:///android_asset/webapp/index.html");

        WebView.setWebContentsDebuggingEnabled(false);

        registerLayoutListener();

        // Automatic binding to playback service
        bindToPlaybackService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service. The service will keep running.
        if (serviceBound || bindingInProgress) {
            // This also runs while a bind is still pending, which cancels it; both flags are reset
            // here because onServiceDisconnected is not called for a requested unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
    }

}
