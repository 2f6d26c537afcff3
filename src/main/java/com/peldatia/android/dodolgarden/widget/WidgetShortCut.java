/*
 * Shows a home-screen widget per instance that acts as a shortcut to one stored plant. Each
 * update, and every broadcast the provider receives, runs every widget id through updateAllWidget.
 * It resolves the id to a plant index from PreferenceWidget, turning a pending telephone number
 * into an index once through GardenDBHandler. updateWidget then picks a layout by widget type,
 * loads the plant and points a tap at the call dialog or, when no plant exists, at the
 * configuration screen. Deleting widgets removes their stored indexes.
 */
package com.peldatia.android.dodolgarden.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

public class WidgetShortCut extends AppWidgetProvider {
	private static final String TAG = "WidgetShortCut";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] mWidgetIds) {

        super.onUpdate(context, appWidgetManager, mWidgetIds);
        Log.d(TAG, "onUpdate()");
        
        updateAllWidget(context, appWidgetManager, mWidgetIds);
    }
    
    private void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] mWidgetIds)
    {
    	// Returns quietly when any argument is null, so onReceive can pass along whatever
    	// getAppWidgetIds gives.
    	if(mWidgetIds == null || appWidgetManager == null || context == null)
    		return;
    	
        final int N = mWidgetIds.length;
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        PreferenceWidget pref = new PreferenceWidget(context);
        for (int i=0; i<N; i++)
        {
      	    int appWidgetId = mWidgetIds[i];
      	    
      	    int widgetIndex = 0;
      	    // A non-empty stored telephone number wins over the stored index: it is looked up in
      	    // the database, saved as the widget's index and then blanked, so later updates read
      	    // the index directly.
      	    String telNumber = pref.getWidgetTelNumber(appWidgetId);
      	    if(telNumber.length() != 0){
      	    	GardenDBHandler db = new GardenDBHandler(context);
      	    	widgetIndex = db.loadIndexByTelNumber(telNumber);
      	    	pref.setWidgetIndex(appWidgetId, widgetIndex);
      	    	pref.setWidgetTelNumber(appWidgetId, "");
      	    }else
      	    	widgetIndex = pref.getWidgetIndex(appWidgetId);

      	    int widgetType = pref.getWidgetType(appWidgetId);

      	    // A negative index skips the widget, so its current views are left untouched.
      	    if(widgetIndex >= 0)
      	    	updateWidget(context, appWidgetManager, appWidgetId, widgetIndex, widgetType);
      	}
    }

    @Override
    public void onDeleted(Context context, int[] mWidgetIds) {
    	// Each deleted id has its stored index removed before the ids reach the base class.
    	final int N = mWidgetIds.length;
    	
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++)
        {
      	    int appWidgetId = mWidgetIds[i];
            PreferenceWidget pref = new PreferenceWidget(context);
            pref.removeWidgetIndex(appWidgetId);            
        }
        super.onDeleted(context, mWidgetIds);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast, not just update broadcasts, refreshes all of this provider's widgets;
        // the base class then dispatches the intent, so an update broadcast refreshes them again
        // through onUpdate.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
        		WidgetShortCut.class.getName());
        int[] mWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        updateAllWidget(context, appWidgetManager, mWidgetIds);

        super.onReceive(context, intent);
    }
    
    private static PendingIntent buildCallIntent(Context context, int appWidgetId, int index, String telNumber) {
        Intent intent = new Intent(context, WidgetDialogActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("tell_num", telNumber);

        // The widget id is the request code, giving each widget its own pending intent;
        // FLAG_CANCEL_CURRENT replaces an earlier one so the extras always match the current
        // plant.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    private static PendingIntent buildConfigIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ShortCutWidgetConfigure.class);
        intent.putExtra("widget_index", appWidgetId);

        // FLAG_UPDATE_CURRENT keeps the existing pending intent for this widget id but refreshes
        // its extra.
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, 
    		int appWidgetId , int widgetIndex, int type) {
    	
    	Log.d(TAG, "updateWidget() " + widgetIndex + ", type : " + type);
    	
        RemoteViews views;
        // Only types 1 to 3 get their own layouts; any other type value falls back to the type-0
        // layout.
        switch (type) {
        case ShortCutWidgetConfigure.WIDGET_TYPE_1:
            views = new RemoteViews(context.getPackageName(), R.layout.widget_type_1);
            break;
        case ShortCutWidgetConfigure.WIDGET_TYPE_2:
            views = new RemoteViews(context.getPackageName(), R.layout.widget_type_2);
            break;
        case ShortCutWidgetConfigure.WIDGET_TYPE_3:
            views = new RemoteViews(context.getPackageName(), R.layout.widget_type_3);
            break;
        default:
            views = new RemoteViews(context.getPackageName(), R.layout.widget_type_0);
            break;
        }

        GardenDBHandler db = new GardenDBHandler(context);
        PlantBase plant = db.loadPlant(widgetIndex);
        int resId = -1;
        String alias;
        if (plant == null) {
            // No plant stored: tapping opens the widget configuration
            views.setOnClickPendingIntent(R.id.layout_widget_shortcut, buildConfigIntent(context, appWidgetId));
            // With no plant the alias is blank, and resId stays -1 for the image view.
            alias = "";
            views.setViewVisibility(R.id.widget_setting, View.VISIBLE);
            views.setViewVisibility(R.id.widget_plant, View.GONE);
        } else {
            views.setOnClickPendingIntent(R.id.layout_widget_shortcut,
                    buildCallIntent(context, appWidgetId, widgetIndex, plant.getTelnumber()));
            views.setViewVisibility(R.id.widget_setting, View.GONE);
            views.setViewVisibility(R.id.widget_plant, View.VISIBLE);
            alias = plant.getAlias();
            // Types other than 0 and 1 show the large icon; types 0 and 1 show the small one.
            if (type != ShortCutWidgetConfigure.WIDGET_TYPE_0 && type != ShortCutWidgetConfigure.WIDGET_TYPE_1)
                resId = plant.getLargeIcon();
            else
                resId = plant.getIcon();
        }
        views.setTextViewText(R.id.text_alias, alias);
        views.setImageViewResource(R.id.img_plant, resId);
        // The views are rebuilt from scratch on each call and replace the widget's whole content.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
