// Stand-in for the Flutter engine's renderer (no registry serves Flutter): it keeps the surface
// size and the last frame that the Dart side drew.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;

public class FlutterRenderer {
    private int width;
    private int height;
    private Bitmap frame;

    public void surfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A new frame at the surface size, for the Dart side to draw on. */
    public Bitmap newFrame() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Flutter's renderer has no such method; here the Dart side hands its frame over through it.
     */
    public void render(Bitmap frame) {
        this.frame = frame;
    }

    /** The last frame drawn, or null before the first. */
    public Bitmap getBitmap() {
        return frame;
    }
}
