/*
 * A list of those entries with a random flag.
 */
package com.peldatia.android.library.dodolapps.v2;

import java.util.List;

public class JsonDodolAppsListV2 {
	public boolean random;
	public List<JsonDodolAppsListItemV2> list;
}
