/*
 * Shows the Flutter UI in an activity that reuses the engine kept by FlutterBridge instead of
 * creating its own. launch stores a message in a static field and starts the activity, and once
 * the engine is configured that message goes out over the message channel. Lifecycle callbacks
 * report psUtil route events to Dart and notify GameSpecific. Focus gains reapply the full-screen
 * system UI flags.
 */
package in.mellavo.common.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import in.mellavo.GameSpecific;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;

public class FlutterViewActivity extends FlutterActivity {
    /**
     * True from onResume until onStop. onPause leaves it set.
     */
    public static boolean isMovingToFlutter = false;
    /**
     * Static, so a later launch overwrites a message that has not been sent yet. It is read in
     * configureFlutterEngine.
     */
    private static String pendingMessage;

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private static void attachHost(Activity activity) {
    }

    public static void setFocusHandled(boolean handled) {
    }

    public static void launch(Context context, String message) {
        // The message is stored before the activity starts because the new instance reads it from
        // this static field, not from the intent.
        pendingMessage = message;
        safeStartActivity(context, new Intent(context, FlutterViewActivity.class));
        Log.i("FlutterBridge", "About to send to flutter - ");
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        Log.i("FlutterBridge", "About to send to flutter 1 - ");
        // Sent as non-immediate so it goes over the message channel instead of launching this
        // activity again. It is dropped if the channels are not ready yet.
        if (pendingMessage != null && pendingMessage != "") {
            FlutterBridge.sendDataToFlutterModule(pendingMessage, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FlutterBridge.isSessionOpen())
            attachHost(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("FlutterBridge", "About to send to flutter start - ");
        // Lifecycle route events go through sendRouteEvent, so any sent before the Dart handshake
        // are dropped.
        FlutterBridge.sendRouteEvent("psUtil", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isMovingToFlutter = false;
        FlutterBridge.sendRouteEvent("psUtil", "onStop");
        GameSpecific.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FlutterBridge.sendRouteEvent("psUtil", "onRestart");

        // On restart, the activity either closes when GameSpecific asks for a game restart or
        // resets the stored background time to 0.
        if (GameSpecific.shouldGameRestart()) {
            this.finish();
        } else
            GameSpecific.setActivityBackgroundTime(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FlutterBridge", "About to send to flutter resume - ");
        isMovingToFlutter = true;
        FlutterBridge.sendRouteEvent("psUtil", "onResume");
        // Dart also gets a GameSpecific callback on each resume, separate from the route event
        // above.
        GameSpecific.sendCallBack("psUtilObj.flutterAppResume", "");
        // The app open and shared data fetch run only when PSUtil.isActualAppResume() is true.
        if (PSUtil.isActualAppResume()) {
            Analytics.setAppOpen();
            GameSpecific.onResume();
        }
        Analytics.sendReport("Flutter resumed");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("FlutterBridge", "About to send to flutter pause - ");
        FlutterBridge.sendRouteEvent("psUtil", "onPause");
        GameSpecific.sendCallBack("psUtilObj.flutterAppPause", "");
        // Pause is reported to Dart twice, once as a route event and once as a callback, and only
        // then does GameSpecific run its own pause handling.
        GameSpecific.onPause();
        Analytics.sendReport("Flutter paused");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied on every focus gain, not only once on create.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Nullable
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        Log.i("FlutterBridge", "About to send to flutter provideFlutterEngine - ");

        // Returns the engine attached through FlutterBridge.setActivity, which may be null if
        // attach has not run yet.
        return FlutterBridge.flutterEngine;
    }

    // logs the call through SafeDK, then starts the activity when an intent is given
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
