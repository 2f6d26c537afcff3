/*
 * Finds installed non-system packages whose string resource per_name equals permission_name and
 * treats each one as a theme. The constructor runs the scan once through getThemes. getThemes
 * fills tmpList, copies it into appList with this app's own package first, and then
 * findCurrentTheme records that package's index. While scanning, phoneGukExist also records
 * whether phonedecor_pack is among the scanned packages. The getters only expose the results of
 * that scan.
 */
package com.peldatia.android.dodolgarden.brainpub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExtractTheme {
    private Context context;
    private boolean phoneGukExist = false;
	
    private String appPackageName;
    private static final int INVALID_RES_ID = 0;
    private static final String phonedecor_pack = "com.brainpub.phonedecor";
    private static final String permission_name = "com.brainpub.memo.V1";
    private static final String TAG = "ExtractTheme";
    
    private PackageInfo packageInfo;
    private PackageManager packageManager;
    private Drawable drawble;
    private Resources otherRes;
    private CharSequence appName;
    private String packageName;
    /**
     * Ends equal to the number of matching packages, which is also the size of appList.
     */
    private int countThmemes = 0;
    /**
     * Stays -1 when this app's own package is not among the matches.
     */
    private int currentTheme = -1;

    private ArrayList<ThemeInfo> appList = new ArrayList<ThemeInfo>();
    private ArrayList<ThemeInfo> tmpList = new ArrayList<ThemeInfo>();
    private List<PackageInfo> allPackages;
    private ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
    
    public ExtractTheme(Context context) {
        this.context = context;
        this.appPackageName = context.getApplicationInfo().packageName;
        getThemes();
    }

    public boolean isPhoneGukExist() {
        return phoneGukExist;
    }

    public int getCountThmemes() {
        return countThmemes;
    }

    public int getCurrentTheme() {
        return currentTheme;
    }

    public ArrayList<ThemeInfo> getThemeList() {
        return appList;
    }
    
    private boolean isSystemApplication(PackageInfo packinfo) {
		// A package is treated as a system app when the FLAG_SYSTEM bit is set in its application
		// flags.
		if ((packinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		}
		else {
			return false;
		}
	}

    private void getThemes() {
        String per_name;
        int per_name_num;

        // All counters and lists are reset so the scan always starts from empty state.
        if (packages != null) {
            packages.clear();
        }
        if (allPackages != null) {
            allPackages.clear();
        }
        countThmemes = 0;
        tmpList.clear();
        appList.clear();

        packageManager = context.getPackageManager();

        allPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

    	for(int i = 0; i < allPackages.size(); i++){
    		if(isSystemApplication(allPackages.get(i)))
    			continue;
    		packages.add(allPackages.get(i));
    	}
        Log.d("LOG4 appList()", "appinfo.size() : "+ packages.size() + "개");
        
        PackageManager pm = context.getPackageManager();

        int size = packages.size();
        for (int i = 0; i < size; i++) {
            try {
                packageInfo = packages.get(i);
                packageName = packageInfo.applicationInfo.packageName;
                appName = packageInfo.applicationInfo.loadLabel(pm);
                drawble = packageInfo.applicationInfo.loadIcon(pm);

                // Throws NameNotFoundException if the package can no longer be found; the catch
                // below then skips it and the loop goes on.
                otherRes = context.getPackageManager().getResourcesForApplication(packageName);
                if (!phoneGukExist && packageName.equals(phonedecor_pack)) {
                    phoneGukExist = true;
                    Log.d(TAG, "find PhoneGuk !");
                }

                // getIdentifier returns 0 when the package has no such resource, which
                // INVALID_RES_ID matches.
                per_name_num = otherRes.getIdentifier(packageName + ":string/per_name", "string", packageName);
                if (per_name_num != INVALID_RES_ID) {
                    // Reads the string from the other package's own resources, not from this
                    // app's.
                    per_name = (String) pm.getText(packageName, per_name_num, packageInfo.applicationInfo);
                    if (per_name != null && per_name.equals(permission_name)) {
                        countThmemes++;
                        ThemeInfo appInfo = new ThemeInfo(packageInfo, packageName, appName, drawble);
                        tmpList.add(appInfo);
                    }
                }
            }catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Two passes keep the relative order of the other packages; for example, tmpList [A, self,
        // B] becomes appList [self, A, B].
        size = tmpList.size();
        for (int i = 0; i < size; i++) {
            if (tmpList.get(i).getPackage().equals(appPackageName)) {
                appList.add(tmpList.get(i));
            }
        }

        for (int i = 0; i < size; i++) {
            if (!tmpList.get(i).getPackage().equals(appPackageName)) {
                appList.add(tmpList.get(i));
            }
        }

        findCurrentTheme();
    }

    private void findCurrentTheme() {
        int size = appList.size();
        
        // Because the own package is always placed first, this sets currentTheme to 0 or leaves it
        // at -1.
        for (int i = 0; i < size; i++) {
            if (appList.get(i).getPackage().equals(appPackageName)) {
                currentTheme = i;
                break;
            }
        }
    }
}
