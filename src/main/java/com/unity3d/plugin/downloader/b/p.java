package com.unity3d.plugin.downloader.b;

import android.content.Context;
import android.os.Messenger;

/** The client stub: its messenger, and the connection to the service. */
public interface p {
    Messenger a();
    /** Binds the service. */
    void a(Context c);
    /** Unbinds the service. */
    void b(Context c);
}
