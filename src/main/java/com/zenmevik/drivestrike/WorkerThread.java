/*
 * Prepares a Looper on this thread and blocks running its message queue.
 */
package com.zenmevik.drivestrike;

import android.os.Looper;

public class WorkerThread extends Thread {

    @Override
    public void run() {
        Looper.prepare();
        Looper.loop();
    }
}
