/*
 * Widget provider that reports type code "1" to the config store.
 */
package com.beltefen.my.weather.widget;

public class WeekWidgetProvider extends AbsWidgetProvider {
    @Override
    public String getWidgetType() {
        return "1";
    }
}
