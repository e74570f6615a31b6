/*
 * Robolectric tests that drive MainActivity as its page would, through the JavaScript bridge, the
 * drawer, the back key, layout passes and the WebViewClient. Each result is read back from the
 * last script the WebView evaluated or from the intents the shadows recorded. setUp hosts a real
 * PlaybackService binder before it builds the activity, because the activity's setup binds at
 * once. ShadowDecorView lets a test choose the visible window frame. Its static frame is shared by
 * every test and is cleared after each one. The drawer's animation is moved forward by hand with
 * settleDrawer.
 */
package com.pridevan.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowDecorView.class)
public class MainActivityTest {

    /** Lets a test set the window's visible frame, which Robolectric otherwise fixes to the display. */
    @Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
    public static class ShadowDecorView extends ShadowViewGroup {
        /**
         * Static, so every DecorView in the process reports it. Null means the frame Robolectric
         * computes from the display.
         */
        static Rect frame;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            if (frame != null) {
                outRect.set(frame);
            } else {
                super.getWindowVisibleDisplayFrame(outRect);
            }
        }
    }

    // Held here as the host holds it: the service's message handler keeps only a weak reference.
    PlaybackService service;
    MainActivity activity;
    WebAppInterface bridge;
    DrawerLayout drawer;

    @Before
    public void setUp() {
        // This must run before buildActivity, because setup() runs the lifecycle that binds. The
        // field keeps the service reachable for the whole test.
        service = PlaybackServiceTest.hostPlaybackService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page reaches this object under the name "webView", so calling its methods here
        // stands in for calls from JavaScript.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("webView");
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    @After
    public void tearDown() {
        // Without this reset, a frame set by one test would change the system-bar and keyboard
        // results of the next test.
        ShadowDecorView.frame = null;
    }

    private String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Robolectric does not draw, so the drawer's slide advances only through computeScroll. */
    private void settleDrawer() {
        // This gives 100 steps of 20 ms, about two seconds of main-looper time, with one scroll
        // step after each, so an open or a close can finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void launchInflatesLayoutLoadsPageAndStartsService() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // There are five menu entries, matching the five ids mapped in
        // drawerItemsLoadTheirSectionsAndCloseDrawer.
        assertEquals(5, nav.getMenu().size());
        WebView webView = activity.findViewById(R.id.webview_main);
        assertEquals("file:///android_asset/webapp/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);

        ShadowApplication app = shadowOf(activity.getApplication());
        Intent started = app.getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // The service is both started and bound, with one connection, and serviceBound shows that
        // the connection was made.
        assertEquals(1, app.getBoundServiceConnections().size());
        assertTrue(activity.serviceBound);
    }

    @Test
    public void shareButtonStartsChooserOverSendText() {
        bridge.shareButton();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getText(R.string.chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openMenuOpensDrawerAndKeepsItOpen() {
        bridge.openMenu();
        settleDrawer();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // A second openMenu while the drawer is already open must leave it open, not toggle it
        // shut.
        bridge.openMenu();
        settleDrawer();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerItemsLoadTheirSectionsAndCloseDrawer() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] ids = {R.id.nav_top20, R.id.nav_live, R.id.nav_podcast, R.id.nav_videos, R.id.nav_news};
        // These pair by index with ids. nav_news loads the section "yourRadio", not a section
        // named after its id.
        String[] sections = {"top20", "live", "podcast", "videos", "yourRadio"};
        for (int i = 0; i < ids.length; i++) {
            drawer.openDrawer(Gravity.START);
            settleDrawer();

            nav.getMenu().performIdentifierAction(ids[i], 0);

            // This is checked before the drawer settles, so the section script is sent at
            // selection time, not after the close animation.
            assertEquals("window.loadSection && window.loadSection('" + sections[i] + "');", lastScript());
            settleDrawer();
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void backClosesOpenDrawerElseCallsPage() {
        drawer.openDrawer(Gravity.START);
        settleDrawer();
        // The marker seeds the last script. If back evaluated anything while the drawer was open,
        // the next assertion would fail.
        activity.webView.evaluateJavascript("marker", null);

        activity.onBackPressed();
        assertEquals("marker", lastScript());
        settleDrawer();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        activity.onBackPressed();
        assertEquals("window.onBackPressed && window.onBackPressed();", lastScript());
    }

    @Test
    public void systemBarsInfoSendsFrameHeightsWithStatusBarFallback() {
        int height = activity.getWindow().getDecorView().getHeight();
        // The heights come from the frame: status is its top (24) and the navigation bar is the
        // decor height minus its bottom (48).
        ShadowDecorView.frame = new Rect(0, 24, 320, height - 48);
        bridge.getSystemBarsInfo();
        assertEquals("window.setSystemBarsHeights && window.setSystemBarsHeights({statusBarHeight: 24,navBarHeight: 48});",
                lastScript());

        // A frame with top 0 gives no status height, so the reported value falls back to the
        // system dimen status_bar_height. The bottom equals the decor height, so the navigation
        // bar is 0.
        ShadowDecorView.frame = new Rect(0, 0, 320, height);
        bridge.getSystemBarsInfo();
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        assertEquals("window.setSystemBarsHeights && window.setSystemBarsHeights({statusBarHeight: " + statusBar
                + ",navBarHeight: 0});", lastScript());
    }

    @Test
    public void layoutPassReportsKeyboardByOneThirdRule() {
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // A frame ending at half the height hides half the decor, more than the one third in the
        // test's name, so the keyboard counts as shown. Ending at three quarters hides only a
        // quarter, so it counts as hidden.
        ShadowDecorView.frame = new Rect(0, 0, 320, height / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("window.softKeyboardShown && window.softKeyboardShown(true);", lastScript());

        ShadowDecorView.frame = new Rect(0, 0, 320, height * 3 / 4);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("window.softKeyboardShown && window.softKeyboardShown(false);", lastScript());

        // Once finishing is set, a layout pass must evaluate nothing, so the marker stays the last
        // script.
        activity.finishing = true;
        activity.webView.evaluateJavascript("marker", null);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("marker", lastScript());
    }

    @Test
    public void linksOpenViewIntentExceptHash() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String url = "https://example.org/page";
        // Every method of this proxy returns the parsed Uri, which is what getUrl must answer for
        // the request overload.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        // The older String overload must act the same way and open a VIEW intent for the URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

        // "#" is left to the WebView (false), and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "#"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
