/*
 * Checks the license with the store, then downloads the main expansion file. onStartCommand
 * reports state 2, posts an indeterminate notification and binds the licensing service. On
 * connecting, a one-way check is sent; its answer arrives on listener, which on code 0 reads
 * FILE_URL1 and runs download on a new thread. download streams into a .tmp file, renames it into
 * place and calls end, which sends the final state, cancels the notification and stops the
 * service. The download thread writes state, total and done, and the main thread reads them when a
 * client registers through messenger.
 */
package com.unity3d.plugin.downloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.plugin.downloader.client.DownloaderClientMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Downloads the main expansion file. Its states are the codes the client's switch reads:
 * 1 idle, 2 fetching URL, 3 connecting, 4 downloading, 5 completed, 15 unlicensed,
 * 16 fetching URL failed, 19 failed.
 */
public abstract class DownloaderService extends Service {
    static final String LICENSING = "com.android.vending.licensing.ILicensingService";
    static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";

    /**
     * Last state sent, replayed to clients that register late; volatile because the download
     * thread writes it.
     */
    volatile int state = 1;
    /**
     * total stays -1 when the server gives no usable length, and sendProgress then sends nothing;
     * it also sends nothing while total is 0, before any download.
     */
    volatile long total, done;
    volatile Messenger client;
    PendingIntent pendingIntent;

    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // Any message registers its replyTo, whatever its code; state and progress are then
            // replayed so that a client joining midway catches up.
            client = m.replyTo;
            sendState(state);
            sendProgress();
        }
    });

    final ServiceConnection licensing = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Parcel p = Parcel.obtain();
            try {
                p.writeInterfaceToken(LICENSING);
                p.writeLong(new SecureRandom().nextLong());
                p.writeString(getPackageName());
                p.writeStrongBinder(listener);
                // One-way with a null reply, so this returns at once and the answer comes as a
                // separate call on listener; any failure ends in 16.
                service.transact(IBinder.FIRST_CALL_TRANSACTION, p, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                end(16);
            } finally {
                p.recycle();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** verifyLicense(int responseCode, String signedData, String signature) */
    final Binder listener = new Binder() {
        // All transaction codes are handled alike: the signature is left unread, and the licensing
        // binding is dropped once one answer is in. Code 1 ends in 15, and any other nonzero code
        // ends in 16.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(LISTENER);
            int responseCode = data.readInt();
            String signedData = data.readString();
            unbindService(licensing);
            if (responseCode == 0) {
                // signedData is code|nonce|package|versionCode|userId|timestamp:EXTRAS
                final String url = Uri.parse("?" + signedData.substring(signedData.indexOf(':') + 1)).getQueryParameter("FILE_URL1");
                new Thread(() -> download(url)).start();
            } else {
                end(responseCode == 1 ? 15 : 16);
            }
            return true;
        }
    };

    /** main.<versionCode>.<packageName>.obb in the shared storage's obb folder of the package. */
    public static File expansionFile(Context c) throws Exception {
        String name = c.getPackageName();
        int version = c.getPackageManager().getPackageInfo(name, 0).versionCode;
        // E.g. package a.b at versionCode 7 gives Android/obb/a.b/main.7.a.b.obb under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name + "/main." + version + "." + name + ".obb");
    }

    /** 0 when the expansion file is there; else starts serviceClass and returns 1. */
    public static int startDownloadServiceIfRequired(Context c, PendingIntent pendingIntent, Class<?> serviceClass) throws Exception {
        // Only existence counts, so even an empty file passes. A partial download never has this
        // name, because it is written under .tmp and renamed only when complete.
        if (expansionFile(c).exists()) {
            return 0;
        }
        c.startService(new Intent(c, serviceClass).putExtra("pendingIntent", pendingIntent));
        return 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pendingIntent = intent.getParcelableExtra("pendingIntent");
        sendState(2);
        notifyProgress(-1);
        // A false result, as when the store's licensing service is absent, ends the service at
        // once in 16; the package is set because the intent names only an action.
        if (!bindService(new Intent(LICENSING).setPackage("com.android.vending"), licensing, BIND_AUTO_CREATE)) {
            end(16);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Fetches url into the expansion file; run off the main thread. */
    void download(String url) {
        File tmp = null;
        try {
            File target = expansionFile(this);
            tmp = new File(target.getPath() + ".tmp");
            sendState(3);
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Any other status, such as 404, ends in 19 through the catch, which also removes the
            // .tmp file.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            // getContentLength gives -1 when the length is unknown or beyond int range; progress
            // then goes unreported and the notification stays indeterminate.
            total = http.getContentLength();
            done = 0;
            target.getParentFile().mkdirs();
            sendState(4);
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                // percent starts at -1 so that the first chunk is reported when total is known;
                // with total unknown, now stays -1 and no report is ever made.
                int percent = -1, count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Long arithmetic keeps done * 100 from overflowing. E.g. total 20000 read in
                    // chunks of 8192 gives 40, 81, then 100, and a report is sent only when the
                    // whole percent changes.
                    int now = total > 0 ? (int) (done * 100 / total) : -1;
                    if (now != percent) {
                        percent = now;
                        sendProgress();
                        notifyProgress(percent);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("rename failed");
            }
            end(5);
        } catch (Exception e) {
            Log.d("UnityOBB", "download failed", e);
            if (tmp != null) {
                tmp.delete();
            }
            end(19);
        }
    }

    void end(int newState) {
        sendState(newState);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        stopSelf();
    }

    /** An ongoing notification with the progress (-1: not known yet) that opens the game. */
    void notifyProgress(int percent) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist from API 26, where a notification without one is not shown; creating the
        // same channel again just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("obb", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("obb");
        }
        manager.notify(1, builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
                .setProgress(100, percent, percent < 0).setContentIntent(pendingIntent).build());
    }

    void sendState(int newState) {
        state = newState;
        send(Message.obtain(null, DownloaderClientMarshaller.STATE, newState, 0));
    }

    void sendProgress() {
        if (total > 0) {
            Message m = Message.obtain(null, DownloaderClientMarshaller.PROGRESS);
            Bundle data = new Bundle();
            data.putLong("total", total);
            data.putLong("done", done);
            m.setData(data);
            send(m);
        }
    }

    void send(Message m) {
        if (client != null) {
            try {
                client.send(m);
            } catch (RemoteException e) {
                Log.d("UnityOBB", "client gone", e);
            }
        }
    }
}
