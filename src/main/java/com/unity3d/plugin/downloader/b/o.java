package com.unity3d.plugin.downloader.b;

import android.os.Messenger;

/** The download service as the client sees it. */
public interface o {
    /** Hands the service the client's messenger. */
    void a(Messenger client);
}
