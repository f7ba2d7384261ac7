/*
 * Checks the session manager for pending work; Messenger runs it on its own thread.
 */
package com.oz.mobile.libraries.application;

import unnamed.SessionManager;

final class ShutdownTask implements Runnable {
    ShutdownTask(Messenger messanger) {
    }
    public final void run() {
        SessionManager.getInstance().checkPending();
    }
}
