/*
 * Builds the client end of the link. A main-looper handler turns the service's STATE and PROGRESS
 * messages into client callbacks, and a service connection hands the bound service's messenger to
 * onServiceConnected. Reports arrive only after connect binds the service and the client passes
 * getMessenger to it, because the service reports to whatever replyTo it last received.
 */
package com.unity3d.plugin.downloader.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    /** Message codes the service sends: a state in arg1, or progress in the data's "total" and "done". */
    public static final int STATE = 1, PROGRESS = 2;

    public static IStub createStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Any message that is not STATE is read as progress; a missing key reads as 0.
                if (m.what == STATE) {
                    client.onDownloadStateChanged(m.arg1);
                } else {
                    client.onDownloadProgress(new DownloadProgressInfo(m.getData().getLong("total"), m.getData().getLong("done")));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            boolean bound;

            public Messenger getMessenger() {
                return messenger;
            }

            public void connect(Context c) {
                // The bindService result is kept so that disconnect unbinds only a real binding,
                // since unbinding a connection that is not bound throws.
                bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (bound) {
                    c.unbindService(connection);
                }
                // Cleared on every call, so a second disconnect does nothing.
                bound = false;
            }
        };
    }
}
