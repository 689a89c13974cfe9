package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the Play Store (com.android.vending) with its stand-in install referrer service on the
 * Robolectric device, as the installer of the app. The library answers FEATURE_NOT_SUPPORTED when the service is absent or the
 * store older than 8.3.73 (versionCode 80837300), and SERVICE_UNAVAILABLE when the bind is refused.
 */
public final class PlayStoreRegistration {
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    public static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    /**
     * 83_600_000 is not below 80837300, so the library sees a store new enough.
     */
    public static final int CURRENT_VERSION = 83_600_000;
    /**
     * 80_800_000 is under 80837300, so with this version the library answers
     * FEATURE_NOT_SUPPORTED.
     */
    public static final int OLD_VERSION = 80_800_000;

    private PlayStoreRegistration() {
    }

    /** Installs the store at that version; bindable false makes the device refuse the bind. */
    public static void install(Application app, int versionCode, boolean bindable) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = SERVICE.getPackageName();
        store.versionCode = versionCode;
        packageManager.installPackage(store);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), store.packageName);
        // The service and its filter are registered before the bind, so the action resolves to
        // SERVICE.
        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        GetInstallReferrerService service = Robolectric.setupService(GetInstallReferrerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(new Intent(ACTION)));
        if (!bindable) {
            // This is declared after the binder is registered, so the bind is refused and the
            // library answers SERVICE_UNAVAILABLE.
            shadowOf(app).declareComponentUnbindable(SERVICE);
        }
    }
}
