package app.mediation;

import io.flutter.app.FlutterApplication;

/**
 * Application class of the Flutter game.
 */
public class FlutterGameApplication extends FlutterApplication {
}
