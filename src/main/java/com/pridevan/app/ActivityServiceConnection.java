/*
 * Connects the activity to PlaybackService once Android completes the bind. On connect it stores
 * the service Messenger, updates the binding flags and registers the activity's reply Messenger
 * with the service. It then flushes the messages the activity queued while it was unbound. On an
 * unexpected disconnect it resets the same fields, so the next sendToService call queues its
 * message and binds again.
 */
package com.pridevan.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

// The ServiceConnection we use to bind to the service
    class ActivityServiceConnection implements ServiceConnection {

        final MainActivity activity;

        ActivityServiceConnection(MainActivity activity) {
            this.activity = activity;
        }

        // Sent when connection with PlaybackService is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The flags are set before the flush below because sendToService checks serviceBound;
            // if it were still false, each pending message would be queued again instead of sent.
            activity.serviceMessenger = new Messenger(service);
            activity.serviceBound = true;
            activity.bindingInProgress = false;

            // register with the playback service
            try {
                // Registration is sent first so the service has a reply target, and the service
                // answers it with a resume message carrying its current playback state.
                Message msg = Message.obtain(null, PlaybackService.MESSAGE_CLIENT_REGISTERED);
                msg.replyTo = activity.replyMessenger;
                activity.serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }

            // Send any previously not-sent messages to the service
            for (PendingMessage pm : activity.pendingMessages) {
                activity.sendToService(pm.what, pm.data);
            }
            // The list is cleared after the loop rather than inside it, since removing entries
            // while iterating would throw.
            activity.pendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection drops, not after unbindService, which is
            // why onStop resets the flags itself.
            Log.d("Activity", "PlaybackService disconnected unexpectedly");
            activity.serviceMessenger = null;
            activity.serviceBound = false;
            activity.bindingInProgress = false;
        }
    }
