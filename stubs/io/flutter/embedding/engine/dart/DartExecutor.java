// Stand-in for the Flutter engine's DartExecutor and for the app's Dart side that it runs (no
// registry serves Flutter). Entrypoint "widgetMain" answers "drawWidget" on "Widget/Dart" by
// drawing a plain picture of the config it is sent: a background in the config's color and
// opacity, and a square in the colour of the widget type. Messages are handled, and answered, on
// the main thread, as the engine does.
package io.flutter.embedding.engine.dart;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** Background by the config's "color". */
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFF37474F};
    /** Mark by the config's "type": Time, Week, Cities, notification bar. */
    private static final int[] TYPE_COLORS = {Color.WHITE, Color.YELLOW, Color.RED, Color.CYAN};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FlutterRenderer renderer;
    private String entrypoint;

    public DartExecutor(FlutterRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Only records the name here; Flutter's starts running the entrypoint at once.
     */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoint = dartEntrypoint.dartEntrypointFunctionName;
    }

    /** The engine is gone: later messages reach no Dart code and get no answer. */
    public void detach() {
        entrypoint = null;
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        handler.post(() -> {
            if (entrypoint == null) {
                return;
            }
            if (!"widgetMain".equals(entrypoint) || !"Widget/Dart".equals(channel) || !"drawWidget".equals(method)) {
                result.notImplemented();
                return;
            }
            try {
                drawWidget((Map<String, Object>) ((List<?>) arguments).get(0));
            } catch (RuntimeException e) {
                result.error("drawWidget", e.toString(), null);
                return;
            }
            result.success(null);
        });
    }

    private void drawWidget(Map<String, Object> conf) {
        int type = TYPE_COLORS[Integer.parseInt((String) conf.get("type"))];
        int color = COLORS[Integer.parseInt(String.valueOf(conf.getOrDefault("color", "0")))];
        int opacity = Integer.parseInt(String.valueOf(conf.getOrDefault("opacity", "0")));
        if (opacity < 0 || opacity > 10) {
            throw new IllegalArgumentException("opacity " + opacity);
        }

        // Opacity is the transparency step of the background: 0 opaque, 10 clear.
        Bitmap frame = renderer.newFrame();
        frame.eraseColor(color & 0xFFFFFF | (255 - 25 * opacity) << 24);
        int side = Math.min(frame.getWidth(), frame.getHeight()) / 2;
        int left = (frame.getWidth() - side) / 2;
        int top = (frame.getHeight() - side) / 2;
        int[] mark = new int[side * side];
        Arrays.fill(mark, type);
        frame.setPixels(mark, 0, side, left, top, side, side);
        renderer.render(frame);
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        /**
         * pathToBundle is dropped here; Flutter's DartEntrypoint keeps it so the engine can find
         * the Dart bundle.
         */
        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
