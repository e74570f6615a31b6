/*
 * Plays audio streams with ExoPlayer inside a service that outlives the activity, controlled
 * through a Messenger whose handler dispatches on message type. A client binds and then registers
 * its reply Messenger. The service stores that Messenger and replies with the current playback
 * state and URL, so the page can restore its controls. Play and pause commands drive the player
 * and the playbackState string, and an exit message marks the service so that the next unbind ends
 * the process. The player is built on first play and released in onDestroy.
 */
package com.pridevan.app;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlaybackService extends Service {

    /**
     * The codes are shared by both sides: the activity sends 100, 101, 102 and 900, and the
     * service sends 103 back.
     */
    public static final int MESSAGE_CLIENT_REGISTERED = 100; // A new client connected
    public static final int MESSAGE_SERVICE_PAUSE = 101; // Pause media playback
    public static final int MESSAGE_SERVICE_PLAY = 102; // Play given media stream
    public static final int MESSAGE_SERVICE_RESUME = 103;

    public static final int MESSAGE_SERVICE_EXIT = 900; // Final message before exiting

    private SimpleExoPlayer player;

    /**
     * Reported to clients on registration; the shown code assigns only "paused" and "playing".
     */
    private String playbackState = "paused";
    private String mediaSourceUrl = "";
    private boolean exitOnUnbind = false; // True if we are exiting the app.

    private static class PlaybackMessageHandler extends Handler {
        /**
         * Weak, so messages still queued do not keep a destroyed service alive.
         */
        private WeakReference<PlaybackService> serviceRef;

        PlaybackMessageHandler(PlaybackService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = serviceRef.get();

            switch (msg.what) {
                case MESSAGE_CLIENT_REGISTERED:
                    service.onClientConnected(msg.replyTo);
                    break;
                case MESSAGE_SERVICE_PAUSE:
                    service.pausePlayback();
                    break;
                case MESSAGE_SERVICE_PLAY:
                    Bundle b = msg.getData();
                    // The key must match the one MainActivity.playStream writes.
                    String mediaSourceUrl = b.getString("mediaSourceUrl");
                    service.startPlayback(mediaSourceUrl);
                    break;
                case MESSAGE_SERVICE_EXIT:
                    // This only sets the flag; the process ends in onUnbind.
                    service.exitOnUnbind = true;
                    break;
                default:
                    Log.d("PlaybackService", "Received unhandled message");
                    super.handleMessage(msg);
                    break;
            }

        }
    }

    /**
     * Flushed and then cleared in onClientConnected, before the resume message goes out.
     */
    private List<PendingMessage> pendingMessages = new ArrayList<>();

    // Target we publish for clients to send messages to PlaybackMessageHandler.
    private final Messenger messenger = new Messenger(new PlaybackMessageHandler(this));

    private boolean clientBound = false;
    private Messenger clientMessenger = null;

    private void onClientConnected(Messenger clientMessenger) {
        this.clientMessenger = clientMessenger;
        clientBound = true;
        Log.d("Service", "Service bound to activity ");

        // Send any previously not-sent messages
        for (PendingMessage pm : pendingMessages) {
            sendToClient(pm.what, pm.data);
        }
        pendingMessages.clear();

        // Notify the activity of playback current state.
        Bundle b = new Bundle();
        b.putString("playbackState", playbackState);
        b.putString("mediaSourceUrl", mediaSourceUrl);
        // Example: after a stream has been played, a reconnecting activity receives "playing" and
        // that URL; before any play it receives "paused" and an empty URL.
        sendToClient(MESSAGE_SERVICE_RESUME, b);
    }

    /**
     * When there is no player, or it is not ready, the call changes nothing, including
     * playbackState.
     */
    public void pausePlayback() {
        Log.d("PlaybackService", "Pausing playback");
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            player.setPlayWhenReady(false);
            playbackState = "paused";
        }
    }

    public void sendToClient(int msgType, Bundle data) {
        // No activity bound yet
        if (!clientBound || clientMessenger == null) {
            return;
        }
        // Create and send a message to bound activity
        Message msg = Message.obtain(null, msgType, 0, 0);
        if (data != null) {
            msg.setData(data);
        }
        try {
            clientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startPlayback(String url) {
        Log.d("PlaybackService", "Resuming playback");
        // The player is created once and then reused for every later URL.
        if (player == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(this.getApplicationContext(), videoTrackSelectionFactory);
            player = new SimpleExoPlayer.Builder(this.getApplicationContext()).setTrackSelector(trackSelector).build();
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "streamplayer"), null);
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        // prepare replaces any current source, and playback starts once the stream is buffered;
        // the state is recorded as playing right away, not when the player becomes ready.
        player.prepare(audioSource);
        player.setPlayWhenReady(true);
        playbackState = "playing";
        mediaSourceUrl = url;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PlaybackService", "binding");
        // Every client receives a binder for the same Messenger, so all of them share one handler.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Service", "Starting playback service");
        // Keeps the default start result; starting the service only puts it in the started state
        // so that it survives unbinding.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (exitOnUnbind) {
            // When MESSAGE_SERVICE_EXIT has set the flag, the whole process ends once all clients
            // have unbound.
            System.exit(0);
        }
        return super.onUnbind(intent);
    }

}
