/*
 * Widget provider that reports type code "2" to the config store.
 */
package com.beltefen.my.weather.widget;

public class CitiesWidgetProvider extends AbsWidgetProvider {
    @Override
    public String getWidgetType() {
        return "2";
    }
}
