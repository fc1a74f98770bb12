/*
 * Places three widgets at distinct dp sizes and has each provider draw its own. It prints each
 * image's size with the widget's stored config and saves the image as a PNG. It then starts the
 * notification service and saves both halves of its notification. Last, it taps a widget and the
 * notification, builds the activity each tap started and prints its class. PNGs go under target/,
 * which must already exist, as FileOutputStream creates no folders.
 */
package com.beltefen.my.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.beltefen.my.weather.service.NotificationService;
import com.beltefen.my.weather.widget.CitiesWidgetProvider;
import com.beltefen.my.weather.widget.TimeWidgetProvider;
import com.beltefen.my.weather.widget.WeekWidgetProvider;
import com.beltefen.my.weather.widget.WidgetConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Runs the app as a person uses it, Robolectric playing the device: puts a widget of each
 * provider on the home screen, shows the notification-bar widget, taps both, and writes what
 * they show to target/*.png. Not part of the test run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends HomeScreen {
    @Test
    public void run() throws Exception {
        int[] ids = {
                addWidget(TimeWidgetProvider.class, 250, 110),
                addWidget(WeekWidgetProvider.class, 320, 180),
                addWidget(CitiesWidgetProvider.class, 250, 250),
        };
        // Each update blocks until its provider has finished or 15 seconds pass. The result is not
        // checked, so an unfinished draw stops the run with an exception when its image is read
        // below.
        update(TimeWidgetProvider.class, ids[0]);
        update(WeekWidgetProvider.class, ids[1]);
        update(CitiesWidgetProvider.class, ids[2]);
        for (int id : ids) {
            Bitmap image = image(id);
            System.out.println("widget " + id + " config " + WidgetConfigStore.getInstance(app).loadConfigs().get(id)
                    + " image " + image.getWidth() + "x" + image.getHeight() + " -> " + write(image, "widget-" + id));
        }

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time lets the drawn notification be posted; 80000 is the id it is
        // posted under.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(80000);
        service.destroy();
        // The Notification already read keeps its RemoteViews after the service is destroyed;
        // apply inflates them so the ImageViews' drawables can be read.
        View content = notification.contentView.apply(app, null);
        for (String half : new String[]{"left", "right"}) {
            ImageView view = content.findViewById(half.equals("left") ? R.id.left_img : R.id.right_img);
            Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
            System.out.println("notification " + half + " image " + image.getWidth() + "x" + image.getHeight()
                    + " -> " + write(image, "notification-" + half));
        }

        shadowManager.getViewFor(ids[0]).findViewById(R.id.image).performClick();
        System.out.println("tap on widget " + ids[0] + " started " + launch());
        notification.contentIntent.send();
        System.out.println("tap on notification started " + launch());
    }

    private String launch() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // If the tap started nothing, intent is null and this throws; a component that is not an
        // Activity fails at asSubclass.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get().getClass().getName();
    }

    private static String write(Bitmap image, String name) throws Exception {
        String path = "target/" + name + ".png";
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
