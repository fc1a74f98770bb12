// Stand-in for the Flutter engine's FlutterActivity (no registry serves Flutter): a plain
// activity; the engine that would draw the app's screens in it is not rebuilt here.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
