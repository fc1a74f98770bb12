/*
 * Keeps an ongoing foreground notification whose custom view shows an image drawn by a headless
 * Flutter renderer. Each start command creates the renderer if there is none (plus, on Android O
 * and later, the channel and a placeholder foreground notification), then posts the refresh
 * runnable on the main-thread handler. The runnable sizes the renderer and asks Dart to draw over
 * the "Widget/Dart" channel. Its success callback waits 500 ms, puts the bitmap into the
 * notification, pauses the renderer and schedules the next run five minutes later. The refreshing
 * flag, shared by the runnable and its callbacks, keeps draws from overlapping.
 */
package com.beltefen.my.weather.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.beltefen.my.weather.MainActivity;
import com.beltefen.my.weather.R;
import com.beltefen.my.weather.engine.HeadlessRenderer;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationService extends Service {
    private Handler handler;
    private HeadlessRenderer engine;
    /**
     * Set from the start of a draw until its callback ends; while it is set, runs of the refresher
     * return at once.
     */
    private boolean refreshing = false;

    /**
     * A null bitmap leaves the layout as inflated, with the mask showing; otherwise the bitmap's
     * two halves fill the image views and the mask is hidden.
     */
    private Notification buildNotification(Bitmap bitmap) {
        Log.d("NotificationService", "buildNotification");
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notify);

        if (bitmap != null) {
            // The rendered image is split into a left and a right half
            Bitmap left = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
            // With an odd width the last column is dropped: a 1081 px image gives two 540 px
            // halves starting at x 0 and x 540.
            Bitmap right = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
            contentView.setImageViewBitmap(R.id.left_img, left);
            contentView.setImageViewBitmap(R.id.right_img, right);
            contentView.setViewVisibility(R.id.mask, View.GONE);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "notify_widget");
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mBuilder.setShowWhen(false);
        // Ongoing with no auto-cancel, so the user cannot swipe it away and tapping it opens the
        // activity without dismissing it.
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.clearActions();
        // Each five-minute re-notify under id 80000 replaces the content without alerting again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setCustomContentView(contentView);

        return mBuilder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the main thread, so the runnable and all callbacks run there and
        // the refreshing flag needs no locking.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.d("NotificationService", "Destroy");
        // Clears both a queued refresh and a queued post-draw read, so neither touches the
        // renderer after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        engine.destroy();
        engine = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NotificationService", "Start");
        // The renderer is null only until the first start command after creation.
        if (engine == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(this);
                NotificationChannel channel = new NotificationChannel("notify_widget", "\u901a\u77e5\u680f\u6302\u4ef6", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);

                // The placeholder uses the same id 80000 that later draws notify with, so they
                // replace it.
                startForeground(80000, buildNotification(null));
            }

            engine = new HeadlessRenderer(this, "widgetMain");
        }
        // Drops any pending refresh, so each start command leaves only one queued run. A pending
        // post-draw read stays, so a draw under way still shows and clears the guard.
        handler.removeCallbacks(refreshRunner);
        // A FORCE start clears the guard, so the run posted next draws even if an earlier draw's
        // callback never arrived.
        if (intent != null && intent.getBooleanExtra("FORCE", false))
            refreshing = false;

        handler.post(refreshRunner);

        return super.onStartCommand(intent, flags, startId);
    }

    private final Runnable refreshRunner = new Runnable() {
        private final MethodChannel.Result resultCallback = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Log.d("NotificationService", "drawWidget success");

                handler.postDelayed(() -> {
                    NotificationManagerCompat manager = NotificationManagerCompat.from(NotificationService.this);
                    manager.notify(80000, buildNotification(engine.getBitmap()));
                    engine.pause();

                    // Clears every queued message, including refreshes posted by start commands
                    // meanwhile, leaving exactly one refresh 300 * 1000 ms (five minutes) away.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(refreshRunner, 300 * 1000);

                    refreshing = false;
                }, 500);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.e("NotificationService", "drawWidget error: " + errorMessage + (errorDetails == null ? "" : errorDetails));
                refreshing = false;
            }

            @Override
            public void notImplemented() {
                refreshing = false;
            }
        };

        @Override
        public void run() {
            Log.d("NotificationService", "mRefreshRunner start " + refreshing);
            if (refreshing) {
                return;
            }
            refreshing = true;

            engine.resume();

            DisplayManager displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            Point displaySize = new Point();
            display.getRealSize(displaySize);

            // Width is the shorter screen edge, so a 1080x2340 screen gives 1080 in either
            // orientation; height is 80 dp converted to pixels.
            engine.resize(Math.min(displaySize.x, displaySize.y), engine.dpToPx(80));

            MethodChannel methodChannel = new MethodChannel(engine.getMessenger(), "Widget/Dart");
            List<Object> list = new ArrayList<>();
            Map<String, Object> conf = new HashMap<>();
            // One fixed config with id 0; apart from id, every value goes to Dart as a string.
            conf.put("id", 0);
            conf.put("type", "3");
            conf.put("color", "1");
            conf.put("opacity", "0");
            list.add(conf);
            methodChannel.invokeMethod("drawWidget", list, resultCallback);
        }
    };
}
