/*
 * Checks whether one fixed other package is installed and, if it is, whether its first signing
 * signature matches this app's own. A lazily created singleton runs the check once when it is
 * built, and callers can rerun it through update.
 */
package com.peldatia.android.dodolgarden;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class DodolPhoneChecker {

    private static final String DODOL_PHONE_PKG = "demo.galmoori.datausage";

    private static DodolPhoneChecker instance;

    /**
     * These are static, so every caller shares the latest result, and each call to update
     * overwrites it.
     */
    private static boolean exist = false;
    private static boolean tampering = false;

    private DodolPhoneChecker(Context context) {
        update(context);
    }

    /**
     * The context matters only on the first call. Later calls return the same instance without
     * checking again, so call update to refresh.
     */
    public static DodolPhoneChecker getInstance(Context context) {
        if (instance == null) {
            instance = new DodolPhoneChecker(context);
        }
        return instance;
    }

    public void update(Context context) {
        try {
            context.getPackageManager().getPackageInfo(DODOL_PHONE_PKG, 0);
            exist = true;
        } catch (PackageManager.NameNotFoundException e) {
            exist = false;
        } catch (Exception e) {
            exist = false;
        }
        // The signature comparison needs the package to be present, so it runs only after a
        // successful lookup. Otherwise tampering keeps its earlier value.
        if (exist)
            checkTampering(context);
    }

    private void checkTampering(Context context) {
        String dodolGardenSignature = "";
        String dodolPhoneSignature = "";
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signs.length > 0) dodolGardenSignature = signs[0].toCharsString();
            signs = context.getPackageManager().getPackageInfo(DODOL_PHONE_PKG, PackageManager.GET_SIGNATURES).signatures;
            if (signs.length > 0) dodolPhoneSignature = signs[0].toCharsString();

            if (dodolGardenSignature.equals(dodolPhoneSignature)) tampering = false;
            else tampering = true;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails here, tampering is left as it was rather than reset.
            e.printStackTrace();
        }

    }

    public boolean isExist() {
        return exist;
    }

    public boolean isTampering() {
        // Gating on exist means an old tampering flag from an earlier run is ignored once the
        // package is gone.
        return exist && tampering;
    }
}
