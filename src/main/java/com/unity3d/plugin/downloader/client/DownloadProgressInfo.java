package com.unity3d.plugin.downloader.client;

/** Download progress sent to the client: a = bytes in all, b = bytes so far. */
public class DownloadProgressInfo {
    public long a, b;

    public DownloadProgressInfo(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
