/*
 * The stub's handler calls these on the main thread: first the service's messenger on binding,
 * then state codes and byte counts.
 */
package com.unity3d.plugin.downloader.client;

import android.os.Messenger;

/** The download client: what the service reports to. */
public interface IDownloaderClient {
    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(int newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
