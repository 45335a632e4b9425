package com.unity3d.plugin.downloader.b;

import android.os.Messenger;

/** The download client: what the service reports to. */
public interface n {
    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(int newState);
    void onDownloadProgress(b progress);
}
