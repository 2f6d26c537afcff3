/*
 * Builds an ACTION_SEND mail whose subject is the tag in brackets followed by the app's version
 * name, and whose body holds the device model and Android release; the message/rfc822 type limits
 * the chooser to apps that send mail.
 */
package com.peldatia.android.library.loghelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.peldatia.android.dodolgarden.R;

/** Sends an e-mail to the developer with the app version and the device. */
public class LogHelper {
	private Context context;
	private String email;
	private String tag;

	public LogHelper(Context context, String email, String tag) {
		this.context = context;
		this.email = email;
		this.tag = tag;
	}

	public void send() {
		String version = "";
		try {
			// If the package lookup fails the version stays empty, so the subject is the bracketed
			// tag alone.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		intent.putExtra(Intent.EXTRA_SUBJECT, "[" + tag + "] " + version);
		intent.putExtra(Intent.EXTRA_TEXT, "Model : " + Build.MODEL + "\nAndroid : " + Build.VERSION.RELEASE + "\n\n");
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.logHelper_send_email_to_developer)));
	}
}
