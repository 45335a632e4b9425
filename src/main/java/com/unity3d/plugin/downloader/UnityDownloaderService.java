package com.unity3d.plugin.downloader;

import com.unity3d.plugin.downloader.service.DownloaderService;

/** The app's download service, which startOBB names. */
public class UnityDownloaderService extends DownloaderService {
}
