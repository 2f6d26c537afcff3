/*
 * Second step of adding a plant, and also the screen for editing one: it shows a contact's name
 * and number, lets the user pick one of three plant kinds and an alias, then writes to
 * GardenDBHandler. When the mod extra is set, the plant at index is loaded from the database.
 * Otherwise the name comes from the intent and the kind starts at family. The number always comes
 * from the tell_num extra. updateButton records the chosen kind in type and refreshes the three
 * buttons and the description texts. The close button calls savePlantInfo, which inserts a new
 * plant with a starting health derived from the last call date, or updates the loaded one.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.DodolCallUsageHandler;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.peldatia.android.dodolgarden.plant.PlantLayout;
import com.flurry.android.FlurryAgent;

public class AddPlantStep2Activity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddPlantStep2Activity";

	//resource
	private Context context;
	private TextView textName;
	private TextView textNumber;
	private EditText editAlias;
	private Button btnClose;
	private TextView textPlantDetailMain;
	private TextView textPlantDetailSub;
	private PlantLayout[] btnPlant;
	private TextView textTitle;
	private LinearLayout btnBack;

	//variable
	private String telNumber;
	private String name;
	private String alias;
	/**
	 * Database index of the plant being edited; it defaults to -1 when the extra is missing, and
	 * edit mode then closes the screen.
	 */
	private int index;
	private int res;
	/**
	 * The chosen plant kind, written by updateButton and set directly for a new plant; it must be
	 * set before updateUI runs, because updateUI passes it back into updateButton.
	 */
	private int type;
	private boolean modificationMode = false;

	//db
	private PlantBase plant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_plant_step2);

		context = this;

		matchingResources();

		//load variable
		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		telNumber = intent.getStringExtra("tell_num");
		GardenDBHandler handler = new GardenDBHandler(context);
		
		// Edit mode needs both a valid index and a plant loaded from it; if either fails, an error
		// toast is shown and the activity finishes before any UI update.
		if (intent.getBooleanExtra("mod", false)) {
			// modify plant

			if(index == -1){
				Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
				AddPlantStep2Activity.this.finish();
				return;
			}

			modificationMode = true;
			//DB에서 식물 정보 로드
			plant = handler.loadPlant(index);

			if(plant == null){
				FlurryAgent.logEvent("mod plant - load error");
				Toast.makeText(context, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
				AddPlantStep2Activity.this.finish();
				return;
			}

			name = plant.getName();
			alias = plant.getAlias();
			// The alias field is filled only when the alias differs from the name, because
			// savePlantInfo stores the name as the alias when the field is left empty.
			if(!name.equals(alias)){
				editAlias.setText(alias);
			}
			// This sets type from the stored plant; updateUI later calls updateButton again with
			// the same value.
			updateButton(plant.getType());
			textTitle.setText(getString(R.string.title_activity_mod_plant));
		} else {
			//Add plant
			modificationMode = false;
			name = intent.getStringExtra("name");
			// A new plant starts as the family choice.
			type = PlantBase.TYPE_FAMILY;
			textTitle.setText(getString(R.string.title_activity_add_plant_step2));

		}

		updateUI();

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
		textName.setText(name);
		// If formatting throws, the raw number is shown instead and the exception text goes to a
		// Flurry event.
		try{
			textNumber.setText(PhoneNumberUtils.formatNumber(telNumber));
		}catch(Exception e){
			FlurryAgent.logEvent("error : " + e.toString() + " , telNumber : " + telNumber);
			textNumber.setText(telNumber);
		}

		updateButton(type);
	}

	private void updateButton(int type) {
		this.type = type;
		// All three buttons are first disabled, each with its position 0, 1 or 2 as the second
		// argument; then only the button matching type is enabled, with type as that argument.
		int i=0;
		for(PlantLayout btn : btnPlant){
			btn.setEnable(false, i++);
		}

		switch (type) {

			case PlantBase.TYPE_COUPLE:
				btnPlant[0].setEnable(true, type);
				textPlantDetailMain.setText(getString(R.string.desc_flower_couple_base));
				textPlantDetailSub.setText(getString(R.string.desc_flower_couple_plus));
				break;
			case PlantBase.TYPE_FAMILY:
				btnPlant[1].setEnable(true, type);
				textPlantDetailMain.setText(getString(R.string.desc_flower_family_base));
				textPlantDetailSub.setText(getString(R.string.desc_flower_family_plus));
				break;
			// Any value other than couple or family is shown and stored as friend.
			default: // friend
				btnPlant[2].setEnable(true, type);
				textPlantDetailMain.setText(getString(R.string.desc_flower_friend_base));
				textPlantDetailSub.setText(getString(R.string.desc_flower_friend_plus));
				break;
		}
	}

	private void matchingResources() {
		textTitle = (TextView) findViewById(R.id.text_title);

		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		textName = (TextView) findViewById(R.id.text_name);
		textNumber = (TextView) findViewById(R.id.text_number);
		editAlias = (EditText) findViewById(R.id.edit_alias);
		btnClose = (Button) findViewById(R.id.btn_close);

		textPlantDetailMain = (TextView) findViewById(R.id.text_plant_detail_main);
		textPlantDetailSub = (TextView) findViewById(R.id.text_plant_detail_sub);

		// The order couple, family, friend matches the array indices used in updateButton and the
		// sample index given to setSample below.
		btnPlant = new PlantLayout[]{
				new PlantLayout((FrameLayout)findViewById(R.id.btn_plant_couple)),
				new PlantLayout((FrameLayout)findViewById(R.id.btn_plant_family)),
				new PlantLayout((FrameLayout)findViewById(R.id.btn_plant_friend))
		};

		int i=0;
		for(PlantLayout btn : btnPlant){
			btn.setSample(i++);
		}

		findViewById(R.id.btn_plant_couple).setOnClickListener(this);
		findViewById(R.id.btn_plant_family).setOnClickListener(this);
		findViewById(R.id.btn_plant_friend).setOnClickListener(this);

		btnClose.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// In edit mode this simply returns to the previous screen; when adding, it starts step 1
		// with CLEAR_TOP, which removes the activities above an existing step 1 in the task.
		if (modificationMode) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, AddPlantStep1Activity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		Animation.run(this, 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_plant_couple:
				updateButton(PlantBase.TYPE_COUPLE);
				break;

			case R.id.btn_plant_family:
				updateButton(PlantBase.TYPE_FAMILY);
				break;

			case R.id.btn_plant_friend:
				updateButton(PlantBase.TYPE_FRIEND);
				break;

			case R.id.btn_close:
				savePlantInfo();
				break;

			case R.id.btn_back:
				onBackPressed();
				break;
		}
	}

	private void savePlantInfo() {
		// An empty alias falls back to the contact name.
		alias = editAlias.getText().toString();
		if (alias.length() == 0) {
			alias = name;
		}
		GardenDBHandler handler = new GardenDBHandler(context);
		long lastCallDate;
		// Starting health before any deduction for days without a call.
		int DEFAULT_HEALTH_POINT = 8500;

		if (!modificationMode) {

			//easter egg
			if(alias.contains("수아") || alias.contains("사랑")){
				Toast.makeText(this, "사랑합니다 ♥", Toast.LENGTH_SHORT).show();
			}else if(alias.contains("부모님") || alias.contains("엄마") || alias.contains("아빠") || alias.contains("어머니") || alias.contains("아버지") || alias.contains("어마마마") || alias.contains("아바마마")){
				Toast.makeText(this, "효도해요 ♥", Toast.LENGTH_SHORT).show();
			}else if(alias.contains("남친") || alias.contains("여친") || alias.contains("여보") || alias.contains("귀염") || alias.contains("깜찍")){
				Toast.makeText(this, "닭살이야~", Toast.LENGTH_SHORT).show();
			}
			//easter egg end

			// Add plant
			lastCallDate = 0L;


			// check exist
			if (DodolPhoneChecker.getInstance(context).isExist()) {
				DodolCallUsageHandler callHandler = new DodolCallUsageHandler(context);
				lastCallDate = callHandler.getLastCallDate(telNumber);
			}

			//calculate hp
			long gapTime = 0L;
			if (lastCallDate != 0L) {
				gapTime = System.currentTimeMillis() - lastCallDate;
			}

			// lose 100 points per day since the last call
			int targetPoint = DEFAULT_HEALTH_POINT - (int) (gapTime / 86400000L) * 100;
			// Only whole days count, and the floor is 2500. For example, 10 days since the last
			// call gives 8500 - 1000 = 7500, while 70 days gives 1500, which is raised to 2500.
			if (targetPoint < 2500) {
				targetPoint = 2500;
			}
			Log.d(TAG, "targetPoint : " + targetPoint);

			//insert
			handler.addPlant(name, alias, telNumber, type, res, targetPoint,
					DodolPhoneChecker.getInstance(context).isExist());

			// After the insert, MainActivity is started with CLEAR_TOP, so both add steps are
			// removed if MainActivity is already below them in the task.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			FlurryAgent.logEvent("plant add complete");
		} else {
			// modify
			FlurryAgent.logEvent("plant modify complete");
			// The plant's current health is kept as it is; only number, res, kind and alias are
			// rewritten, and the number is the one from the intent.
			handler.updatePlant(index, telNumber, res, plant.getHealth(), type, alias);
			AddPlantStep2Activity.this.finish();
		}
		Animation.run(this, 1);

	}
}
