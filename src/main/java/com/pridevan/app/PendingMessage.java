/*
 * A message type plus an optional bundle, held until a Messenger connection exists to send it
 * through.
 */
package com.pridevan.app;

import android.os.Bundle;

class PendingMessage {
    final int what;
    final Bundle data;

    PendingMessage(int what, Bundle data) {
        this.what = what;
        this.data = data;
    }
}
