package com.welsavel.ignite.cl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the stand-in install service on the Robolectric device: an app whose service answers the
 * bind action (the client SDK reads its CLIENT_ID from the game's manifest). The packages it
 * installs are put on the device.
 */
public final class IgniteServiceRegistration {
    public static final String ACTION = "com.welsavel.ignite.cl.IgniteRemoteService";
    public static final ComponentName SERVICE =
            new ComponentName("com.welsavel.ignite.service", IgniteRemoteService.class.getName());

    private IgniteServiceRegistration() {
    }

    public static IgniteRemoteService install(Application app) throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Registered before any bind, so an intent with ACTION resolves to SERVICE and returns
        // this instance's binder.
        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        IgniteRemoteService service = Robolectric.setupService(IgniteRemoteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(new Intent(ACTION)));
        // Each package the service installs is added to the shadow package manager with its
        // applicationInfo, so later lookups by that name find it.
        IgniteRemoteService.setDevice(packageName -> {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            packageManager.installPackage(info);
        });
        // This is the same instance whose binder the bind returns.
        return service;
    }
}
