/*
 * Stores per-widget settings in the private "garden_widget" SharedPreferences, keyed by app widget
 * id. "plant_<id>" holds the pot index, "plant_type_<id>" the design type and "garden_<id>" a
 * telephone number. Every setter commits synchronously.
 */
package com.peldatia.android.dodolgarden.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceWidget {
    private SharedPreferences pref;

    private static final String PREF_NAME = "garden_widget";
    private static final String WIDGET_PRFIX = "plant_";
    private static final String WIDGET_TYPE = "type_";
    private static final String WIDGET_PRFIX_OLD = "garden_";

    public PreferenceWidget(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int getWidgetType(int widgetId) {
        // Returns 0 when no type was saved, the same as the first design.
        return pref.getInt(WIDGET_PRFIX + WIDGET_TYPE + Integer.toString(widgetId), 0);
    }

    public void setWidgetIndex(int widgetId, int index) {
        pref.edit().putInt(WIDGET_PRFIX + Integer.toString(widgetId), index).commit();
    }

    public int getWidgetIndex(int widgetId) {
        // Returns -1 when the widget has no pot assigned.
        return pref.getInt(WIDGET_PRFIX + Integer.toString(widgetId), -1);
    }

    public void setWidgetType(int widgetId, int type) {
        pref.edit().putInt(WIDGET_PRFIX + WIDGET_TYPE + Integer.toString(widgetId), type).commit();
    }

    /**
     * Clears the index and type keys but leaves the "garden_<id>" number entry in place.
     */
    public void removeWidgetIndex(int widgetId) {
        pref.edit().remove(WIDGET_PRFIX + Integer.toString(widgetId)).commit();
        pref.edit().remove(WIDGET_PRFIX + WIDGET_TYPE + Integer.toString(widgetId)).commit();
    }

    public String getWidgetTelNumber(int widgetId) {
        // Returns an empty string when no number was stored.
        return pref.getString(WIDGET_PRFIX_OLD + Integer.toString(widgetId), "");
    }

    public void setWidgetTelNumber(int widgetId, String tel) {
        pref.edit().putString(WIDGET_PRFIX_OLD + Integer.toString(widgetId), tel).commit();
    }
}
