/*
 * Stand-in for the app catalog button. The maker's app catalog behind it is a cross-promotion (ad)
 * service and is not rebuilt: the button only shows its image.
 */
package com.peldatia.android.appcataloglibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CatalogButton extends ImageButton {
	private int imageNewResId;

	public CatalogButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageNormalResId(int resId) {
		setImageResource(resId);
	}

	public void setImageNewResId(int resId) {
		imageNewResId = resId;
	}
}
