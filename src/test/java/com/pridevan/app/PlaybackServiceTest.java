/*
 * Tests the Messenger link between MainActivity and PlaybackService, and the service's player,
 * from the bridge's calls down to ExoPlayer. hostPlaybackService creates a real service and
 * registers its binder with Robolectric, so the activity's bindService connects to it. hostBinder
 * can swap in a recording Messenger instead. The service's private state is read by reflection.
 * Playback runs a real ExoPlayer on silent WAV files that the test writes, and awaitReady pumps
 * both loopers until the player is ready. System.exit is trapped with a SecurityManager that
 * throws ExitCalled, so the exit path can be asserted and the test goes on.
 */
package com.pridevan.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /** Does the host's part of a bind: MainActivity's bindService gets the real service's binder. */
    static PlaybackService hostPlaybackService() {
        // create() runs only onCreate. onBind(null) then returns the binder that the activity's
        // bind will receive.
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        hostBinder(service.onBind(null));
        return service;
    }

    static void hostBinder(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Any bind for a PlaybackService intent gets this binder. Calling again with another
        // binder sends later binds to that one, as the connect test relies on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlaybackService.class),
                new ComponentName(app, PlaybackService.class), binder);
    }

    /** What System.exit throws while a test traps it. */
    static class ExitCalled extends SecurityException {
        /**
         * The status that was passed to System.exit, caught by checkExit.
         */
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Held here as the host holds it: the service's message handler keeps only a weak reference.
    PlaybackService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebAppInterface bridge;

    @Before
    public void setUp() {
        service = hostPlaybackService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("webView");
    }

    private String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private SimpleExoPlayer player() {
        // Reads private fields by name, so renaming player, playbackState or mediaSourceUrl in
        // PlaybackService breaks these tests.
        return ReflectionHelpers.getField(service, "player");
    }

    private String state() {
        return ReflectionHelpers.getField(service, "playbackState");
    }

    /** Writes a short 8 kHz 16-bit mono WAV of silence and returns its file:// URL. */
    private String silence(String name) throws IOException {
        // 8000 data bytes at 16000 bytes per second (8000 Hz × 2 bytes) is half a second of audio.
        int bytes = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 44 bytes. RIFF size is 36 plus the data, which is the file length minus 8.
        // The fmt chunk is 16 bytes: PCM format 1, 1 channel, 8000 Hz, 16000 bytes/s, block align
        // 2, 16 bits. Last comes the data chunk length. The zero-filled buffer is the silence.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        File file = folder.newFile(name + ".wav");
        Files.write(file.toPath(), wav.array());
        return Uri.fromFile(file).toString();
    }

    /**
     * ExoPlayer prepares on its own thread and moves on only while the paused clock advances. Robolectric's
     * audio track plays a file at once, so READY lasts one step: each step waits for the playback thread's
     * work and takes in its state before the next.
     */
    private static void awaitReady(SimpleExoPlayer player) throws InterruptedException {
        // This runs up to 500 rounds. Each round moves the main clock 10 ms, sleeps 10 ms of real
        // time so the playback thread can post its work, then drains the playback looper and then
        // the main looper.
        for (int i = 0; i < 500 && player.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            shadowOf(player.getPlaybackLooper()).idle();
            shadowOf(getMainLooper()).idle();
        }
        // Fails if READY was never seen within the bound, about five seconds of real time.
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void bindRestoresFreshServiceState() {
        assertTrue(activity.serviceBound);
        // A fresh service reports the state 'paused' with an empty URL, and the activity passes
        // that to the page once it is bound.
        assertEquals("window.resumePlayback && window.resumePlayback('paused','');", lastScript());
    }

    @Test
    public void connectRegistersBeforeQueuedMessagesInOrder() {
        List<Message> received = new ArrayList<>();
        // Message.obtain copies each message, since the Handler recycles the original after
        // handleMessage returns.
        hostBinder(new Messenger(new Handler(getMainLooper(), m -> received.add(Message.obtain(m)))).getBinder());
        // stop unbinds, so the next send has to bind again, and that bind now reaches the
        // recorder.
        controller.stop();

        bridge.playFrom("file:///a.wav");
        bridge.pause();
        // Both sends wait in pendingMessages while a single bind is pending. The second send does
        // not start another bind.
        assertEquals(2, activity.pendingMessages.size());
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        shadowOf(getMainLooper()).idle();

        // Registration comes first and carries the activity's replyMessenger. The queued messages
        // follow in the order they were sent, and the queue is then empty.
        assertEquals(3, received.size());
        assertEquals(PlaybackService.MESSAGE_CLIENT_REGISTERED, received.get(0).what);
        assertSame(activity.replyMessenger, received.get(0).replyTo);
        assertEquals(PlaybackService.MESSAGE_SERVICE_PLAY, received.get(1).what);
        assertEquals("file:///a.wav", received.get(1).getData().getString("mediaSourceUrl"));
        assertEquals(PlaybackService.MESSAGE_SERVICE_PAUSE, received.get(2).what);
        assertTrue(activity.pendingMessages.isEmpty());
    }

    @Test
    public void playPreparesUrlAndReusesPlayer() throws Exception {
        String first = silence("first");
        bridge.playFrom(first);
        // Idling delivers the play message. The service then creates the player and asks it to
        // play, and the state becomes playing.
        shadowOf(getMainLooper()).idle();
        SimpleExoPlayer player = player();
        awaitReady(player);
        assertTrue(player.getPlayWhenReady());
        assertEquals("playing", state());

        String second = silence("second");
        bridge.playFrom(second);
        shadowOf(getMainLooper()).idle();
        // A second play reuses the same player instance and only swaps its media item and the
        // stored URL.
        assertSame(player, player());
        awaitReady(player);
        assertEquals(Uri.parse(second), player.getCurrentMediaItem().playbackProperties.uri);
        assertEquals(second, ReflectionHelpers.getField(service, "mediaSourceUrl"));
    }

    @Test
    public void pauseStopsOnlyReadyPlayer() throws Exception {
        bridge.pause();
        shadowOf(getMainLooper()).idle();
        // Pausing with no player creates none.
        assertNull(player());

        bridge.playFrom(silence("stream"));
        // This pause arrives before the player is READY, so it is ignored: playWhenReady stays
        // true and the state stays playing.
        bridge.pause();
        shadowOf(getMainLooper()).idle();
        SimpleExoPlayer player = player();
        assertTrue(player.getPlayWhenReady());
        assertEquals("playing", state());

        awaitReady(player);
        // Once READY, pause clears playWhenReady and the state becomes paused.
        bridge.pause();
        shadowOf(getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
        assertEquals("paused", state());
    }

    @Test
    public void backButtonTearsDownAndEndsProcess() {
        // Every permission is allowed except exit, which throws ExitCalled, so System.exit unwinds
        // back into the test. The manager is removed in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            try {
                bridge.backButton();
                fail("System.exit was not called");
            } catch (ExitCalled e) {
                assertEquals(0, e.status);
            }
            // Before exiting, the activity is marked finishing, and the WebView is taken out of
            // its container and destroyed.
            assertTrue(activity.finishing);
            assertEquals(0, activity.webViewContainer.getChildCount());
            assertTrue(shadowOf(activity.webView).wasDestroyCalled());

            // Idling delivers what backButton sent to the service, so the later onUnbind ends the
            // process with status 0.
            shadowOf(getMainLooper()).idle();
            try {
                service.onUnbind(new Intent());
                fail("System.exit was not called after EXIT");
            } catch (ExitCalled e) {
                assertEquals(0, e.status);
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void stopUnbindsAndNextSendRebindsAndRestores() throws Exception {
        String url = silence("stream");
        bridge.playFrom(url);
        shadowOf(getMainLooper()).idle();

        // stop unbinds at once, so no bind is left in progress either.
        controller.stop();
        assertFalse(activity.serviceBound);
        assertFalse(activity.bindingInProgress);

        bridge.pause();
        // The pause is queued and starts a rebind. Once connected, the page is told the service's
        // state, playing with the stored URL, so that state survived the unbind.
        assertEquals(1, activity.pendingMessages.size());
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.serviceBound);
        assertEquals("window.resumePlayback && window.resumePlayback('playing','" + url + "');", lastScript());

        SimpleExoPlayer player = player();
        awaitReady(player);

        // A stop while the bind is still pending unbinds it too.
        controller.restart().stop();
        // The pause starts a bind, and the stop before it connects must release that pending
        // connection as well.
        bridge.pause();
        controller.restart().stop();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(activity.bindingInProgress);

        // onDestroy leaves the player in STATE_IDLE.
        service.onDestroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
