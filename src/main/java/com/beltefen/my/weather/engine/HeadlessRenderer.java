/*
 * Wraps a Flutter engine that has no view and runs one Dart entrypoint. Callers set the surface
 * size with resize, reach the Dart side through getMessenger, and read frames with getBitmap,
 * which first pulls the engine's newest frame. The kept bitmap is shared by captureFrame,
 * getBitmap and setBitmap, and a bitmap set by setBitmap, null included, lasts only until the
 * engine has a frame to return. resume and pause pass the app's lifecycle on, and destroy ends the
 * engine.
 */
package com.beltefen.my.weather.engine;

import android.content.Context;
import android.graphics.Bitmap;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Runs one Dart entrypoint in a Flutter engine that has no view, and hands back the frames the
 * engine draws at the size that resize gives.
 */
public class HeadlessRenderer {
    private final Context context;
    private final FlutterEngine flutterEngine;
    private Bitmap bitmap;

    public HeadlessRenderer(Context context, String entrypoint) {
        this.context = context;
        flutterEngine = new FlutterEngine(context);
        flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint("flutter_assets", entrypoint));
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 80 dp at density 2.75 gives 220 px, and 3 dp at density 1.5
        // gives 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public void resize(int width, int height) {
        flutterEngine.getRenderer().surfaceChanged(width, height);
    }

    public BinaryMessenger getMessenger() {
        return flutterEngine.getDartExecutor();
    }

    /**
     * Keeps the engine's latest frame; the kept bitmap stays while the engine has drawn none.
     */
    public void captureFrame() {
        Bitmap frame = flutterEngine.getRenderer().getBitmap();
        if (frame != null) {
            bitmap = frame;
        }
    }

    /**
     * The engine's latest frame, or the kept bitmap when it has drawn none.
     */
    public Bitmap getBitmap() {
        captureFrame();
        return bitmap;
    }

    /**
     * The bitmap now shown by the caller; null drops the kept frame.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void resume() {
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    public void pause() {
        flutterEngine.getLifecycleChannel().appIsPaused();
    }

    public void destroy() {
        flutterEngine.destroy();
    }
}
