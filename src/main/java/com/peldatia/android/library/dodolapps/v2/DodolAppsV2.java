/*
 * Fetches a list of promoted apps from a remote catalog, picks one, obtains its icon and hands
 * both to a caller-supplied listener that builds the ad view. The constructor first reports an
 * install for a previously clicked ad, if one is pending. update() then, once per instance, either
 * downloads the list when the cached copy is over a day old or reuses the copy kept in
 * SharedPreferences. Both paths go through processAd, which chooses an item, serves a cached icon
 * file or downloads it, and calls readyToServe. A listener must be set before update(), because
 * serving without one throws.
 */
package com.peldatia.android.library.dodolapps.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.peldatia.android.library.Cons;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DodolAppsV2 {
	public static interface OnDodolAdReadyListener {
		public View onDodolAdReady(Bitmap iconBitmap, JsonDodolAppsListItemV2 targetApp);

		public void onDodolAdClick(View view);
	}

	/**
	 * 86,400,000 ms; a cached list older than this is fetched again.
	 */
	private static final long UPDATE_CHECK_DELAY = 1000 * 60 * 60 * 24; // 24h
	/**
	 * 604,800,000 ms; after this long a clicked but uninstalled ad is no longer checked for
	 * install.
	 */
	private static final long INSTALL_CHECK_LIMIT = 1000 * 60 * 60 * 24 * 7; // 7d
	private static final String TAG = "DodolAppsV2";
	private static final String HOST = "https://api.catalog.example/2";
	private final int STATS_AD_CLICK = 1;
	private final int STATS_INSTALL = 2;
	private Context mContext;
	private AsyncHttpClient client;
	private String extra;
	private OnDodolAdReadyListener mListener;
	private SharedPreferences pref;
	/**
	 * Makes update() do its work only on the first call for this instance.
	 */
	private boolean updateChecked = false;

	public DodolAppsV2(Context context) {
		mContext = context;
		// The preference file is named after the class, "DodolAppsV2", and holds the cached list,
		// the last update time, the last clicked item and the icon names.
		pref = mContext.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		client = new AsyncHttpClient();
		checkInstall();
		Cons.log("DodolApps DodolAppsV2");
	}

	public void setOnDodolAdReadyListener(OnDodolAdReadyListener listener) {
		mListener = listener;
	}

	public void update() {
		// 실행시 한번만 수행
		Cons.log("update()");
		try {
			if (updateChecked == false) {
				updateChecked = true;
				// With no "last_update" stored, the default 0 makes the age exceed the delay, so
				// the first run always downloads.
				if (System.currentTimeMillis() - pref.getLong("last_update", 0) > UPDATE_CHECK_DELAY) {
					Cons.log("DodolApps update 1");
					downloadJson();
				}
				else {
					Cons.log("DodolApps update 2");
					restoreFromLocalCache();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			failure(100, "update");
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the link open from a non-activity context; if startActivity
	 * throws, the exception is printed and the click is not reported, since updateStats comes
	 * after it.
	 */
	public void onClick(JsonDodolAppsListItemV2 targetApp) {
		Cons.log("onClick()");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(targetApp.linkUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);

			updateStats(STATS_AD_CLICK, targetApp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkInstall() // 설치 여부 확인.
	{
		Cons.log("checkInstall()");
		// 클릭하고 오늘로부터 일정시간 동안만 확인함.
		long clickTime = pref.getLong("click_item_time", -1);
		// A click time is stored only after clicking an ad for an uninstalled package. Within
		// seven days, an install is reported and the record removed; once the window has passed,
		// the record is removed without reporting.
		if (clickTime > 0) {
			if (System.currentTimeMillis() - clickTime < INSTALL_CHECK_LIMIT) {
				Gson gson = new Gson();
				JsonDodolAppsListItemV2 lastTargetApp = gson.fromJson(
                        pref.getString("click_item_data", ""),
                        JsonDodolAppsListItemV2.class);
				if (!hasPackage(lastTargetApp.packageName))
					return; // not installed yet: asked again at the next start, within the limit
				updateStats(STATS_INSTALL, lastTargetApp);
			}
			pref.edit().remove("click_item_time").commit();
		}
	}

	private void updateStats(final int type, final JsonDodolAppsListItemV2 targetApp) {
		Cons.log("updateStats()");
		// The stats path keeps the locale's underscore; for example, locale ko_KR, host package
		// a.b, target c.d and banner 7 give "/ko_KR/a.b/c.d/7".
		String locale = getContext().getResources().getConfiguration().locale.toString();
		if (TextUtils.isEmpty(locale))
			locale += "null";
		String tail = "/" + locale + "/" + getContext().getPackageName() + "/" +
				targetApp.packageName + "/" + targetApp.bannerNo;

		switch (type) {
		case STATS_AD_CLICK:
			Cons.log("updateStats STATS_AD_CLICK " + HOST + "/banner/stat/click" + tail);
			client.get(HOST + "/banner/stat/click" + tail,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							Cons.log("updateStats STATS_AD_CLICK");
						}
					});

			// Only clicks on uninstalled packages are recorded, and each one overwrites the
			// previous record, so only the latest such click is checked for an install.
			if (!hasPackage(targetApp.packageName)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("click_item_data", new Gson().toJson(targetApp));
				editor.putLong("click_item_time", System.currentTimeMillis());
				editor.commit();
			}
			break;

		case STATS_INSTALL:
			Cons.log("updateStats STATS_INSTALL " + HOST + "/banner/stat/install" + tail);
			client.get(HOST + "/banner/stat/install" + tail,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							Cons.log("updateStats STATS_INSTALL");
						}
					});

			break;
		}
	}

	private void restoreFromLocalCache() {
		Cons.log("restoreFromLocalCache()");
		// Nothing is served when no list has been cached yet.
		String data = pref.getString("data", null);
		if (data != null) {
			Gson gson = new Gson();
			JsonDodolAppsListV2 dodolAppsList = gson.fromJson(data, JsonDodolAppsListV2.class);
			processAd(dodolAppsList);
		}
	}

	private void readyToServe(Bitmap iconBitmap, final JsonDodolAppsListItemV2 targetApp) {
		// 이쪽은 사용자가 등록한 리스너를 호출해주는 부분.
		Cons.log("readyToServe()");
		if (mListener == null)
			throw new NullPointerException("리스너가 없음");
		// The listener's view gets a click handler that opens the link and reports the click, then
		// passes the click on to the listener.
		final View view = mListener.onDodolAdReady(iconBitmap, targetApp);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DodolAppsV2.this.onClick(targetApp);
				mListener.onDodolAdClick(v);

			}
		});

	}

	private void downloadJson() {
		Cons.log("downloadJson()");
		String locale = getContext().getResources().getConfiguration().locale.toString();
		// The list URL swaps the locale's underscore for a hyphen (en_US becomes en-US), and a
		// non-empty extra is appended after a dot.
		String url = HOST + "/banner/list/" + locale.replace("_", "-") + "/" + getContext().getPackageName();
		if (!TextUtils.isEmpty(extra))
			url += "." + extra;

		Cons.log("DodolApps url " + url);

		AsyncHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int httpStatusCode, JSONObject jsonObject) {
				try {
					Cons.log("DodolApps downloadUpdate " + jsonObject.toString());
					// Only the "result" field is cached, with the time, before it is parsed.
					// Failure code 1 means Gson rejected it, 2 means the field was missing, and 0
					// means any other error.
					String json = jsonObject.getString("result");

					SharedPreferences.Editor editor = pref.edit();
					editor.putString("data", json);
					editor.putLong("last_update", System.currentTimeMillis());
					editor.commit();

					Gson gson = new Gson();
					JsonDodolAppsListV2 dodolAppsList = gson.fromJson(json, JsonDodolAppsListV2.class);
					processAd(dodolAppsList);
				} catch (JsonSyntaxException e) {
					failure(1, "");
					e.printStackTrace();
				} catch (JSONException e) {
					failure(2, "");
					e.printStackTrace();
				} catch (Exception e) {
					failure(0, "");
					e.printStackTrace();
				}
			}
		};
		client.get(url, handler);
	}

	public void failure(int code, String reason) {
		Cons.log("failure()=>" + code + "," + reason);
	}

	private void processAd(JsonDodolAppsListV2 dodolAppsList) {
		Cons.log("processAd()");
		// A missing or empty list reports code 5 and serves nothing.
		if (dodolAppsList.list == null || dodolAppsList.list.size() < 1) {
			failure(5, "processAd-wrong-dodolAppsList");
			return;
		}
		JsonDodolAppsListItemV2 targetApp;
		if (dodolAppsList.random) { // random
			targetApp = getTargetAdRandom(dodolAppsList);
		} else { // series
			targetApp = getTargetAdSeries(dodolAppsList);
		}

		// For banner 12 and package c.d, the file name is "ico_12" and the preference key is
		// "ico_12_c.d". The cached file is used only when that key holds the same name, which is
		// written only after a successful file write.
		final String iconNewName = "ico_" + targetApp.bannerNo;
		String iconSavedName = pref.getString(iconNewName + "_" + targetApp.packageName, null);
		
        if (iconSavedName != null && iconNewName.equals(iconSavedName)){
        	Bitmap iconBitmap = readIconImage(iconNewName);
        	readyToServe(iconBitmap, targetApp);
		} else
        	downloadIconImage(targetApp, iconNewName);
	}

	private void downloadIconImage(final JsonDodolAppsListItemV2 targetApp, final String iconNewName) {
		Cons.log("downloadIconImage()");

		// Without an image URL the ad is still served, with a null bitmap.
		if (TextUtils.isEmpty(targetApp.imageUrl)) {
			readyToServe(null, targetApp);
		} else {
			// The handler accepts only PNG or JPEG responses.
			AsyncHttpResponseHandler handler = new BinaryHttpResponseHandler(new String[] {
					"image/png", "image/jpeg"
				}) {
				@Override
				public void onSuccess(byte[] byteArray) {
					Cons.log("DodolApps downloadImage");
					if (byteArray == null || byteArray.length == 0)
						failure(6, "byteArray is null or empty");
					else {
						boolean writeSuccess = writeIconImage(byteArray, iconNewName);
						if (writeSuccess) {
							// 진짜 다운로드 성공시에만 로컬 데이타를 저장한다.
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(iconNewName + "_" + targetApp.packageName, iconNewName);
							editor.putLong(iconNewName + "_time_" + targetApp.packageName, System.currentTimeMillis());
							editor.commit();

							Bitmap iconBitmap = readIconImage(iconNewName);
							readyToServe(iconBitmap, targetApp);
							failure(3, "downloadIconImage-!writeSuccess");
						} else
							failure(4, "downloadIconImage-!writeFail");
					}

				}
			};
			client.get(targetApp.imageUrl, handler);
		}
	}

	/**
	 * Picks the first item, in list order, whose package is not installed; when all are installed,
	 * picks the first item.
	 */
	private JsonDodolAppsListItemV2 getTargetAdSeries(JsonDodolAppsListV2 dodolAppsList) {
		Cons.log("getTargetAdSeries()");
		JsonDodolAppsListItemV2 targetApp;

		for (JsonDodolAppsListItemV2 item : dodolAppsList.list) {
			if (!hasPackage(item.packageName)) { // 설치 되지않은 광고를 기본으로 보여줌.
				targetApp = item;
				return targetApp;
			}
		}

		// 모두 설치되어 있을 경우 첫번째 광고를 보여줌.
		targetApp = dodolAppsList.list.get(0);
		return targetApp;
	}

	/**
	 * Weighted draw: it repeatedly draws r from 0 to the maximum weight and returns the first
	 * item, in shuffled order, whose weight is at least r. With weights 3 and 5, a draw of 4 or 5
	 * can only pick the weight-5 item, and a draw of 0 to 3 picks whichever comes first.
	 * Uninstalled items are used whenever there are any.
	 */
	private JsonDodolAppsListItemV2 getTargetAdRandom(JsonDodolAppsListV2 dodolAppsList) {
		Cons.log("getTargetAdRandom()");
		int maxWeight = 0, maxNotInstallWeight = 0;
		ArrayList<JsonDodolAppsListItemV2> randomSortedItemList = new ArrayList<JsonDodolAppsListItemV2>();
		ArrayList<JsonDodolAppsListItemV2> randomSortedAndNotInstalledItemList = new ArrayList<JsonDodolAppsListItemV2>();
		
		for (JsonDodolAppsListItemV2 item : dodolAppsList.list) {
			if (!hasPackage(item.packageName)) {
				//미설치 광고의 최대 weight와 랜덤 insert 포지션을 저장함.
				if (!randomSortedAndNotInstalledItemList.isEmpty())
					randomSortedAndNotInstalledItemList.add(new Random().nextInt(randomSortedAndNotInstalledItemList.size() + 1), item);
				else {
					randomSortedAndNotInstalledItemList.add(item);
				}
				maxNotInstallWeight = Math.max(maxNotInstallWeight, item.weight);
			}
			//최대 weight와 랜덤 insert 포지션을 저장함.
			if (!randomSortedItemList.isEmpty())
				randomSortedItemList.add(new Random().nextInt(randomSortedItemList.size() + 1), item);
			else
				randomSortedItemList.add(item);
				        
			maxWeight = Math.max(maxWeight, item.weight);
		}

		//광고를 선택.
		if (!randomSortedAndNotInstalledItemList.isEmpty()) {
			//미설치 광고군이 있으면 그 광고들을 최우선으로 보여준다.
			while (true) {
				// With non-negative weights, the item holding the maximum weight meets any draw,
				// so the pass returns.
				int randomPosition = new Random().nextInt(maxNotInstallWeight + 1);
				for (int i = 0; i < randomSortedAndNotInstalledItemList.size(); i++)
				{
					JsonDodolAppsListItemV2 item = randomSortedAndNotInstalledItemList.get(i);
					if (item.weight >= randomPosition)
						return item;
				}
			}
		}						
		else {
			while (true) {
				int randomPosition = new Random().nextInt(maxWeight + 1);
				for (int i = 0; i < randomSortedItemList.size(); i++)
				{
					JsonDodolAppsListItemV2 item = randomSortedItemList.get(i);
					if (item.weight >= randomPosition)
						return item;
				}
			}
		}
	}

	private boolean writeIconImage(byte[] byteArray, String name) {
		Cons.log("writeIconImage()");
		FileOutputStream fos = null;
		boolean writeSuccess = false;
		try {
			// MODE_PRIVATE writes app-private storage and replaces any file of the same name; the
			// result is true only when both the write and the close finish.
			fos = getContext().openFileOutput(name, Context.MODE_PRIVATE);
			if (fos != null) {
				fos.write(byteArray);
				fos.close();
				writeSuccess = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null)
					fos.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}

		return writeSuccess;
	}

	/**
	 * Returns null when the file is missing or its bytes cannot be decoded into a bitmap.
	 */
	private Bitmap readIconImage(String name) {
		Cons.log("readIconImage()");
		Bitmap iconBitmap = null;
		FileInputStream fis;
		try {
			fis = getContext().openFileInput(name);
			iconBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iconBitmap;
	}

	private boolean hasPackage(String packageName) {
		Cons.log("hasPackage()");
		boolean exist = false;
		try {
			// A package counts as installed when its info is found with a versionCode above zero;
			// an unknown package logs the exception and gives false.
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			if (pInfo.versionCode > 0)
				exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return exist;
	}

	public Context getContext() {
		return mContext;
	}

};
