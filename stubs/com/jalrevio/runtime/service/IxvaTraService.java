package com.jalrevio.runtime.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ixvatra.plugin.websocket.general.internal.com.jalrevio.runtime.service.launch.IIxvaTraPageSource;

/**
 * Stand-in for the runtime's page source service: requestOpenPage answers 0 (the runtime opens
 * the page) and counts the requests.
 */
public class IxvaTraService extends Service {
    public int requests;

    private final IIxvaTraPageSource.Stub binder = new IIxvaTraPageSource.Stub() {
        @Override
        public int requestOpenPage(String page, String extras) {
            requests++;
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
