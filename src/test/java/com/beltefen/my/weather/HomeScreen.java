/*
 * Base for tests that play the launcher and the system around the app's widget providers. setUp
 * runs before every test, clears WidgetConfigStore's singleton and takes a fresh application and
 * widget-manager shadow. addWidget then installs a provider, binds the next id and stores a dp
 * size as its options. Broadcasts go ordered to one provider with a final receiver that sets a
 * flag, and send drives the main looper until that flag is set or 15 seconds of wall time pass.
 * image reads the bitmap a provider put in a widget's R.id.image.
 */
package com.beltefen.my.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.beltefen.my.weather.widget.WidgetConfigStore;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays the home screen and the system for the app under Robolectric: widgets, their sizes and
 * the broadcasts Android sends to their providers.
 */
public abstract class HomeScreen {
    protected Application app;
    protected AppWidgetManager manager;
    protected ShadowAppWidgetManager shadowManager;
    private int nextId = 1;

    @Before
    public void setUp() throws Exception {
        // The store keeps the first application it is given; each test has a new one.
        java.lang.reflect.Field instance = WidgetConfigStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        shadowManager = shadowOf(manager);
    }

    /** Puts a widget of the provider on the home screen, as the launcher does. */
    public int addWidget(Class<?> provider, int widthDp, int heightDp) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowManager.addInstalledProvider(info);
        // JUnit builds a new instance per test, so ids start at 1 in each test and rise by one per
        // widget.
        int id = nextId++;
        shadowManager.bindAppWidgetId(id, info.provider);
        manager.updateAppWidgetOptions(id, size(widthDp, heightDp));
        return id;
    }

    public static Bundle size(int widthDp, int heightDp) {
        Bundle options = new Bundle();
        // Only min width and max height are set, so these two keys carry the size: size(200, 100)
        // gives a 200 x 100 px image at Robolectric's density 1.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        return options;
    }

    /** Sends the broadcast Android sends; true once the provider has finished it. */
    public boolean send(Intent intent, Class<?> provider) throws InterruptedException {
        AtomicBoolean finished = sendOrdered(intent, provider);
        idleUntil(finished::get, 15_000);
        return finished.get();
    }

    /**
     * Ordered, so that the last receiver tells when the provider has finished; Robolectric hands
     * an update to every provider, one after the other, whatever the component.
     */
    public AtomicBoolean sendOrdered(Intent intent, Class<?> provider) {
        AtomicBoolean finished = new AtomicBoolean();
        app.sendOrderedBroadcast(intent.setComponent(new ComponentName(app, provider)), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.set(true);
            }
        }, null, 0, null, null);
        return finished;
    }

    public boolean update(Class<?> provider, int... ids) throws InterruptedException {
        return send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids), provider);
    }

    public static void idleUntil(BooleanSupplier done, int maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper runs only when idled, so each pass advances it 10 ms to deliver
            // posted replies, then sleeps 2 ms of real time for work on other threads. The loop
            // ends on the condition or the deadline without saying which.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    public Bitmap image(int id) {
        ImageView image = shadowManager.getViewFor(id).findViewById(R.id.image);
        // Null while the provider has set no drawable; for an id with no view at all, getViewFor
        // gives null and this throws.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
}
