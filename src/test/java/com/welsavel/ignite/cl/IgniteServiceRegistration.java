package com.welsavel.ignite.cl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the stand-in install service on the Robolectric device: an app whose service answers the
 * bind action, and the CLIENT_ID meta-data the client SDK reads from the game's manifest.
 */
public final class IgniteServiceRegistration {
    public static final String ACTION = "com.welsavel.ignite.cl.IgniteRemoteService";
    public static final ComponentName SERVICE =
            new ComponentName("com.welsavel.ignite.service", IgniteRemoteService.class.getName());

    private IgniteServiceRegistration() {
    }

    public static void setClientId(Application app, String clientId) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ApplicationInfo info = packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("com.welsavel.ignite.aidl.CLIENT_ID", clientId);
    }

    public static IgniteRemoteService install(Application app) throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        IgniteRemoteService service = Robolectric.setupService(IgniteRemoteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.onBind(new Intent(ACTION)));
        return service;
    }
}
