/*
 * Holds the two byte counts unpacked from one progress message; total is always above zero when
 * one is sent.
 */
package com.unity3d.plugin.downloader.client;

/** Download progress sent to the client: total = bytes in all, done = bytes so far. */
public class DownloadProgressInfo {
    public long total, done;

    public DownloadProgressInfo(long total, long done) {
        this.total = total;
        this.done = done;
    }
}
