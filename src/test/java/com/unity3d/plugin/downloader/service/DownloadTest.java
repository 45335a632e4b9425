/*
 * Runs the download service with UnityDownloaderTest under Robolectric. The service is built
 * in-process and its binder is registered for its explicit intent, so startOBB's binding reaches
 * it directly. The paused main looper delivers messages to the client only when a test idles it.
 * getResult is expected to read 0 while pending, 1 after success and -1 after failure.
 */
package com.unity3d.plugin.downloader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.licensing.LicensingService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.plugin.downloader.UnityDownloaderService;
import com.unity3d.plugin.downloader.UnityDownloaderTest;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Application app = RuntimeEnvironment.getApplication();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Only created here; onStartCommand runs only where a test calls it with the intent that
     * startOBB recorded.
     */
    UnityDownloaderService service = Robolectric.buildService(UnityDownloaderService.class).create().get();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    File expansion;

    @Before
    public void bindService() throws Exception {
        expansion = DownloaderService.expansionFile(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnityDownloaderService.class),
                new ComponentName(app, UnityDownloaderService.class), service.onBind(null));
    }

    @Test
    public void presentExpansionFileNeedsNoDownload() throws Exception {
        expansion.getParentFile().mkdirs();
        expansion.createNewFile();
        // false means the file is present, so no service start is recorded.
        assertFalse(UnityDownloaderTest.startOBB(activity));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedLicenceFails() {
        // LicensingService answers every check with code 1, which the service turns into state 15.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DownloaderService.LICENSING).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), new LicensingService());
        assertTrue(UnityDownloaderTest.startOBB(activity));
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        looper.idle();
        assertEquals(-1, UnityDownloaderTest.getResult());
        // Finalize is expected to reset the result to 0.
        UnityDownloaderTest.Finalize();
        assertEquals(0, UnityDownloaderTest.getResult());
    }

    @Test
    public void fullStorageFails() {
        assertTrue(UnityDownloaderTest.startOBB(activity));
        looper.idle();
        ((DownloaderService) service).sendState(17);
        looper.idle();
        assertEquals(-1, UnityDownloaderTest.getResult());
    }

    int download(String path) throws Exception {
        byte[] body = new byte[20000];
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/obb", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        assertTrue(UnityDownloaderTest.startOBB(activity));
        looper.idle();
        // Calls download directly on its own thread, skipping the license step, as the listener
        // would.
        Thread worker = new Thread(() -> ((DownloaderService) service).download("http://127.0.0.1:" + server.getAddress().getPort() + path));
        worker.start();
        worker.join(10000);
        server.stop(0);
        int ratio = 0;
        // Tasks run one at a time so that the ratio can be sampled between progress messages; idle
        // would leave only the final value to read.
        while (!looper.isIdle()) {
            looper.runOneTask();
            ratio = Math.max(ratio, UnityDownloaderTest.getDownloadRatio());
        }
        if (expansion.exists()) {
            assertArrayEquals(body, Files.readAllBytes(expansion.toPath()));
        }
        return ratio;
    }

    @Test
    public void downloadWritesTheExpansionFile() throws Exception {
        assertEquals(100, download("/obb"));
        assertEquals(1, UnityDownloaderTest.getResult());
        assertTrue(expansion.exists());
        assertFalse(UnityDownloaderTest.startOBB(activity));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // No context is bound at /missing, so the server answers 404, and the service ends in 19
        // and deletes the .tmp file.
        download("/missing");
        assertEquals(-1, UnityDownloaderTest.getResult());
        assertFalse(expansion.exists());
    }
}
