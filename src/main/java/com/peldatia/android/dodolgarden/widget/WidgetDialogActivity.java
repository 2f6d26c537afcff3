/*
 * Shows a small popup for one plant, given "index" and "tell_num" extras. It loads the plant from
 * GardenDBHandler and shows its name, formatted number, icon and last-call text. Call, SMS and
 * detail buttons each start one activity and then close the popup. A missing index or an unknown
 * plant shows an error toast and closes.
 */
package com.peldatia.android.dodolgarden.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.activity.PlantDetailActivity;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.flurry.android.FlurryAgent;

public class WidgetDialogActivity extends Activity implements View.OnClickListener {

    private Context context;

    private ImageView imgPlant;
    private TextView textAlias, textNumber, textLatest;
    private Button btnCall, btnSMS, btnStat;

    private int index;
    private String telNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_widget_dialog);

        context = getApplicationContext();

        index = getIntent().getIntExtra("index", -1);
        telNumber = getIntent().getStringExtra("tell_num");

        // -1 means the extra was absent, so the activity closes before any views are bound.
        if (index == -1) {
            Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            matchingResources();

            updateUI();
        }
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

    private void updateUI() {
        GardenDBHandler handler = new GardenDBHandler(context);
        PlantBase plant = handler.loadPlant(index);
        // No plant stored at this index: show the same error toast and close before touching the
        // views.
        if (plant == null) {
            Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        textAlias.setText(plant.getName());
        // If formatting throws, the raw number string is shown instead.
        try {
            textNumber.setText(PhoneNumberUtils.formatNumber(telNumber));
        } catch (Exception e) {
            textNumber.setText(telNumber);
        }
        imgPlant.setImageResource(plant.getIcon());

        textLatest.setText(plant.getStrLastCall(context));
    }

    private void matchingResources() {
        imgPlant = (ImageView) findViewById(R.id.img_plant);
        textAlias = (TextView) findViewById(R.id.detail_name);
        textNumber = (TextView) findViewById(R.id.detail_number);
        textLatest = (TextView) findViewById(R.id.detail_latest_call);

        btnCall = (Button) findViewById(R.id.btn_call);
        btnSMS = (Button) findViewById(R.id.btn_sms);
        btnStat = (Button) findViewById(R.id.btn_stat);

        btnCall.setOnClickListener(this);
        btnSMS.setOnClickListener(this);
        btnStat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The default branch serves btn_call, the only other button given this listener.
        switch (v.getId()) {
            case R.id.btn_stat:
                FlurryAgent.logEvent("detail run from popup");

                intent = new Intent(context, PlantDetailActivity.class);
                intent.putExtra("index", index);
                intent.putExtra("tell_num", telNumber);
                // If a PlantDetailActivity is already in the task, activities above it are cleared
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case R.id.btn_sms:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + telNumber));
                FlurryAgent.logEvent("sms from popup");
                break;

            default:
                // ACTION_CALL places the call directly without the dialler screen, which requires
                // the CALL_PHONE permission.
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + telNumber));
                FlurryAgent.logEvent("call from popup");
                break;
        }

        startActivity(intent);
        // Finishing after each action keeps the popup from remaining behind the started activity.
        finish();
    }
}
