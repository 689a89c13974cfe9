package com.welsavel.ignite.cl.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.welsavel.ignite.cl.IgniteRemoteService;
import com.welsavel.ignite.cl.IgniteServiceRegistration;
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback;
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig;
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse;
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress;
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse;
import com.welsavel.ignite.cl.aidl.client.models.Progress;
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo;
import com.welsavel.ignite.cl.aidl.client.models.error.Error;
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Ignite client against the stand-in install service, through the calls the game makes. */
@RunWith(RobolectricTestRunner.class)
public class IgniteServiceSdkTest {
    private Application app;
    private final Connection connection = new Connection();

    @Before
    public void setUp() throws Exception {
        IgniteRemoteService.reset();
        app = RuntimeEnvironment.getApplication();
        IgniteServiceRegistration.setClientId(app, "client-22");
    }

    @After
    public void tearDown() {
        IgniteRemoteService.reset();
    }

    private void installService() throws Exception {
        IgniteServiceRegistration.install(app);
    }

    private IIgniteService connect(String secret) {
        IIgniteService service = IgniteServiceSdk.INSTANCE.init(app, secret, "", true);
        service.connect(connection);
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IgniteRemoteService.STEP_MS * steps));
    }

    @Test
    public void connectsListsInventoryAndInstalls() throws Exception {
        installService();
        IgniteRemoteService.setCatalog("com.example.words", "com.example.puzzle");
        connect("secret-1");
        assertEquals(Collections.singletonList("connected"), connection.events);

        Inventory inventory = new Inventory();
        IgniteServiceSdk.INSTANCE.instance().getInventory(inventory, new Bundle(), new Bundle());
        idle();
        assertEquals(Arrays.asList("com.example.words", "com.example.puzzle"), inventory.packages);

        Install install = new Install();
        IgniteServiceSdk.INSTANCE.instance().install("com.example.words", install, new RequestConfig());
        idle();
        advance(10);
        assertEquals(Arrays.asList("scheduled task-3 com.example.words", "started task-3",
                "progress 0 25", "progress 0 50", "progress 0 75", "progress 0 100",
                "progress 1 50", "progress 1 100", "success task-3 com.example.words"), install.events);
        assertTrue(IgniteRemoteService.installedPackages().contains("com.example.words"));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        installService();
        connect("secret-1");
        Install install = new Install();
        IgniteServiceSdk.INSTANCE.instance().install("com.example.words", install, new RequestConfig());
        idle();
        advance(2);
        assertEquals(Arrays.asList("scheduled task-2 com.example.words", "started task-2", "progress 0 25"),
                install.events);

        IgniteServiceSdk.INSTANCE.instance().cancelTask("task-2", new Bundle());
        idle();
        advance(10);
        assertEquals("error 5 Task cancelled task-2 com.example.words", install.events.get(3));
        assertEquals(4, install.events.size());
        assertFalse(IgniteRemoteService.installedPackages().contains("com.example.words"));
    }

    @Test
    public void missingServiceDisconnects() {
        connect("secret-1");
        assertEquals(Collections.singletonList("disconnected Connection failed to unknown reason."),
                connection.events);
    }

    @Test
    public void refusedClientDisconnects() throws Exception {
        installService();
        IgniteRemoteService.setAuthorizationAllowed(false);
        connect("secret-1");
        assertEquals(Collections.singletonList("disconnected Client is not authorised: client-22"),
                connection.events);
    }

    @Test
    public void failureCodeReachesTheCallback() throws Exception {
        installService();
        IgniteRemoteService.setInstallFailure(31, "Not enough storage");
        connect("secret-1");
        Install install = new Install();
        IgniteServiceSdk.INSTANCE.instance().install("com.example.words", install, new RequestConfig());
        idle();
        advance(10);
        assertEquals("progress 1 50", install.events.get(6));
        assertEquals("error 31 Not enough storage task-2 com.example.words", install.events.get(7));
        assertEquals(8, install.events.size());
    }

    @Test
    public void expiredSessionIsRenewed() throws Exception {
        installService();
        connect("secret-1");
        IgniteRemoteService.expireSessions();
        Install install = new Install();
        IgniteServiceSdk.INSTANCE.instance().install("com.example.words", install, new RequestConfig());
        idle();
        advance(10);
        assertEquals("success task-3 com.example.words", install.events.get(install.events.size() - 1));
        // 110003: a session was stored, once on connect and once on renewal
        assertEquals(2, Collections.frequency(IgniteRemoteService.events(), 110003));
    }

    @Test
    public void refusedRenewalReportsTheError() throws Exception {
        installService();
        connect("secret-1");
        IgniteRemoteService.expireSessions();
        IgniteRemoteService.setAuthorizationAllowed(false);
        Install install = new Install();
        IgniteServiceSdk.INSTANCE.instance().install("com.example.words", install, new RequestConfig());
        Inventory inventory = new Inventory();
        IgniteServiceSdk.INSTANCE.instance().getInventory(inventory, new Bundle(), new Bundle());
        idle();
        assertEquals(Collections.singletonList("error 401 Client is not authorised: client-22 null com.example.words"),
                install.events);
        assertEquals(Collections.singletonList("error 401"), inventory.events);
    }

    private static class Connection implements IConnectionCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected(String reason) {
            events.add("disconnected " + reason);
        }
    }

    private static class Inventory implements IResponseCallback<AppsPackagesResponse, Error, Progress> {
        List<String> packages;
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(AppsPackagesResponse response) {
            packages = response.getPackages();
        }

        @Override
        public void onError(Error error) {
            events.add("error " + error.getCode());
        }
    }

    private static class Install implements IResponseCallback<InstallationResponse, InstallationError, InstallationProgress> {
        final List<String> events = new ArrayList<>();

        @Override
        public void onScheduled(TaskInfo info) {
            events.add("scheduled " + info.getTaskId() + " " + info.getApplication().getPackageName());
        }

        @Override
        public void onStart(TaskInfo info) {
            events.add("started " + info.getTaskId());
        }

        @Override
        public void onProgress(InstallationProgress progress) {
            events.add("progress " + progress.getAction() + " " + (int) progress.getValue());
        }

        @Override
        public void onSuccess(InstallationResponse response) {
            events.add("success " + response.getTaskId() + " " + response.getApplication().getPackageName());
        }

        @Override
        public void onError(InstallationError error) {
            String pkg = error.getApplication() == null ? null : error.getApplication().getPackageName();
            events.add("error " + error.getCode() + " " + error.getMessage() + " " + error.getTaskId() + " " + pkg);
        }
    }
}
