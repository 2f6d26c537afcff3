/*
 * Holds one theme found by ExtractTheme, with no setters: its PackageInfo, package name, label and
 * icon. ExtractTheme compares getPackage against its own package name to order the list and find
 * the current theme.
 */
package com.peldatia.android.dodolgarden.brainpub;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

public class ThemeInfo {
    private PackageInfo pi;
    private String 	app;
	private CharSequence name;
	private Drawable 	icon;
	
    public ThemeInfo(PackageInfo pi, String app, CharSequence name, Drawable icon) {
        this.pi = pi;
        this.app = app;
        this.name = name;
        this.icon = icon;
    }
    
    public PackageInfo getPi(){
    	return this.pi;
    }

    public String getPackage(){
    	return this.app;
    }

    public CharSequence getTitle(){
    	return this.name;
    }

    public Drawable getIcon(){
    	return this.icon;
    }
}
