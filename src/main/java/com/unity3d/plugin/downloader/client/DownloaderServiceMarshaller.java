/*
 * Wraps the service's messenger: onClientUpdated sends it one empty message whose replyTo is the
 * client's messenger, and the service adopts that as its report target.
 */
package com.unity3d.plugin.downloader.client;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    /** The service behind the messenger it handed back on binding. */
    public static IDownloaderService createProxy(final Messenger service) {
        return client -> {
            Message m = Message.obtain();
            m.replyTo = client;
            try {
                service.send(m);
            } catch (RemoteException e) {
                // A dead service is only logged, and the client then gets no reports.
                Log.d("UnityOBB", "service gone", e);
            }
        };
    }
}
