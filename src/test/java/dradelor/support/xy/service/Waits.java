/*
 * Helpers for tests whose replies come from real socket threads while Robolectric holds the main
 * looper. await keeps running queued main-looper work and sleeping until a condition holds or
 * fifteen seconds pass. Recorder collects what reaches a Messenger whose handler runs on that same
 * looper, so its list grows while the looper is idled, as await does.
 */
package dradelor.support.xy.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: waits for real socket I/O while running the main looper, and a recording client. */
public final class Waits {
    private Waits() {
    }

    public static void await(String what, BooleanSupplier condition) {
        // Deadline fifteen seconds ahead; nanoTime is monotonic, so wall-clock changes cannot
        // shorten or stretch the wait.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // Runs queued main-looper tasks so that Handler replies posted from socket threads are
            // delivered before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that became true on the last pass still
        // passes; otherwise fails naming what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** A client Messenger that keeps every message it receives, as (what, data). */
    public static final class Recorder {
        public final List<Message> messages = new ArrayList<>();
        /**
         * The handler is bound to the main looper, so a message is recorded only when that looper
         * runs its task.
         */
        public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copies the message because the Looper recycles the incoming Message after
                // handleMessage returns; only what, arg1 and a copy of the data Bundle are kept.
                Message copy = Message.obtain(null, message.what);
                copy.arg1 = message.arg1;
                copy.setData(new Bundle(message.getData()));
                messages.add(copy);
            }
        });

        /**
         * Returns the data Bundles of recorded messages with this what, in arrival order, or an
         * empty list when there are none.
         */
        public List<Bundle> of(int what) {
            List<Bundle> result = new ArrayList<>();
            for (Message message : messages) {
                if (message.what == what) {
                    result.add(message.getData());
                }
            }
            return result;
        }
    }
}
