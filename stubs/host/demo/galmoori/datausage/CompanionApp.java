/*
 * Host side of the companion-app stand-in, for runs and tests under Robolectric: registers
 * CallUsageProvider for its authority and UpdateRequestReceiver for the update request, and
 * installs the package demo.galmoori.datausage with a signature (equal to one it gives the app's
 * own package, or a different one for a tampered install), then lets DodolPhoneChecker see it.
 */
package demo.galmoori.datausage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.CallLog;

import com.peldatia.android.dodolgarden.DodolPhoneChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class CompanionApp {
	public static final String PACKAGE = "demo.galmoori.datausage";
	private static final Signature SIGNATURE = new Signature("0123456789abcdef");
	private static final Signature OTHER_SIGNATURE = new Signature("fedcba9876543210");

	/** Installs the companion app signed like this app. */
	public static void install() {
		install(SIGNATURE);
	}

	/** Installs the companion app signed differently from this app. */
	public static void installTampered() {
		install(OTHER_SIGNATURE);
	}

	private static void install(Signature companionSignature) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CallUsageProvider.class, CallUsageProvider.AUTHORITY);
		app.registerReceiver(new UpdateRequestReceiver(), new IntentFilter(UpdateRequestReceiver.ACTION_REQUEST_UPDATE));
		PackageManager pm = app.getPackageManager();
		ShadowPackageManager shadowPm = shadowOf(pm);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.signatures = new Signature[] { companionSignature };
		shadowPm.installPackage(info);
		shadowPm.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] { companionSignature };
		shadowPm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { SIGNATURE };
		DodolPhoneChecker.getInstance(app).update(app);
	}

	/** Logs a call in the companion app: type 11 received, 12 sent; date in ms, duration in s. */
	public static void addCall(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallUsageProvider.CONTENT_URI, values);
	}
}
