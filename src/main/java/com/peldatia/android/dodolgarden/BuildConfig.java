package com.peldatia.android.dodolgarden;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
