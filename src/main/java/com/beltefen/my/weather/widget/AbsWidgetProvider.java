/*
 * Renders home-screen widgets by drawing them in a headless Flutter renderer and pushing the
 * bitmaps into RemoteViews. onUpdate keeps the broadcast alive with goAsync, stores the context,
 * manager and a new renderer in fields, and runs handleUpdate for each id on a worker thread. Each
 * handleUpdate posts the draw to the main-thread handler and blocks on a latch until ten bitmap
 * pushes are done or ten seconds pass. After the last id the renderer is destroyed and the
 * broadcast finished on the main thread. Deleting and disabling widgets prune their saved configs
 * from WidgetConfigStore.
 */
package com.beltefen.my.weather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.beltefen.my.weather.MainActivity;
import com.beltefen.my.weather.R;
import com.beltefen.my.weather.engine.HeadlessRenderer;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract public class AbsWidgetProvider extends AppWidgetProvider {
    private Context context;
    private Handler handler;
    private HeadlessRenderer engine;
    private AppWidgetManager appWidgetManager;
    private PendingResult pendingResult;

    /**
     * Runs on the worker thread; a widget whose size converts to zero pixels is skipped without
     * drawing.
     */
    private void handleUpdate(final int appWidgetId) {
        Log.d("AbsWidgetProvider", ">>handleUpdate: " + appWidgetId);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = engine.dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        int maxHeight = engine.dpToPx(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));

        if (minWidth > 0 && maxHeight > 0) {
            Log.d("AbsWidgetProvider", "handleUpdate " + minWidth + "x" + maxHeight);

            CountDownLatch latch = new CountDownLatch(1);
            WidgetConfigStore widgetConfigStore = WidgetConfigStore.getInstance(context);
            Map<String, Object> conf = widgetConfigStore.getConfig(appWidgetId);

            // First update (post create), reset UI
            if (conf.containsKey("new")) {
                // A new widget first shows the mask with no image until the draw completes.
                updateWidgetView(null, appWidgetId);
            }

            Runnable refreshRunner = new Runnable() {
                // Each run pushes the renderer's current bitmap; ten runs 50 ms apart span about
                // 450 ms, after which the latch releases the worker thread.
                private int postCount = 0;

                @Override
                public void run() {
                    Bitmap bitmap = engine.getBitmap();
                    updateWidgetView(bitmap, appWidgetId);
                    ++postCount;

                    if (postCount >= 10) {
                        latch.countDown();
                    } else {
                        handler.postDelayed(this, 50);
                    }
                }
            };

            MethodChannel.Result resultCallback = new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    // A frame is captured before the first push of its bitmap.
                    engine.captureFrame();
                    Log.d("AbsWidgetProvider", "drawWidget success");
                    refreshRunner.run();
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    Log.e("AbsWidgetProvider", "drawWidget error: " + errorMessage + (errorDetails == null ? "" : errorDetails));
                }

                @Override
                public void notImplemented() {

                }
            };

            // Post flutter task and wait
            handler.post(() -> {
                // Resizing and the channel call run on the main thread while the worker blocks
                // below.
                engine.resize(minWidth, maxHeight);
                MethodChannel methodChannel = new MethodChannel(engine.getMessenger(), "Widget/Dart");

                List<Object> list = new ArrayList<>();
                list.add(conf);
                list.add(minWidth);
                list.add(maxHeight);

                methodChannel.invokeMethod("drawWidget", list, resultCallback);
            });

            try {
                // The timeout result is ignored; the loop moves on to the next id either way.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // If interrupted, a fresh update broadcast is requested for this widget.
                widgetConfigStore.sendUpdateBroadcast(new int[]{appWidgetId}, this.getClass());
            }

            Log.d("AbsWidgetProvider", "<<handleUpdate " + appWidgetId);
        }
    }

    private void updateWidgetView(Bitmap bitmap, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // A null bitmap shows the mask and clears the image.
        views.setViewVisibility(R.id.mask, bitmap == null ? View.VISIBLE : View.GONE);
        views.setImageViewBitmap(R.id.image, bitmap);
        views.setOnClickPendingIntent(R.id.image, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            e.printStackTrace();
        }

        engine.setBitmap(bitmap);
    }

    abstract public String getWidgetType();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A size change triggers a full redraw at the new size.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetConfigStore widgetConfigStore = WidgetConfigStore.getInstance(context);
        widgetConfigStore.removeConfigs(appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        WidgetConfigStore widgetConfigStore = WidgetConfigStore.getInstance(context);
        widgetConfigStore.removeProviderConfigs(this);

        List<Integer> remaining = widgetConfigStore.getWidgetIds();
        if (remaining.isEmpty()) {
            // Once no widgets of any listed provider remain, a renderer with the
            // "scheduleBackgroundTask" entrypoint runs for ten seconds while goAsync keeps the
            // broadcast alive.
            HeadlessRenderer engine = new HeadlessRenderer(context, "scheduleBackgroundTask");
            PendingResult result = super.goAsync();
            new Handler().postDelayed(() -> {
                engine.destroy();
                result.finish();
            }, 10 * 1000);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // goAsync lets the worker outlive onUpdate; finish is called on the main thread after
        // every id is handled.
        pendingResult = super.goAsync();

        handler = new Handler();
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        // These fields are overwritten on every update broadcast.
        this.engine = new HeadlessRenderer(this.context, "widgetMain");

        new Thread(() -> {
            for (int appWidgetId : appWidgetIds) {
                handleUpdate(appWidgetId);
            }

            handler.post(() -> {
                this.engine.destroy();
                pendingResult.finish();
            });
        }).start();
    }
}
