package in.mellavo;

import io.flutter.app.FlutterApplication;

//All Flutter host apps will have this class extend the FlutterApplication
public class GameSpecificApplication extends FlutterApplication {
}
