package com.unity3d.plugin.downloader.b;

/** Download progress sent to the client: a = bytes in all, b = bytes so far. */
public class b {
    public long a, b;

    public b(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
