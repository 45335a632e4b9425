/*
 * The reply carries no signature and never depends on the app, unlike the store's service, which
 * signs a reply based on the user's license.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the store's licensing service: reads checkLicense(nonce, packageName, listener)
 * and always answers NOT_LICENSED (0x1) through the listener's verifyLicense.
 */
public class LicensingService extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.enforceInterface("com.android.vending.licensing.ILicensingService");
        long nonce = data.readLong();
        String packageName = data.readString();
        IBinder listener = data.readStrongBinder();
        Parcel answer = Parcel.obtain();
        answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
        answer.writeInt(1);
        answer.writeString("1|" + nonce + "|" + packageName);
        answer.writeString(null);
        listener.transact(IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY);
        answer.recycle();
        return true;
    }
}
