package com.unity3d.plugin.downloader.client;

import android.os.Messenger;

/** The download service as the client sees it. */
public interface IDownloaderService {
    /** Hands the service the client's messenger. */
    void onClientUpdated(Messenger client);
}
