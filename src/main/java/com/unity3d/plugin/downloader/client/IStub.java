/*
 * Client end of the binding: call connect before expecting onServiceConnected, and hand
 * getMessenger to the service to receive reports.
 */
package com.unity3d.plugin.downloader.client;

import android.content.Context;
import android.os.Messenger;

/** The client stub: its messenger, and the connection to the service. */
public interface IStub {
    Messenger getMessenger();
    /** Binds the service. */
    void connect(Context c);
    /** Unbinds the service. */
    void disconnect(Context c);
}
