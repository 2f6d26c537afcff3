/*
 * Lets the user pick a pot and a design for a home-screen widget. It runs either as the system's
 * widget configuration step, with the id in EXTRA_APPWIDGET_ID, or when reopened from an existing
 * widget, with the id in "widget_index". Plants load into a grid in the sort order saved in
 * PreferenceData. The four type buttons set designType. Tapping a pot calls selectPot, which saves
 * index and type through PreferenceWidget, redraws via WidgetShortCut, then returns a result or
 * sends the task back.
 */
package com.peldatia.android.dodolgarden.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.peldatia.android.dodolgarden.PotsAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.activity.SortPopupActivity;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class ShortCutWidgetConfigure extends Activity implements View.OnClickListener {

    /**
     * The sort popup saves its choice in preferences. onResume rereads sortBy and sortOrder and
     * reloads the grid, so the new order shows on return.
     */
    public static final int CODE_SORT_POPUP = 13347;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Context context;

    private GridView gridPots;
    private PotsAdapter potsAdapter;
    private int sortBy, sortOrder;
    private ImageButton btnSortPopup;

    /**
     * These values equal the buttons' positions in btnWidgetType, so a button's position is the
     * design type it selects.
     */
    public static final int WIDGET_TYPE_0 = 0;
    public static final int WIDGET_TYPE_1 = 1;
    public static final int WIDGET_TYPE_2 = 2;
    public static final int WIDGET_TYPE_3 = 3;

    private int designType = 0;

    private PreferenceData pref;

    private Button[] btnWidgetType;

    private ArrayList<PlantBase> plantList = new ArrayList<PlantBase>();

    private boolean fromWidget = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // -1 means no "widget_index" extra, which is treated as a launch by the system to
        // configure a new widget.
        int widgetIndex = intent.getIntExtra("widget_index", -1);

        context = getApplicationContext();
        pref = new PreferenceData(context);
        designType = pref.getLastWidgetDesign();

        // ----- show dialog from my widget - start -----
        if (widgetIndex == -1) {
            Bundle extras = intent.getExtras();
            // Setting CANCELED first means backing out without choosing makes the host discard the
            // new widget.
            setResult(RESULT_CANCELED);

            if (extras != null) {
                mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

        } else {
            // Reopened from an existing widget: the extra carries that widget's id and no result
            // is expected.
            fromWidget = true;
            mAppWidgetId = widgetIndex;
        }
        // ----- show dialog from my widget - finish -----

        setContentView(R.layout.activity_widget_configure);

        matchingResources();

        updateWidgetType();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sortBy = pref.getSortBy();
        sortOrder = pref.getSortOrder();
        loadPots();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);

        super.onStop();
    }

    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this, StaticData.getFlurryKey());
        super.onStart();
    }

    private void matchingResources() {
        gridPots = (GridView) findViewById(R.id.grid_pots);
        potsAdapter = new PotsAdapter(context);
        potsAdapter.setOnListener(new PotsAdapter.OnListener() {
            @Override
            public void runPlant(int potIndex, String tel) {
                // Reads designType at tap time, so the most recently pressed type button applies.
                selectPot(potIndex, designType);
            }
        });
        gridPots.setAdapter(potsAdapter);

        btnWidgetType = new Button[4];
        btnWidgetType[0] = (Button) findViewById(R.id.btn_type_0);
        btnWidgetType[1] = (Button) findViewById(R.id.btn_type_1);
        btnWidgetType[2] = (Button) findViewById(R.id.btn_type_2);
        btnWidgetType[3] = (Button) findViewById(R.id.btn_type_3);
        for (Button btn : btnWidgetType) {
            btn.setOnClickListener(this);
        }

        btnSortPopup = (ImageButton) findViewById(R.id.btn_sort);
        btnSortPopup.setOnClickListener(this);
    }

    private void loadPots() {
        GardenDBHandler handler = new GardenDBHandler(context);
        plantList = handler.loadAllPlant(sortBy, sortOrder);
        potsAdapter.setList(plantList);
        handler.close();
    }

    private void selectPot(int index, int designType) {
        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        PreferenceWidget widgetPref = new PreferenceWidget(context);
        // Saved before redrawing so later widget updates use the same pot and design.
        widgetPref.setWidgetIndex(mAppWidgetId, index);
        widgetPref.setWidgetType(mAppWidgetId, designType);

        FlurryAgent.logEvent("select pot style : " + designType);

        WidgetShortCut.updateWidget(context, appWidgetManager, mAppWidgetId, index, designType);

        // In the configuration flow the host needs RESULT_OK carrying the same widget id to keep
        // the widget.
        if (fromWidget == false) {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
        } else {
            // No caller is waiting for a result here, so the task moves to the back and the home
            // screen shows again.
            moveTaskToBack(true);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btnSortPopup)) {
            Intent intent = new Intent(this, SortPopupActivity.class);
            intent.putExtra("fromWidget", true);
            startActivityForResult(intent, CODE_SORT_POPUP);
        } else {
            // Finds the pressed button's position and uses it as the design. For example,
            // btn_type_2 gives designType 2, which is also stored as the last design for the next
            // launch.
            int i = 0;
            for (Button btn : btnWidgetType) {
                if (btn.equals(v)) {
                    this.designType = i;
                    pref.setWidgetDesign(designType);
                    updateWidgetType();
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Marks only the button at position designType as selected. A value outside 0–3 leaves all
     * four unselected.
     */
    private void updateWidgetType() {
        int i = 0;
        for (Button btn : btnWidgetType) {
            if (i == designType) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
            i++;
        }
    }
}
