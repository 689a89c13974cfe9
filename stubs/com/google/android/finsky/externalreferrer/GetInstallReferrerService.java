package com.google.android.finsky.externalreferrer;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's install referrer service (com.android.vending, another program on
 * the device, not rebuilt), which the Install Referrer library binds with the action
 * com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE. It speaks the binder contract the
 * library uses: interface IGetInstallReferrerService, call FIRST_CALL_TRANSACTION with a request
 * Bundle (package_name), answered with a Bundle of install_referrer,
 * referrer_click_timestamp_seconds and install_begin_timestamp_seconds. The referrer and click time
 * are set by setReferrer (default: an organic store install, no click); the install begin time is
 * the asked package's first install time unless setReferrer gives one.
 */
public class GetInstallReferrerService extends Service {
    public static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    public static final String ORGANIC = "utm_source=google-play&utm_medium=organic";

    private static String referrer = ORGANIC;
    private static long clickSeconds;
    private static long installBeginSeconds = -1;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
            Bundle details = details(request.getString("package_name"));
            reply.writeNoException();
            reply.writeInt(1);
            details.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }
    };

    /** The referrer the store recorded for the install, the click time and the install begin time (-1: the package's). */
    public static void setReferrer(String value, long clickTimeSeconds, long installBeginTimeSeconds) {
        referrer = value;
        clickSeconds = clickTimeSeconds;
        installBeginSeconds = installBeginTimeSeconds;
    }

    /** Back to an organic install with no click. */
    public static void reset() {
        setReferrer(ORGANIC, 0, -1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Every package gets the same referrer here; the Play Store keeps one per installed app.
     */
    private Bundle details(String packageName) {
        long installBegin = installBeginSeconds;
        if (installBegin < 0) {
            try {
                installBegin = getPackageManager().getPackageInfo(packageName, 0).firstInstallTime / 1000;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                installBegin = 0;
            }
        }
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBegin);
        return details;
    }
}
