/*
 * Under Robolectric nothing happens by itself: the service's and licensing binders are registered
 * by hand, onStartCommand is called with the recorded start intent, and the paused main looper
 * delivers messages only when the polling loop idles it. On a device, Android does all three
 * itself.
 */
package com.tallerex.buddyfight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.licensing.LicensingService;
import com.fenlatra.unityzip.zipper;
import com.unity3d.plugin.downloader.UnityDownloaderService;
import com.unity3d.plugin.downloader.UnityDownloaderTest;
import com.unity3d.plugin.downloader.service.DownloaderService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the game engine host: plays Android's part (the service, binding, the main
 * looper) and the game's calls. mvn -q test -Dtest=GameHost [-Dobb=FILE] [-Dout=DIR]
 * [-Dzip=FILE -Dfiles=A,B]
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        File expansion = DownloaderService.expansionFile(app);
        if (System.getProperty("obb") != null) {
            expansion.getParentFile().mkdirs();
            Files.copy(Paths.get(System.getProperty("obb")), expansion.toPath());
        }
        UnityDownloaderService service = Robolectric.buildService(UnityDownloaderService.class).create().get();
        ShadowApplication android = shadowOf(app);
        android.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UnityDownloaderService.class),
                new ComponentName(app, UnityDownloaderService.class), service.onBind(null));
        android.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), new LicensingService());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean started = UnityDownloaderTest.startOBB(activity);
        System.out.println("startOBB: " + started);
        if (started) {
            service.onStartCommand(android.getNextStartedService(), 0, 1);
        }
        for (long end = System.currentTimeMillis() + 60000; started && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("ratio: " + UnityDownloaderTest.getDownloadRatio() + " result: " + UnityDownloaderTest.getResult());
            if (UnityDownloaderTest.getResult() != 0) {
                break;
            }
        }
        UnityDownloaderTest.Finalize();

        String out = System.getProperty("out");
        if (out != null && expansion.exists()) {
            zipper unzip = new zipper();
            unzip.unzipAsync(expansion.getPath(), out);
            while (unzip.getUnzipAsyncResult() == 0) {
                Thread.sleep(100);
            }
            System.out.println("unzip: " + unzip.getUnzipAsyncResult());
            Files.walk(Paths.get(out)).forEach(System.out::println);
        }
        String zip = System.getProperty("zip");
        if (zip != null) {
            zipper.zip(zip, System.getProperty("files").split(","));
            new ZipFile(zip).stream().forEach(e -> System.out.println("entry: " + e.getName()));
        }
    }
}
