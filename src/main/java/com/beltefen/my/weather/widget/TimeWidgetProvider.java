/*
 * Widget provider that reports type code "0" to the config store.
 */
package com.beltefen.my.weather.widget;

public class TimeWidgetProvider extends AbsWidgetProvider {
    @Override
    public String getWidgetType() {
        return "0";
    }
}
