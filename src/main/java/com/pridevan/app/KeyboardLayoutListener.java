/*
 * Relays every global layout pass of the activity's decor view to notifySoftKeyboardState, so the
 * page hears about the keyboard appearing or hiding.
 */
package com.pridevan.app;

import android.view.ViewTreeObserver;

    class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        final MainActivity activity;

        KeyboardLayoutListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGlobalLayout() {
            activity.notifySoftKeyboardState();
        }
    }
