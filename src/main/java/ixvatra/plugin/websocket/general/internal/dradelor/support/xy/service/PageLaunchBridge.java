/*
 * Keeps a binding to a page-source service and uses it to ask for a page to be opened, doing
 * either only under the konkapure channel. A bind that throws, a false bindService result, or a
 * later disconnect schedules up to five retries, two seconds apart, on the main looper, and a
 * successful connect resets that count. takenOver reports true only when the connected source
 * answers requestOpenPage with 0. close cancels pending retries and unbinds, and after it bind and
 * retries do nothing.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.sunrain.toolkit.utils.Utils;
import com.sunrain.toolkit.utils.log.L;

import dradelor.sdk.core.InitConfig;

import ixvatra.plugin.websocket.general.internal.com.jalrevio.runtime.service.launch.IIxvaTraPageSource;

/**
 * Binds to IxvaTraService in this app's own package, only for the channel in CHANNEL_KONKAPURE.
 */
public final class PageLaunchBridge {
    private static final String TAG = "page_bridge";
    private static final String PAGE_SOURCE_ACTION = "com.jalrevio.runtime.action.PAGE_SOURCE";
    private static final String PAGE_SOURCE_SERVICE = "com.jalrevio.runtime.service.IxvaTraService";
    private static final long PAGE_SOURCE_RETRY_DELAY_MS = 2000L;
    private static final int PAGE_SOURCE_RETRY_MAX = 5;
    private static final String CHANNEL_KONKAPURE = "konkapure";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Resetting retryCount here gives a later disconnect a fresh budget of five retries.
            pageSource = IIxvaTraPageSource.Stub.asInterface(service);
            retryCount = 0;
            Log.i(TAG, "plugin source connect null=" + (pageSource == null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing pageSource and bound lets the retried bind get past its guard; the old
            // connection is unbound first, and any error from that is ignored.
            pageSource = null;
            bound = false;
            try {
                context.unbindService(this);
            } catch (Exception e) {
            }
            Log.i(TAG, "plugin source disconnect");
            scheduleRetry();
        }
    };
    /**
     * Volatile, so a read in takenOver on any thread sees the latest value written by the
     * connection callbacks.
     */
    private volatile IIxvaTraPageSource pageSource;
    private boolean bound;
    private boolean closed;
    private int retryCount;

    public PageLaunchBridge(Context context) {
        this.context = context;
    }

    public void bind() {
        // While a binding is in place or pending this returns at once, so repeated calls and
        // retries cannot stack bindings.
        if (closed || pageSource != null || bound) {
            return;
        }
        if (!isKonkaPureChannel()) {
            Log.i(TAG, "plugin bind skip channel");
            return;
        }
        String packageName = Utils.getApp().getPackageName();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setClassName(packageName, PAGE_SOURCE_SERVICE);
        intent.setAction(PAGE_SOURCE_ACTION);
        try {
            // bound records whether the system accepted the request; pageSource stays null until
            // onServiceConnected runs, so takenOver returns false in the meantime.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "plugin bind " + bound + " pkg=" + packageName);
            if (!bound) {
                scheduleRetry();
            }
        } catch (Exception e) {
            bound = false;
            Log.i(TAG, "plugin bind failed " + e.getClass().getSimpleName());
            scheduleRetry();
        }
    }

    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // Fields are read and cleared before unbinding, and unbindService is attempted only if
        // there was a binding or a connected source.
        IIxvaTraPageSource source = pageSource;
        boolean wasBound = bound;
        pageSource = null;
        bound = false;
        if (!wasBound && source == null) {
            return;
        }
        try {
            context.unbindService(connection);
        } catch (Exception e) {
            L.logEF("ms_unbind_page_source", e);
        }
    }

    public boolean takenOver() {
        if (!isKonkaPureChannel()) {
            Log.i(TAG, "plugin request skip channel");
            return false;
        }
        IIxvaTraPageSource source = pageSource;
        if (source == null) {
            Log.i(TAG, "plugin request unbound");
            return false;
        }
        try {
            // An empty string and null are passed; only a result of 0 counts as taken over, and
            // any other code or a RemoteException returns false.
            int result = source.requestOpenPage("", null);
            Log.i(TAG, "plugin request result=" + result);
            return result == 0;
        } catch (RemoteException e) {
            Log.i(TAG, "plugin request remote");
            return false;
        }
    }

    private void scheduleRetry() {
        // With a limit of 5 and a 2000 ms delay, failing binds are retried at most five times,
        // over roughly ten seconds, until a connect resets the count.
        if (closed || !isKonkaPureChannel() || retryCount >= PAGE_SOURCE_RETRY_MAX) {
            return;
        }
        retryCount++;
        handler.postDelayed(this::bind, PAGE_SOURCE_RETRY_DELAY_MS);
    }

    private boolean isKonkaPureChannel() {
        try {
            // A null channel or any exception while reading the config counts as not matching,
            // which turns off binding, retries and requests.
            String channel = InitConfig.getDefault().getChannel();
            return channel != null && CHANNEL_KONKAPURE.equalsIgnoreCase(channel);
        } catch (Exception ignored) {
            return false;
        }
    }
}
