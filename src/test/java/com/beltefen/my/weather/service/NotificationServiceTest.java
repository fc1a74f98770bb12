/*
 * Tests NotificationService on Robolectric's paused main looper, where time passes only when a
 * test idles it. start sends a start command with the FORCE extra through one controller, and
 * idleFor moves the clock so the service's posted draws and timers run. Bitmaps are read by
 * inflating the posted notification's RemoteViews and taking the ImageViews' drawables. Draws are
 * counted from the service's log lines.
 */
package com.beltefen.my.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.beltefen.my.weather.MainActivity;
import com.beltefen.my.weather.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Application app;
    private NotificationManager notifications;
    private ServiceController<NotificationService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        controller = Robolectric.buildService(NotificationService.class).create();
    }

    void start(boolean force) {
        // withIntent swaps the controller's intent, so repeated starts on one controller each
        // carry their own FORCE value.
        controller.withIntent(new Intent(app, NotificationService.class).putExtra("FORCE", force)).startCommand(0, 1);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Notification shown() {
        return shadowOf(notifications).getNotification(80000);
    }

    View content(Notification notification) {
        return notification.contentView.apply(app, null);
    }

    static Bitmap image(View content, int id) {
        return ((BitmapDrawable) ((ImageView) content.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void drawsTheWidgetIntoItsNotificationEveryFiveMinutesUntilStopped() {
        start(false);
        assertNotNull(notifications.getNotificationChannel("notify_widget"));
        assertEquals(80000, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(View.VISIBLE, content(shadowOf(controller.get()).getLastForegroundNotification()).findViewById(R.id.mask).getVisibility());

        // 600 ms lets the draw posted on the main looper run and answer.
        idleFor(600);
        Notification drawn = shown();
        View content = content(drawn);
        assertEquals(View.GONE, content.findViewById(R.id.mask).getVisibility());
        // The shorter side of Robolectric's 320 x 470 display, by 80 dp at density 1, in halves.
        Bitmap left = image(content, R.id.left_img);
        Bitmap right = image(content, R.id.right_img);
        assertEquals(160, left.getWidth());
        assertEquals(80, left.getHeight());
        assertEquals(160, right.getWidth());
        // The type "3" mark is centred, so each half holds a part of it.
        assertEquals(Color.CYAN, left.getPixel(159, 40));
        assertEquals(Color.CYAN, right.getPixel(0, 40));
        // Left (0, 0) and right (159, 0) are the picture's two outer top corners, both background,
        // so they must match.
        assertEquals(left.getPixel(0, 0), right.getPixel(159, 0));

        // 0.6 s plus 299 s is 299.6 s, just under the five-minute redraw, so the same Notification
        // still shows; two more seconds reach 301.6 s, and a new one replaces it.
        idleFor(299_000);
        assertSame(drawn, shown());
        idleFor(2_000);
        assertNotSame(drawn, shown());

        controller.destroy();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Ten minutes on, the stopped service has posted nothing and its notification is gone.
        idleFor(600_000);
        assertNull(shown());
    }

    static long draws() {
        // Counts the service's log lines, tag NotificationService, whose message is exactly
        // drawWidget success.
        return ShadowLog.getLogsForTag("NotificationService").stream().filter(log -> log.msg.equals("drawWidget success")).count();
    }

    @Test
    public void startWhileDrawingDrawsOnlyWhenForced() {
        start(false);
        shadowOf(Looper.getMainLooper()).idle();

        // The draw under way still shows; the start itself draws nothing.
        start(false);
        idleFor(1_000);
        assertEquals(View.GONE, content(shown()).findViewById(R.id.mask).getVisibility());
        assertEquals(1, draws());

        start(false);
        shadowOf(Looper.getMainLooper()).idle();
        start(true);
        shadowOf(Looper.getMainLooper()).idle();
        // From 1 to 3: one draw for each of the last two starts, the forced one included.
        assertEquals(3, draws());
    }

    @Test
    public void tapOnNotificationOpensTheApp() throws Exception {
        start(false);

        shown().contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
