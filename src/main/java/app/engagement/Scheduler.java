/*
 * Owns a background HandlerThread and its Handler. Posted runnables run on that thread, and
 * messages with what 1 log arg1 as the uploaded count; other messages are dropped.
 */
package app.engagement;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.gainsight.px.mobile.Logger;

/**
 * The core's handler thread: settings fetches run on it, and the dispatcher reports each upload to
 * it as message 1 with the uploaded count.
 */
public class Scheduler {

    public final Handler handler;

    public Scheduler(final Logger logger) {
        HandlerThread thread = new HandlerThread("Gainsight-Scheduler", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not yet running.
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    logger.debug("Uploaded %s payloads.", message.arg1);
                }
            }
        };
    }
}
