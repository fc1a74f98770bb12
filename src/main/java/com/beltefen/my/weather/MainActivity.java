package com.beltefen.my.weather;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The app's screens, drawn by the Flutter engine.
 */
public class MainActivity extends FlutterActivity {
}
