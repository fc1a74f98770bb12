/*
 * Persists per-widget config maps in the private "widgets" preferences as one Base64 string of a
 * Java-serialized map keyed by widget id, and sends update broadcasts to widget providers. Every
 * load decodes the whole map and drops ids that no listed provider holds any more. Every save or
 * removal loads, changes and rewrites the whole map with a blocking commit. getConfig creates and
 * saves a default entry marked "new" for unknown ids and fills in the type code from the widget's
 * provider class.
 */
package com.beltefen.my.weather.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ApplySharedPref")
public class WidgetConfigStore {
    private static WidgetConfigStore instance = null;

    /**
     * Only these providers are scanned for live ids: configs of widgets from any other provider
     * are dropped on every load, and requestUpdate's broadcast-to-all never reaches them.
     */
    public static final Class<? extends AbsWidgetProvider>[] PROVIDER_CLASSES = new Class[]{
            WeekWidgetProvider.class,
            CitiesWidgetProvider.class,
            TimeWidgetProvider.class,
    };

    private final Context context;
    private final SharedPreferences prefs;

    private WidgetConfigStore(Context context) {
        // The application context is kept, so the shared instance holds no receiver or activity
        // context.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    public static WidgetConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetConfigStore(context);
        }

        return instance;
    }

    private Map<Integer, Map<String, Object>> decodeConfigs(String value) throws IOException {
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))) {
            // ClassNotFoundException is rewrapped as IOException so callers handle a single
            // failure type.
            return (Map<Integer, Map<String, Object>>) stream.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private String encodeConfigs(Map<Integer, Map<String, Object>> map) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
            stream.writeObject(map);
            stream.flush();
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        }
    }

    public List<Integer> getWidgetIds() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<Integer> ids = new ArrayList<>();
        for (Class<? extends AbsWidgetProvider> cls : PROVIDER_CLASSES) {
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, cls))) {
                ids.add(appWidgetId);
            }
        }

        return ids;
    }

    /**
     * Existing entries come back as a freshly decoded copy, so edits persist only through
     * saveConfig. A new entry is saved as a copy, so the returned map keeps "new" while the stored
     * one loses it. If the type lookup fails, the entry is removed and the returned map has no
     * "type".
     */
    public synchronized Map<String, Object> getConfig(int id) {
        boolean newConf = false;
        Map<String, Object> conf = loadConfigs().get(id);
        if (conf == null) {
            conf = new HashMap<>();
            conf.put("new", true);
            conf.put("id", id);

            newConf = true;
        }

        String widgetType = getWidgetType(id);
        if (!widgetType.isEmpty()) {
            conf.put("type", widgetType);

            if (newConf)
                saveConfig(new HashMap<>(conf));
        } else {
            removeConfigs(new int[]{id});
        }

        return conf;
    }

    public void removeProviderConfigs(AbsWidgetProvider provider) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, provider.getClass());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        removeConfigs(appWidgetIds);
    }

    public void requestUpdate(Integer id) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null or INVALID id sends updates to every listed provider that has widgets. Otherwise
        // only the provider owning that id gets one; an id no widget holds any more gets none.
        if (id == null || id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            for (Class<? extends AbsWidgetProvider> cls : PROVIDER_CLASSES) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
                if (appWidgetIds.length > 0) {
                    sendUpdateBroadcast(appWidgetIds, cls);
                }
            }
        } else {
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(id);
            if (appWidgetInfo != null)
                sendUpdateBroadcast(new int[]{id}, appWidgetInfo.provider);
        }
    }

    public synchronized void saveConfig(Map<String, Object> conf) {
        Map<Integer, Map<String, Object>> configs = loadConfigs();
        // Strips "new" from the caller's own map; "id" must hold an Integer or the cast throws.
        conf.remove("new");
        configs.put((Integer) conf.get("id"), conf);
        storeConfigs(configs);
    }

    /**
     * Ids with no entry are ignored; the map is rewritten even when nothing was removed.
     */
    public void removeConfigs(int[] appWidgetIds) {
        Map<Integer, Map<String, Object>> configs = loadConfigs();
        for (int appWidgetId : appWidgetIds) {
            configs.remove(appWidgetId);
        }
        storeConfigs(configs);
    }

    public void sendUpdateBroadcast(int[] appWidgetIds, ComponentName componentName) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Targets the given component explicitly, which may be any provider, listed or not.
        intent.setComponent(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public void sendUpdateBroadcast(int[] appWidgetIds, Class<? extends AbsWidgetProvider> cls) {
        if (cls == null)
            return;

        Intent intent = new Intent(context.getApplicationContext(), cls);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Instantiates the widget's provider reflectively to read its code, e.g. a WeekWidgetProvider
     * widget gives "1". Any failure, such as no provider info for the id, returns "".
     */
    public String getWidgetType(int appWidgetId) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            Class<?> cls = Class.forName(appWidgetInfo.provider.getClassName());
            return ((AbsWidgetProvider) cls.newInstance()).getWidgetType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * With nothing stored an empty map is returned; a string that fails to decode also yields an
     * empty map, and the next store writes over the old string.
     */
    public synchronized Map<Integer, Map<String, Object>> loadConfigs() {
        Map<Integer, Map<String, Object>> configs = new HashMap<>();

        String infoStr = prefs.getString("configs", null);
        if (infoStr == null)
            return configs;

        try {
            configs = decodeConfigs(infoStr);
            // Remove obsoleted configs
            List<Integer> ids = getWidgetIds();
            // Iterates over a copy of the keys so removal does not disturb the loop.
            for (Integer id : new ArrayList<>(configs.keySet())) {
                if (!ids.contains(id)) {
                    configs.remove(id);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return configs;
    }

    public synchronized void storeConfigs(Map<Integer, Map<String, Object>> configs) {
        try {
            prefs.edit()
                    .putString("configs", encodeConfigs(configs))
                    .commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
