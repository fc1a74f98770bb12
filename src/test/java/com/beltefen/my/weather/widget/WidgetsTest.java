/*
 * Tests the three widget providers and WidgetConfigStore through HomeScreen's launcher. The
 * engine's drawWidget answer paints a background from the config's color and opacity and a centred
 * square in the widget type's colour. Each test places widgets, sends the broadcast Android would,
 * waits for the provider to finish, then reads the widget views, images, mask and saved configs.
 * resize stores new options and sends the options-changed broadcast, and centre reads the middle
 * pixel, where the square lies.
 */
package com.beltefen.my.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.beltefen.my.weather.HomeScreen;
import com.beltefen.my.weather.MainActivity;
import com.beltefen.my.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends HomeScreen {
    boolean resize(Class<?> provider, int id, int widthDp, int heightDp) throws InterruptedException {
        // Stored first, so a provider reading the manager's options gets the new size; the
        // broadcast carries the same size in its extras.
        manager.updateAppWidgetOptions(id, size(widthDp, heightDp));
        return send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(widthDp, heightDp)), provider);
    }

    int maskVisibility(int id) {
        return shadowManager.getViewFor(id).findViewById(R.id.mask).getVisibility();
    }

    static int centre(Bitmap bitmap) {
        // The square is half the shorter side and centred, so the middle pixel falls in it. At 200
        // x 100 the side is 50, spanning x 75 to 124 and y 25 to 74, which holds (100, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void updateDrawsEachWidgetOfItsTypeAtItsSize() throws Exception {
        int time = addWidget(TimeWidgetProvider.class, 200, 100);
        int week = addWidget(WeekWidgetProvider.class, 300, 150);
        int cities = addWidget(CitiesWidgetProvider.class, 250, 120);

        // Until the engine answers, the new widget shows its mask.
        AtomicBoolean finished = sendOrdered(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{time}), TimeWidgetProvider.class);
        shadowOf(Looper.getMainLooper()).idle();
        // idle starts the update, but the views are built on another thread, so the loop waits up
        // to 500 x 10 ms = 5 s of real time for the first view.
        for (int i = 0; i < 500 && shadowManager.getViewFor(time) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, maskVisibility(time));
        assertNull(image(time));
        idleUntil(finished::get, 15_000);
        assertTrue(finished.get());
        assertTrue(update(WeekWidgetProvider.class, week));
        assertTrue(update(CitiesWidgetProvider.class, cities));

        Bitmap timeImage = image(time);
        assertEquals(200, timeImage.getWidth());
        assertEquals(100, timeImage.getHeight());
        assertEquals(300, image(week).getWidth());
        assertEquals(150, image(week).getHeight());
        assertEquals(View.GONE, maskVisibility(week));
        // White, yellow and red are the mark colours of types 0, 1 and 2, the types saved below
        // for Time, Week and Cities.
        assertEquals(Color.WHITE, centre(timeImage));
        assertEquals(Color.YELLOW, centre(image(week)));
        assertEquals(Color.RED, centre(image(cities)));
        // The corner lies outside the square and shows the background, not the mark.
        assertNotEquals(timeImage.getPixel(0, 0), centre(timeImage));

        WidgetConfigStore store = WidgetConfigStore.getInstance(app);
        assertEquals("0", store.loadConfigs().get(time).get("type"));
        assertEquals("1", store.loadConfigs().get(week).get("type"));
        assertEquals("2", store.loadConfigs().get(cities).get("type"));
    }

    @Test
    public void widgetWithoutSizeIsSkippedAndOthersDrawn() throws Exception {
        int unsized = addWidget(TimeWidgetProvider.class, 0, 0);
        int sized = addWidget(TimeWidgetProvider.class, 100, 50);

        assertTrue(update(TimeWidgetProvider.class, unsized, sized));

        // The unsized widget gets no view and no config, while the sized one in the same broadcast
        // is still drawn.
        assertNull(shadowManager.getViewFor(unsized));
        assertFalse(WidgetConfigStore.getInstance(app).loadConfigs().containsKey(unsized));
        assertEquals(100, image(sized).getWidth());
    }

    @Test
    public void configTheEngineCannotDrawLeavesWidgetAsItWasAndFinishes() throws Exception {
        int id = addWidget(WeekWidgetProvider.class, 100, 50);
        Map<String, Object> conf = new HashMap<>();
        conf.put("id", id);
        // Color 9 is past the four background colours, so drawWidget throws
        // ArrayIndexOutOfBoundsException and the call answers with an error.
        conf.put("color", "9");
        WidgetConfigStore.getInstance(app).saveConfig(conf);

        // The options broadcast reaches this provider alone; the engine's error leaves it waiting
        // its full ten seconds.
        assertTrue(resize(WeekWidgetProvider.class, id, 100, 50));

        // No view was ever set: the widget had not been drawn, and the failed draw set nothing.
        assertNull(shadowManager.getViewFor(id));
    }

    @Test
    public void resizedWidgetIsDrawnAgainAtItsNewSize() throws Exception {
        int id = addWidget(CitiesWidgetProvider.class, 100, 50);
        assertTrue(update(CitiesWidgetProvider.class, id));

        assertTrue(resize(CitiesWidgetProvider.class, id, 180, 90));

        assertEquals(180, image(id).getWidth());
        assertEquals(90, image(id).getHeight());
    }

    @Test
    public void deletedWidgetForgetsItsConfig() throws Exception {
        int kept = addWidget(TimeWidgetProvider.class, 100, 50);
        int deleted = addWidget(TimeWidgetProvider.class, 100, 50);
        WidgetConfigStore store = WidgetConfigStore.getInstance(app);
        store.getConfig(kept);
        // getConfig stores a config for each id, so both are present before the delete.
        store.getConfig(deleted);

        assertTrue(send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted), TimeWidgetProvider.class));

        assertEquals(Set.of(kept), store.loadConfigs().keySet());
    }

    @Test
    public void disabledProviderDropsItsConfigsAndKeepsOthers() throws Exception {
        int time = addWidget(TimeWidgetProvider.class, 100, 50);
        int week = addWidget(WeekWidgetProvider.class, 100, 50);
        WidgetConfigStore store = WidgetConfigStore.getInstance(app);
        store.getConfig(time);
        store.getConfig(week);

        // Widgets remain, so no background task holds the broadcast.
        assertTrue(send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED), TimeWidgetProvider.class));

        assertEquals(Set.of(week), store.loadConfigs().keySet());
    }

    @Test
    public void lastWidgetGoneRunsBackgroundTaskForTenSeconds() throws Exception {
        // No widgets exist in this test, so disabling the Week provider runs its background task,
        // which holds the ordered broadcast.
        AtomicBoolean finished = sendOrdered(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED), WeekWidgetProvider.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_900));
        assertFalse(finished.get());
        // 9.9 s of looper time falls short of ten seconds and 200 ms more passes it, so the task
        // is timed on the looper clock, not wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(finished.get());
    }

    @Test
    public void storeKeepsConfigsOfWidgetsProvidersHold() throws Exception {
        int time = addWidget(TimeWidgetProvider.class, 100, 50);
        int cities = addWidget(CitiesWidgetProvider.class, 100, 50);
        WidgetConfigStore store = WidgetConfigStore.getInstance(app);

        Map<String, Object> conf = store.getConfig(time);
        assertEquals(true, conf.get("new"));
        assertEquals(time, conf.get("id"));
        assertEquals("0", conf.get("type"));
        conf.put("color", "2");
        store.saveConfig(conf);

        // An id no provider owns gets no type, and its config is dropped on load.
        Map<String, Object> stray = store.getConfig(99);
        assertFalse(stray.containsKey("type"));
        store.saveConfig(stray);
        assertFalse(store.loadConfigs().containsKey(99));
        assertEquals("", store.getWidgetType(99));
        assertEquals("2", store.getWidgetType(cities));
        // The expected order is 2 then 1, cities' id before time's though time was added first, so
        // the list is not in ascending id order.
        assertEquals(Arrays.asList(cities, time), store.getWidgetIds());

        // Another instance reads the same preferences; the new marker is not kept.
        setUp();
        // setUp dropped the singleton, so this new instance reads the saved configs from
        // SharedPreferences.
        store = WidgetConfigStore.getInstance(app);
        Map<String, Object> saved = store.loadConfigs().get(time);
        assertEquals("2", saved.get("color"));
        assertFalse(saved.containsKey("new"));
        assertEquals("2", store.getConfig(time).get("color"));

        store.removeConfigs(new int[]{time});
        assertTrue(store.loadConfigs().isEmpty());

        // A value under configs in preferences widgets that is not a saved map reads as no
        // configs, not an exception.
        app.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit().putString("configs", "not a map").commit();
        assertTrue(store.loadConfigs().isEmpty());
    }

    @Test
    public void requestUpdateBroadcastsToProvidersWithWidgets() {
        int weekId = addWidget(WeekWidgetProvider.class, 100, 50);
        int timeId = addWidget(TimeWidgetProvider.class, 100, 50);
        WidgetConfigStore store = WidgetConfigStore.getInstance(app);

        store.requestUpdate(null);
        store.requestUpdate(AppWidgetManager.INVALID_APPWIDGET_ID);
        store.requestUpdate(timeId);
        store.requestUpdate(99);

        StringBuilder sent = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.getAction());
            sent.append(intent.getComponent().getShortClassName()).append(Arrays.toString(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
        }
        String week = ".widget.WeekWidgetProvider[" + weekId + "]", time = ".widget.TimeWidgetProvider[" + timeId + "]";
        // null and INVALID_APPWIDGET_ID each update every provider holding widgets, Week then
        // Time. timeId updates its provider alone, and 99, owned by none, sends nothing.
        assertEquals(week + time + week + time + time, sent.toString());
    }

    @Test
    public void tapOnWidgetOpensTheApp() throws Exception {
        int id = addWidget(TimeWidgetProvider.class, 100, 50);
        assertTrue(update(TimeWidgetProvider.class, id));

        shadowManager.getViewFor(id).findViewById(R.id.image).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from that intent checks that MainActivity starts from it and does
        // not finish at once.
        assertFalse(org.robolectric.Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }
}
