/*
 * Runs the main garden screen, which shows the stored plants in a grid, a banner of promoted apps
 * and menu actions for feedback, sharing a recommendation and installing the phone app. onCreate
 * binds the views and the adapter, starts the banner load and records which listed share-target
 * packages are installed. Each onResume re-checks DodolPhoneChecker, sends the init broadcast to
 * DegradeHealthReceiver, handles the first run, then reloads plants from GardenDBHandler with the
 * saved sort settings. Between onStart and onStop a receiver reloads the grid whenever the update
 * action is broadcast, and onStop writes sortBy back to PreferenceData.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.appcataloglibrary.CatalogButton;
import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.PotsAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.brainpub.ExtractTheme;
import com.peldatia.android.dodolgarden.brainpub.ThemeInfo;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.peldatia.android.dodolgarden.receiver.DegradeHealthReceiver;
import com.peldatia.android.library.dodolapps.v2.DodolAppsV2;
import com.peldatia.android.library.dodolapps.v2.JsonDodolAppsListItemV2;
import com.peldatia.android.library.loghelper.LogHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "MainActivity";
	/**
	 * Request code for the plain ACTION_SEND chooser that makeDefaultChooser starts for a result.
	 */
	private static final int CHOOSER_CODE = 428016934;
	private Context context;
	/**
	 * Static, so every instance shares it; onCreate sets it from the app's debuggable flag, and it
	 * gates the per-plant logging in updateUI.
	 */
	public static boolean DEBUG = false;
	/**
	 * Static flag that checkDodolPhone refreshes on every onResume; it hides the install menu item
	 * and lets updateReceiver refresh the grid.
	 */
	public static boolean dodolPhoneExist = false;
	private IntentFilter intentFilter;
	private LinearLayout layoutBanner;
	private MenuItem dodolInstallMenu;

	private DodolAppsV2 bannerApps = null;
	private PreferenceData pref;
	private GridView gridPots;
	/**
	 * updateUI replaces this list on each reload, and onResume reads its size to choose between
	 * the empty layout and the pot grid.
	 */
	private ArrayList<PlantBase> plantList = new ArrayList<PlantBase>();
	private PotsAdapter potsAdapter;
	private LinearLayout layoutEmpty;
	private LinearLayout layoutPlantPots;
	private CatalogButton btnCatalog;
	private ImageButton btnSortPopup;
	private ImageView btnAddEmpty;
	private ImageButton btnAdd;

	/**
	 * sortBy and sortOrder are read from preferences in onResume before updateUI, so the first
	 * load already uses the saved order.
	 */
	private int sortBy;
	private int sortOrder;

	private List<PackageInfo> mPackageList;
	/**
	 * Package names that getSharePossibleApplications probes; the instance initializer below fills
	 * it at construction, before onCreate runs.
	 */
	private List<String> mShareableList = new ArrayList<String>();

	/* 공유 가능 어플 리스트 확장하시려면 이곳에 추가해주시면됩니다 */
	{
		mShareableList.add("com.kakao.talk");
		mShareableList.add("com.kakao.story");
		mShareableList.add("jp.naver.line.android");
		mShareableList.add("com.nhn.android.band");
		mShareableList.add("com.nhn.android.navercafe");
		mShareableList.add("com.facebook.katana");
		mShareableList.add("com.twitter.android");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "start Garden ");
		setContentView(R.layout.activity_main);
		context = this;
		pref = new PreferenceData(context);
		// A non-zero result of masking the flags with FLAG_DEBUGGABLE means the installed build is
		// debuggable.
		DEBUG = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		loadDodolBanner(); // 배너를 띄우고

		matchingResources(); // context 할당 후에만 쓰입니다

		// Computed once per onCreate, so a share app installed while this activity lives is not
		// offered until the activity is created again.
		mPackageList = getSharePossibleApplications();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getString(R.string.send_email_to_developer)).setIcon(android.R.drawable.ic_menu_send);
		menu.add(getString(R.string.title_share_chooser)).setIcon(android.R.drawable.ic_menu_share);
		menu.add(getString(R.string.main_msg_dodol_install)).setIcon(R.drawable.ico_dodolphone);
		// Index 2 is the third item added, the install entry; keeping a reference lets
		// checkDodolMenu toggle it and onMenuItemSelected recognise it.
		dodolInstallMenu = menu.getItem(2);
		checkDodolMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are told apart by comparing their titles with the string resources, so these two
		// branches depend on those strings differing.
		if(item.getTitle().equals(getString(R.string.send_email_to_developer))) {
			LogHelper helper = new LogHelper(this, "feedback@app-mail.example", "garden");
			helper.send();
		}else if (item.getTitle().equals(getString(R.string.title_share_chooser))) {
			Locale locale = getResources().getConfiguration().locale;
			// Recommendation text followed by the store page for this package, with the current
			// locale's language code, such as "ko", as the hl parameter.
			String recommendString = getString(R.string.title_recommend_msg)
					+ "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=" + locale.getLanguage();
			// If none of the listed packages is installed, the plain text chooser is shown
			// instead.
			if(mPackageList.size() != 0) {
				List<Intent> shareIntent = new ArrayList<Intent>();
				// One ACTION_SEND text intent per installed package, each pinned to that package
				// with setPackage.
				for(PackageInfo info : mPackageList) {
					Intent tmpIntent = new Intent();
					tmpIntent.setAction(Intent.ACTION_SEND);
					tmpIntent.setType("text/plain");
					tmpIntent.putExtra(Intent.EXTRA_TEXT, recommendString);
					tmpIntent.setPackage(info.packageName);
					shareIntent.add(tmpIntent);
				}

				if(shareIntent.size() != 0) {
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.setData(Uri.parse("sms:"));
					smsIntent.putExtra("sms_body", recommendString);
					smsIntent.setType("vnd.android-dir/mms-sms");
					shareIntent.add(smsIntent);

					// 마지막에 추가한 sms intent 를 chooser 의 기본 대상으로 씀
					Intent chooserIntent = Intent.createChooser(shareIntent.remove(shareIntent.size() - 1), getString(R.string.title_share_chooser));
					// After the SMS intent is removed, the targeted intents left become extra
					// initial entries; with two share apps installed the list holds three intents,
					// one becomes the main target and two are passed here.
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntent.toArray(new Parcelable[] {}));

					// intent 리스트가 있는 chooser에 sms intent 가 추가태져서 넘어가는 듯 함.
					startActivity(chooserIntent);
				}else {
					makeDefaultChooser(recommendString);
				}
			}else {
				makeDefaultChooser(recommendString);
			}
			// Logged once per share selection, whichever chooser was shown.
			FlurryAgent.logEvent("recommend dodol garden");
		}else if(item.equals(dodolInstallMenu)) {
			// Delegates the install flow to StaticData.
			StaticData.installDodolPhone(this);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/* 설치된 테마들의 아이콘을 로고 이미지에 적용합니다 */
	private void findTheme() {
		// Each theme whose package yields a non-zero ic_launcher identifier replaces the logo
		// image, so the last such theme in the list is the one shown.
		ExtractTheme extractTheme = new ExtractTheme(context);
		int themeNumber = extractTheme.getCountThmemes();
		extractTheme.getCurrentTheme();

		ArrayList<ThemeInfo> list = extractTheme.getThemeList();
		ImageView img = (ImageView) findViewById(R.id.btn_logo);

		for (int i = 0; i < themeNumber; i++) {
			String pkgName = list.get(i).getPackage();
			Log.d(TAG, " title : " + list.get(i).getTitle() + ", pkg : " + pkgName);
			// A theme package that cannot be resolved is printed and skipped, and the loop carries
			// on with the next one.
			try {
				Resources res = context.getPackageManager().getResourcesForApplication(pkgName);
				int num = res.getIdentifier(pkgName + ":string/app_name", "string", pkgName);
				int imgNum = res.getIdentifier(pkgName + ":drawable/ic_launcher", "ic_launcher", pkgName);
				Log.d(TAG, "id : " + num);
				if (num != 0)
					Log.d(TAG, res.getString(num));
				if (imgNum != 0)
					img.setImageDrawable(res.getDrawable(imgNum));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fallback share path: a generic text/plain chooser with no preferred apps, started for a
	 * result under CHOOSER_CODE.
	 */
	private void makeDefaultChooser(String recommendString) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, recommendString);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.title_share_chooser)), CHOOSER_CODE);
	}

	/**
	 * Keeps the order of mShareableList; a package that is not installed throws
	 * NameNotFoundException, which is printed and skipped, so the result is empty when none are
	 * present.
	 */
	private List<PackageInfo> getSharePossibleApplications() {
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> availableApplications = new ArrayList<PackageInfo>();

		for (int j = 0; j < mShareableList.size(); j++) {
			String packageName = mShareableList.get(j);
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (packageInfo != null) {
				availableApplications.add(packageInfo);
			}
		}

		return availableApplications;
	}

	/**
	 * Each ad that DodolAppsV2 reports ready is inflated into a row with icon, title and
	 * description and appended to layoutBanner; clicks are only logged to Flurry. update() starts
	 * the load.
	 */
	private void loadDodolBanner() {
		layoutBanner = (LinearLayout) findViewById(R.id.layout_banner);
		bannerApps = new DodolAppsV2(context);
		bannerApps.setOnDodolAdReadyListener(new DodolAppsV2.OnDodolAdReadyListener() {
			
			@Override
			public View onDodolAdReady(Bitmap iconBitmap, JsonDodolAppsListItemV2 data) {
				View v = View.inflate(context, R.layout.dodol_apps, null);
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				TextView title = (TextView) v.findViewById(R.id.title);
				TextView descripstion = (TextView) v.findViewById(R.id.description);
				
				icon.setImageBitmap(iconBitmap);
				title.setText(data.title);
				descripstion.setText(data.description);
				layoutBanner.addView(v);
				return v;
			}
			
			@Override
			public void onDodolAdClick(View v) {
				FlurryAgent.logEvent("click banner");
			}
		});
		bannerApps.update();
	}

	/**
	 * Refreshes the shared checker, copies its existence result into the static flag, warns with a
	 * long toast when tampering is reported, then always sends the degrade-health init broadcast.
	 */
	private void checkDodolPhone() {
		DodolPhoneChecker checker = DodolPhoneChecker.getInstance(context);
		checker.update(context);
		dodolPhoneExist = checker.isExist();
		if(checker.isTampering()) {
			FlurryAgent.logEvent("tampering detect !");
			Toast.makeText(context, getString(R.string.toast_msg_tampering), Toast.LENGTH_LONG).show();
		}
		registDegradeHealthAlarm();
	}

	private void registDegradeHealthAlarm() {
		Log.d(TAG, "registDegradeHealthAlarm");
		// Explicit component intent, so only DegradeHealthReceiver receives the init action.
		Intent intent = new Intent(this, DegradeHealthReceiver.class);
		intent.setAction("com.peldatia.android.dodolgarden.ACTION_INIT");
		sendBroadcast(intent);
	}

	/**
	 * Reloads the grid on the update action only while dodolPhoneExist is true; it does not switch
	 * between the empty and grid layouts.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && intent.getAction().equals("com.peldatia.android.dodolgarden.ACTION_UPDATE")) {
				if(dodolPhoneExist) {
					Log.d(TAG, "update UI from Main Receiver");
					updateUI();
				}
			}
		}
	};

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so the receiver is active only while the
		// activity is visible.
		intentFilter = new IntentFilter("com.peldatia.android.dodolgarden.ACTION_UPDATE");
		registerReceiver(updateReceiver, intentFilter);
		FlurryAgent.onStartSession(this, StaticData.getFlurryKey());
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(updateReceiver);
		// Only sortBy is written back here; sortOrder is only read in onResume.
		pref.setSortBy(sortBy);
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Runs before checkDodolMenu so the menu uses the fresh flag; before the options menu
		// exists dodolInstallMenu is null and checkDodolMenu does nothing.
		checkDodolPhone();
		checkDodolMenu();
		if(pref.isFirstRun()) {
			// 최초 실행 시 저장된 식물을 모두 지우고 안내 팝업을 띄웁니다.
			GardenDBHandler handler = new GardenDBHandler(context);
			// On first run every stored plant is removed and the last degrade time is reset to
			// now.
			handler.removeAllPlant();
			pref.setLastDegradeTime(System.currentTimeMillis());
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.alert_first_title));
			alertDialogBuilder
					.setMessage(getString(R.string.alert_first_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.alert_first_btn_close), null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		sortBy = pref.getSortBy();
		sortOrder = pref.getSortOrder();
		updateUI();
		// The layout is chosen only here, from the list loaded by the updateUI call just above.
		if(plantList.size() == 0) {
			layoutEmpty.setVisibility(View.VISIBLE);
			layoutPlantPots.setVisibility(View.GONE);
		}else {
			layoutEmpty.setVisibility(View.GONE);
			layoutPlantPots.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	private void checkDodolMenu() {
		// Null until onCreateOptionsMenu has run.
		if(dodolInstallMenu != null) {
			if(dodolPhoneExist) {
				dodolInstallMenu.setVisible(false);
			}else {
				dodolInstallMenu.setVisible(true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens a handler per call, loads every plant with the current sortBy and sortOrder, closes it
	 * and hands the new list to the adapter.
	 */
	private void updateUI() {
		plantList.clear();
		plantList = null;
		GardenDBHandler dbHandler = new GardenDBHandler(context);
		plantList = dbHandler.loadAllPlant(sortBy, sortOrder);
		dbHandler.close();
		if(DEBUG && plantList != null) for(PlantBase plant : plantList) if(plant != null) Log.d(TAG, " alias : " + plant.getAlias() + ", health : " + plant.getHealth());
		potsAdapter.setList(plantList);
	}

	private void matchingResources() {
		gridPots = (GridView) findViewById(R.id.grid_pots);
		// Needs context, which is why onCreate calls this only after assigning it.
		potsAdapter = new PotsAdapter(context);
		potsAdapter.setOnListener(new PotsAdapter.OnListener() {

			@Override
			public void runPlant(int index, String telNumber) {
				// The detail screen receives the pot index, its phone number and a from_main flag
				// set to true.
				Intent intent = new Intent(MainActivity.this, PlantDetailActivity.class);
				intent.putExtra("index", index);
				intent.putExtra("tell_num", telNumber);
				intent.putExtra("from_main", true);
				startActivity(intent);
				Animation.run(MainActivity.this, 0);
			}
		});
		gridPots.setAdapter(potsAdapter);
		layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		layoutPlantPots = (LinearLayout) findViewById(R.id.layout_plant_pots);
		btnCatalog = (CatalogButton) findViewById(R.id.btn_catalog);
		btnCatalog.setImageNormalResId(R.drawable.selector_btn_catalog);
		btnCatalog.setImageNewResId(R.drawable.selector_btn_new_catalog);
		btnSortPopup = (ImageButton) findViewById(R.id.btn_sort);
		btnSortPopup.setOnClickListener(this);
		btnAddEmpty = (ImageView) findViewById(R.id.btn_add_empty);
		btnAddEmpty.setOnClickListener(this);
		btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// btn_add has no break, so it falls through and opens AddPlantStep1Activity just like
		// btn_add_empty.
		switch (v.getId()) {
		case R.id.btn_sort:
		 // 어플 정렬 팝업
			Intent intent = new Intent(this, SortPopupActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_add:
		 // 어플 추가 버튼
		case R.id.btn_add_empty:
			Intent intentAdd = new Intent(this, AddPlantStep1Activity.class);
			startActivity(intentAdd);
			Animation.run(this, 0);
			break;
		}
	}
}
