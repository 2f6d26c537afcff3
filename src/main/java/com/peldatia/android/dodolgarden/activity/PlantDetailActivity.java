/*
 * Shows one garden plant's detail screen for a contact. It reads the plant index and phone number
 * from the launching intent, fills a header from the garden database, and hosts a four-page
 * ViewPager whose tab row follows the current page. Every onResume asks DodolPhoneChecker again
 * and publishes its answer through the static dodolPhoneExist field. It also rebuilds the static
 * callList, which RecentCallFragment reads, and then restores the page saved in onPause. Leaving
 * by back press or the back button returns to MainActivity unless the screen was opened from it.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.FragmentAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.DodolCallUsageHandler;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PlantDetailActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "PlantDetailActivity";

	private TextView textTitle;

	private ImageView imgPlant;
	private TextView textName;
	private TextView textAlias;
	private TextView textNumber;
	private TextView textLatestCall;
	private ImageView imgNameTag;

	private Button[] btnTab;
	private ImageView[] imgTabTail;

	private LinearLayout btnBack;

	/**
	 * Shared static list that updateCallData fills and RecentCallFragment reads. It outlives any
	 * single activity instance and is cleared only when a new cursor has been obtained.
	 */
	public static ArrayList<CallData> callList = new ArrayList<CallData>();

	/**
	 * One call-log row kept for display. As an inner class it formats with the activity's locale,
	 * context and string resources, so each instance holds a reference to its activity.
	 */
	public class CallData {
		public int type;
		public long date;
		public long duration;

		public CallData(int _type, long _date, long _duration) {
			type = _type;
			date = _date;
			duration = _duration;
		}

		public String getTime() {
			// The pattern "a hh:mm" gives a 12-hour clock with the marker first, so 14:05 renders
			// as "PM 02:05" in an English locale.
			SimpleDateFormat formatter = new SimpleDateFormat("a hh:mm", locale);
			return formatter.format(date);
		}

		public String getDate() {
			// The date pattern comes from a string resource, so it can differ per language.
			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_1), locale);
			return formatter.format(date);
		}

		public String getDuration() {
			return StaticData.getDuration(context, duration);
		}

		public int getBgColor() {
			int color;
			switch (type) {
				case PlantBase.TYPE_CALL_RECEIVE : {
					color = Color.rgb(255, 255, 255);
					break;
				}
				case PlantBase.TYPE_CALL_SEND : {
					color = Color.rgb(255, 255, 255);
					break;
				}
				default : {
					color = Color.rgb(255, 255, 255);
					break;
				}
			}

			return color;
		}
	}

	private ViewPager mPager;
	private FragmentAdapter mAdapter;

	private int index;
	private String telNumber;
	private PlantBase plant;
	/**
	 * Page shown on resume. It starts at 1, drops to 0 in onCreate when DodolPhoneChecker reports
	 * nothing, and is overwritten with the current page in onPause so returning keeps the user's
	 * place.
	 */
	private int lastPage = 1;
	private boolean fromMain = false;
	/**
	 * Static so that RecentCallFragment can choose its layout. It is written at the top of every
	 * onResume before updateCallData, which returns early when it is false.
	 */
	public static boolean dodolPhoneExist;

	private Context context;

	private Locale locale;

	private PreferenceData pref;

	private DodolPhoneChecker dodolPhoneChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plant_detail);

		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		telNumber = intent.getStringExtra("tell_num");
		fromMain = intent.getBooleanExtra("from_main", false);
		// An index of -1 or a missing or empty number aborts the screen. Calling finish() inside
		// onCreate makes Android skip onStart, onResume and onStop, so the pager and views left
		// unset here are never used.
		if (index == -1 || telNumber == null || telNumber.length() == 0) {
			finish();
			return;
		}

		Configuration config = getResources().getConfiguration();
		locale = config.locale;
		// Opening any plant's detail clears all of this app's posted notifications, not only those
		// about this contact.
		cancelNoti();
		context = getApplicationContext();
		pref = new PreferenceData(context);

		dodolPhoneChecker = DodolPhoneChecker.getInstance(context);
		if (!dodolPhoneChecker.isExist()) {
			lastPage = 0;
		}

		matchingResources();

		textTitle.setText(getString(R.string.title_activity_plant_detail));

		mAdapter = new FragmentAdapter(getSupportFragmentManager());

		// The number and index are handed over through static setters on FragmentAdapter before
		// the pager receives the adapter.
		FragmentAdapter.setTelNumber(telNumber);
		FragmentAdapter.setIndex(index);

		mPager = (ViewPager) findViewById(R.id.view_pager);
		mPager.setAdapter(mAdapter);
		// Swipes and setCurrentItem calls both end in onPageSelected, so the tab row is redrawn
		// however the page changes.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				Log.d(TAG, "onPageSelected : " + pos);
				updateTab(pos);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void cancelNoti() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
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

	@Override
	protected void onResume() {
		// Order matters here: the flag must be refreshed before updateCallData runs, because that
		// method checks it first.
		dodolPhoneChecker.update(context);
		dodolPhoneExist = dodolPhoneChecker.isExist();

		updateCallData(telNumber);
		updatePlantData(index);
		// ViewPager only notifies onPageSelected when the page actually changes, so updateTab is
		// also called directly for the unchanged case.
		mPager.setCurrentItem(lastPage);
		updateTab(lastPage);
		super.onResume();
	}

	@Override
	protected void onPause() {
		lastPage = mPager.getCurrentItem();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the
		// activities above it. When the screen was opened from main, finishing alone already
		// returns there.
		if (!fromMain) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
		Animation.run(this, 1);
	}

	private void matchingResources() {
		textTitle = (TextView) findViewById(R.id.text_title);
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		// Tab buttons and their tail images are indexed in step from 0 to 3, matching pager
		// positions, and both act as click targets for the same page.
		btnTab = new Button[4];
		btnTab[0] = (Button) findViewById(R.id.btn_tab_0);
		btnTab[1] = (Button) findViewById(R.id.btn_tab_1);
		btnTab[2] = (Button) findViewById(R.id.btn_tab_2);
		btnTab[3] = (Button) findViewById(R.id.btn_tab_3);

		imgTabTail = new ImageView[4];
		imgTabTail[0] = (ImageView) findViewById(R.id.btn_tab_tail_0);
		imgTabTail[1] = (ImageView) findViewById(R.id.btn_tab_tail_1);
		imgTabTail[2] = (ImageView) findViewById(R.id.btn_tab_tail_2);
		imgTabTail[3] = (ImageView) findViewById(R.id.btn_tab_tail_3);

		for (Button btn : btnTab) {
			btn.setOnClickListener(this);
		}

		for (ImageView img : imgTabTail) {
			img.setOnClickListener(this);
		}

		imgPlant = (ImageView) findViewById(R.id.detail_img_plant);
		textName = (TextView) findViewById(R.id.detail_name);
		textNumber = (TextView) findViewById(R.id.detail_number);
		textLatestCall = (TextView) findViewById(R.id.detail_latest_call);
		textAlias = (TextView) findViewById(R.id.text_plant_name);
		imgNameTag = (ImageView) findViewById(R.id.img_name_tag);

	}

	/**
	 * Reloads the plant on every resume so that changes made elsewhere appear. When loadPlant
	 * gives null, the handler is closed and the header keeps its previous contents.
	 */
	private void updatePlantData(int index) {
		GardenDBHandler dbHandler = new GardenDBHandler(context);
		plant = dbHandler.loadPlant(index);
		if (plant == null) {
			dbHandler.close();
			return;
		}
		imgPlant.setImageResource(plant.getIcon());
		textName.setText(plant.getName());

		// The alias text and name tag are hidden when the alias equals the name; for example, name
		// "Rose" with alias "Rose" shows only the name.
		if (plant.getName().equals(plant.getAlias())) {
			textAlias.setVisibility(View.GONE);
			imgNameTag.setVisibility(View.GONE);
		} else {
			textAlias.setVisibility(View.VISIBLE);
			imgNameTag.setVisibility(View.VISIBLE);
			textAlias.setText(plant.getAlias());
		}
		// Any exception from formatting is logged as a Flurry event, and the raw number is shown
		// instead.
		try {
			textNumber.setText(PhoneNumberUtils.formatNumber(telNumber));
		} catch (Exception e) {
			FlurryAgent.logEvent("error : " + e.toString() + " , telNumber : " + telNumber);
			textNumber.setText(telNumber);
		}

		textLatestCall.setText(plant.getStrLastCall(context));

		dbHandler.close();
	}

	/**
	 * The parameter shadows the field, so removing hyphens below changes only the local copy. When
	 * the flag is false or no cursor comes back, the method returns without touching callList and
	 * keeps the list built earlier.
	 */
	private void updateCallData(String telNumber) {
		if (!dodolPhoneExist) {
			return;
		}

		DodolCallUsageHandler dodolCallUsageHandler = new DodolCallUsageHandler(context);

		Calendar endCalender = Calendar.getInstance();
		Calendar startCalender = Calendar.getInstance();

		// from midnight one month ago until now
		startCalender.set(Calendar.HOUR_OF_DAY, 0);
		startCalender.set(Calendar.MINUTE, 0);
		startCalender.set(Calendar.SECOND, 0);
		startCalender.set(Calendar.MILLISECOND, 0);
		// The time is zeroed before stepping back a month. At 14:30 on the 20th, the window starts
		// at 00:00 on the 20th of the previous month; on the 31st, Calendar clamps the start to
		// the previous month's last day.
		startCalender.add(Calendar.MONTH, -1);

		Cursor c = dodolCallUsageHandler.readDodolCallUsage(startCalender.getTimeInMillis(), endCalender.getTimeInMillis());

		if (c == null) {
			return;
		}
		boolean hasRows = c.moveToFirst();

		long dateTime, duration;
		String number;
		int type;
		int indexColDate, indexColDuration, indexColNumber, indexColType;

		// Hyphens are removed before comparing, so "12-34" becomes "1234". The cursor's number
		// must then match exactly, so spaces or other formatting in the log do not match.
		telNumber = telNumber.replace("-", "");

		callList.clear();

		// Column indexes are looked up once by their CallLog names, before the row loop.
		indexColDate = c.getColumnIndex(CallLog.Calls.DATE);
		indexColDuration = c.getColumnIndex(CallLog.Calls.DURATION);
		indexColNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
		indexColType = c.getColumnIndex(CallLog.Calls.TYPE);

		if (hasRows) {
			do {
				dateTime = c.getLong(indexColDate);
				duration = c.getLong(indexColDuration);
				number = c.getString(indexColNumber);
				type = c.getInt(indexColType);

				// Calls of zero duration are skipped, as are calls to or from other numbers.
				if (duration != 0 && telNumber.equals(number)) {
					callList.add(new CallData(type, dateTime, duration));
				}
			} while (c.moveToNext());
		}

		c.close();
	}

	/**
	 * Resets every tab to the unselected look and then highlights pos. pos must be from 0 to 3, or
	 * the array access throws.
	 */
	private void updateTab(int pos) {
		for (Button btn : btnTab) {
			btn.setBackgroundResource(R.drawable.selector_btn_tab);
			btn.setTextColor(getResources().getColor(R.color.text_tab_not_select));
		}
		for (ImageView img : imgTabTail) {
			img.setVisibility(View.INVISIBLE);
		}
		btnTab[pos].setBackgroundResource(R.drawable.btn_tab_p);
		btnTab[pos].setTextColor(getResources().getColor(R.color.text_tab_select));
		imgTabTail[pos].setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Each tail image routes to the same page as its button. The page change then redraws the
		// tabs through onPageSelected.
		switch (v.getId()) {
			case R.id.btn_back : {
				onBackPressed();
				break;
			}
			case R.id.btn_tab_tail_0 :
			case R.id.btn_tab_0 : {
				mPager.setCurrentItem(0);
				break;
			}
			case R.id.btn_tab_tail_1 :
			case R.id.btn_tab_1 : {
				mPager.setCurrentItem(1);
				break;
			}
			case R.id.btn_tab_tail_2 :
			case R.id.btn_tab_2 : {
				mPager.setCurrentItem(2);
				break;
			}
			case R.id.btn_tab_tail_3 :
			case R.id.btn_tab_3 : {
				mPager.setCurrentItem(3);
				break;
			}
		}
	}
}
