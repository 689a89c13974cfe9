/*
 * Hosts the Flutter engine and connects it to the game's shared code. It forwards lifecycle,
 * intent, activity-result and permission events to PSUtil, GameSpecific and PSNotifPermAndroid. It
 * also starts the install-referrer connection and the Ignite service on create and shuts the
 * service down on destroy.
 */
package in.mellavo.wordsearch;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.support.IgniteManager;

import in.mellavo.GameSpecific;
import in.mellavo.common.InstallReferrer;
import in.mellavo.common.PSNotifPermAndroid;
import in.mellavo.common.PSUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The launcher activity: hosts the Flutter engine, hands it to the shared code and forwards the
 * activity's lifecycle to it.
 */
public class MainActivity extends FlutterActivity {
    /**
     * This is static, so the value is shared by every instance and outlives a recreated activity
     * within the same process.
     */
    private static long backGroundTime = 0;

    public static void setBackGroundTime(long time) {
        backGroundTime = time;
    }

    public static long getBackGroundTime() {
        return backGroundTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FlutterActivity builds its engine inside super.onCreate and calls configureFlutterEngine
        // from there. So PSUtil.init runs before the lines below, and getFlutterEngine at the end
        // has an engine to return.
        super.onCreate(savedInstanceState);
        GameSpecific.setActivity(this);
        PSUtil.setCurrentActivity(this);
        PSUtil.onCreate(savedInstanceState);
        new InstallReferrer().startConnection(this);
        IgniteManager.initService(this);
        GameSpecific.handleIntent(getIntent(), getFlutterEngine());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        PSUtil.init(this, flutterEngine);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PSUtil.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PSUtil.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUtil.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PSUtil.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PSUtil.onStop();
    }

    @Override
    protected void onDestroy() {
        // The shared code is notified and the Ignite service shut down while the activity is still
        // alive, before super tears it down.
        PSUtil.onDestroy();
        PSUtil.removeActivity(this);
        IgniteManager.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        PSUtil.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent);
        PSUtil.handleNewIntent(intent);
        GameSpecific.handleIntent(intent, getFlutterEngine());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PSUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 3225 are forwarded. An empty grant array, as from a
        // cancelled request, reports false, as does a denial of the first permission.
        if (requestCode == 3225) {
            PSNotifPermAndroid.callBackOnRequestPermissionResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
