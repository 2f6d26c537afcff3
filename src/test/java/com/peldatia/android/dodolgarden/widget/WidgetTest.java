/*
 * Exercises the shortcut widget end to end under Robolectric. ShortCutWidgetConfigure binds a
 * widget id to a plant and a design, PreferenceWidget stores that binding, and the
 * APPWIDGET_UPDATE broadcast redraws each widget from it. WidgetDialogActivity then acts on a
 * tapped widget. Each test starts from the two plants added in setUp and reads widget views
 * through ShadowAppWidgetManager. A widget whose plant is gone shows its setting view and leads
 * back to the configure screen, and deleting a widget clears its stored binding.
 */
package com.peldatia.android.dodolgarden.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.activity.PlantDetailActivity;
import com.peldatia.android.dodolgarden.activity.SortPopupActivity;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String TEL_MOM = "010-1234-5678";
    private static final String TEL_FRIEND = "010-2222-3333";

    private Application app;
    private ShadowAppWidgetManager widgets;
    private PreferenceWidget widgetPref;
    private PlantBase mom, friend;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GardenDBHandler db = new GardenDBHandler(app);
        // Both plants are reloaded to learn the indexes the database gave them, which the widget
        // preferences store.
        db.addPlant("김가나", "가나", TEL_FRIEND, PlantBase.TYPE_FRIEND, 0, 4000, false);
        db.addPlant("이영희", "엄마", TEL_MOM, PlantBase.TYPE_COUPLE, 0, 9500, false);
        friend = db.loadPlant(db.loadIndexByTelNumber(TEL_FRIEND));
        mom = db.loadPlant(db.loadIndexByTelNumber(TEL_MOM));
        db.close();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetPref = new PreferenceWidget(app);
    }

    /**
     * Sends the app's widget update action and runs its handling on the main looper, so every
     * widget is redrawn before the test reads it.
     */
    private void refresh() {
        app.sendBroadcast(new Intent("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A bound widget shows its plant layout with the alias and the given picture, and hides the
     * setting layout.
     */
    private void assertShows(int widgetId, PlantBase plant, int image) {
        View v = widgets.getViewFor(widgetId);
        assertEquals(View.VISIBLE, v.findViewById(R.id.widget_plant).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.widget_setting).getVisibility());
        assertEquals(plant.getAlias(), ((TextView) v.findViewById(R.id.text_alias)).getText().toString());
        ImageView img = (ImageView) v.findViewById(R.id.img_plant);
        assertEquals(image, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    /**
     * Clicks the widget's shortcut area and returns the activity that the click started.
     */
    private Intent tapWidget(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.layout_widget_shortcut).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes the pot's view straight from the adapter, not from the grid's children, and clicks its
     * plant area.
     */
    private void tapPot(Activity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_pots);
        View pot = grid.getAdapter().getView(position, null, grid);
        pot.findViewById(R.id.layout_plant).performClick();
    }

    @Test
    public void configureListsPotsInSavedOrderAndBindsTappedPot() {
        PreferenceData pref = new PreferenceData(app);
        // Sort key 0 with order 1 lists aliases in descending order, so 엄마 comes before 가나 in the
        // grid. Design 2 should start out selected.
        pref.setSortBy(0);
        pref.setSortOrder(1);
        pref.setWidgetDesign(2);
        int id = widgets.createWidget(WidgetShortCut.class, R.layout.widget_type_0);
        // A fresh widget with no binding shows its setting layout.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_setting).getVisibility());

        Intent intent = new Intent(app, ShortCutWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ShortCutWidgetConfigure activity = Robolectric.buildActivity(ShortCutWidgetConfigure.class, intent)
                .setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.grid_pots);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("엄마", ((PlantBase) grid.getAdapter().getItem(0)).getAlias());
        assertEquals("가나", ((PlantBase) grid.getAdapter().getItem(1)).getAlias());

        int[] types = { R.id.btn_type_0, R.id.btn_type_1, R.id.btn_type_2, R.id.btn_type_3 };
        for (int i = 0; i < 4; i++)
            assertEquals(i == 2, activity.findViewById(types[i]).isSelected());
        // Choosing design 3 moves the selection and saves it at once as the last design.
        activity.findViewById(R.id.btn_type_3).performClick();
        assertTrue(activity.findViewById(R.id.btn_type_3).isSelected());
        assertFalse(activity.findViewById(R.id.btn_type_2).isSelected());
        assertEquals(3, new PreferenceData(app).getLastWidgetDesign());

        // The sort button opens the sort popup, marked as coming from the widget.
        activity.findViewById(R.id.btn_sort).performClick();
        Intent sort = shadowOf(activity).getNextStartedActivity();
        assertEquals(SortPopupActivity.class.getName(), sort.getComponent().getClassName());
        assertTrue(sort.getBooleanExtra("fromWidget", false));

        // Tapping the first pot binds the widget to mom with design 3. The screen finishes with
        // RESULT_OK and the widget id, and the widget is redrawn with the large icon that design 3
        // uses.
        tapPot(activity, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(mom.getIndex(), widgetPref.getWidgetIndex(id));
        assertEquals(3, widgetPref.getWidgetType(id));
        assertShows(id, mom, mom.getLargeIcon());

        // the bound widget opens the plant's dialog
        Intent dialog = tapWidget(id);
        // The dialog learns its plant from both the index and the number.
        assertEquals(WidgetDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(mom.getIndex(), dialog.getIntExtra("index", -1));
        assertEquals(TEL_MOM, dialog.getStringExtra("tell_num"));
    }

    @Test
    public void configureWithoutWidgetIdCloses() {
        // Without EXTRA_APPWIDGET_ID there is nothing to bind, so the screen closes as canceled.
        ShortCutWidgetConfigure activity = Robolectric.buildActivity(ShortCutWidgetConfigure.class,
                new Intent(app, ShortCutWidgetConfigure.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void refreshRedrawsEveryWidgetInItsDesign() {
        // Four widgets cover designs unset, 1, 2 and 3. Unset and 1 draw the plant's normal icon;
        // 2 and 3 draw its large icon.
        int[] ids = widgets.createWidgets(WidgetShortCut.class, R.layout.widget_type_0, 4);
        widgetPref.setWidgetIndex(ids[0], mom.getIndex());
        widgetPref.setWidgetIndex(ids[1], friend.getIndex());
        widgetPref.setWidgetType(ids[1], 1);
        widgetPref.setWidgetIndex(ids[2], friend.getIndex());
        widgetPref.setWidgetType(ids[2], 2);
        // a widget saved by the old version keeps the number: it is looked up by it
        widgetPref.setWidgetTelNumber(ids[3], TEL_MOM);
        widgetPref.setWidgetType(ids[3], 3);
        refresh();

        assertShows(ids[0], mom, mom.getIcon());
        assertShows(ids[1], friend, friend.getIcon());
        assertShows(ids[2], friend, friend.getLargeIcon());
        assertShows(ids[3], mom, mom.getLargeIcon());
        // Lookup by number stores the index it found and clears the saved number to an empty
        // string.
        assertEquals(mom.getIndex(), widgetPref.getWidgetIndex(ids[3]));
        assertEquals("", widgetPref.getWidgetTelNumber(ids[3]));
    }

    @Test
    public void widgetOfRemovedPlantAsksForSettingAndDeletedWidgetForgets() {
        int id = widgets.createWidget(WidgetShortCut.class, R.layout.widget_type_0);
        widgetPref.setWidgetIndex(id, mom.getIndex());
        widgetPref.setWidgetType(id, 1);
        refresh();
        assertShows(id, mom, mom.getIcon());

        GardenDBHandler db = new GardenDBHandler(app);
        // Once its plant is removed, the next refresh turns the widget into its setting layout.
        db.removePlant(mom.getIndex());
        db.close();
        refresh();
        View v = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, v.findViewById(R.id.widget_setting).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.widget_plant).getVisibility());

        Intent config = tapWidget(id);
        assertEquals(ShortCutWidgetConfigure.class.getName(), config.getComponent().getClassName());
        // The configure screen gets the widget id under "widget_index", not under
        // EXTRA_APPWIDGET_ID.
        assertEquals(id, config.getIntExtra("widget_index", -1));

        // chosen again from the widget itself: it rebinds in place
        ShortCutWidgetConfigure activity = Robolectric.buildActivity(ShortCutWidgetConfigure.class, config)
                .setup().get();
        // Only the friend plant is left, so pot 0 is the friend. The widget keeps design 1 and
        // shows the normal icon.
        tapPot(activity, 0);
        assertTrue(activity.isFinishing());
        assertEquals(friend.getIndex(), widgetPref.getWidgetIndex(id));
        assertShows(id, friend, friend.getIcon());

        // Deleting the widget resets its stored index to -1 and its design to 0.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, WidgetShortCut.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-1, widgetPref.getWidgetIndex(id));
        assertEquals(0, widgetPref.getWidgetType(id));
    }

    /**
     * Opens the widget dialog for the given index. The number is always TEL_MOM, so only the index
     * varies between cases.
     */
    private WidgetDialogActivity dialog(int index) {
        Intent intent = new Intent(app, WidgetDialogActivity.class)
                .putExtra("index", index).putExtra("tell_num", TEL_MOM);
        return Robolectric.buildActivity(WidgetDialogActivity.class, intent).setup().get();
    }

    @Test
    public void widgetDialogShowsPlantAndCallsTextsOrOpensDetail() {
        WidgetDialogActivity activity = dialog(mom.getIndex());
        assertEquals(mom.getIcon(), shadowOf(((ImageView) activity.findViewById(R.id.img_plant))
                .getDrawable()).getCreatedFromResId());
        assertEquals("이영희", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
        // The number is shown formatted by PhoneNumberUtils, while the call and text intents below
        // use it as stored, dashes included.
        assertEquals(PhoneNumberUtils.formatNumber(TEL_MOM),
                ((TextView) activity.findViewById(R.id.detail_number)).getText().toString());
        assertEquals(mom.getStrLastCall(app),
                ((TextView) activity.findViewById(R.id.detail_latest_call)).getText().toString());

        // Calling finishes the dialog, so each further button is tried on a new dialog.
        activity.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + TEL_MOM, call.getDataString());
        assertTrue(activity.isFinishing());

        activity = dialog(mom.getIndex());
        activity.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:" + TEL_MOM, sms.getDataString());

        activity = dialog(mom.getIndex());
        activity.findViewById(R.id.btn_stat).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlantDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mom.getIndex(), detail.getIntExtra("index", -1));
        assertEquals(TEL_MOM, detail.getStringExtra("tell_num"));

        // An index of -1 closes the dialog at once and shows the error message toast.
        activity = dialog(-1);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());

        // a widget tapped after its plant was removed, before it was redrawn
        ShadowToast.reset();
        // Index 999 belongs to no plant. The toast record was reset first, so this check cannot
        // pass on the toast from the -1 case.
        activity = dialog(999);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
    }
}
