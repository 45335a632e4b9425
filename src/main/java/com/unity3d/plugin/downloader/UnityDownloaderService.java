package com.unity3d.plugin.downloader;

import com.unity3d.plugin.downloader.c.j;

/** The app's download service, which startOBB names. */
public class UnityDownloaderService extends j {
}
