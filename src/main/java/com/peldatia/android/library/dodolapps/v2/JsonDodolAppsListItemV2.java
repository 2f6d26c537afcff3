/*
 * One entry of an app list: public fields, no logic.
 */
package com.peldatia.android.library.dodolapps.v2;

public class JsonDodolAppsListItemV2 {
	public String title;
	public String description;
	public String packageName;
	public String linkUrl;
	public String imageUrl;
	public int bannerNo;
	public int weight;
}
