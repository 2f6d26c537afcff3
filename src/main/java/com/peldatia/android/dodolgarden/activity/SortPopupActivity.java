/*
 * Lets the user pick the garden sort key and sort direction in a popup. Both values are loaded
 * from PreferenceData and kept in fields while tab and order taps redraw the popup. They are
 * written back only when the save button is pressed, which returns RESULT_OK. Tapping outside
 * returns RESULT_CANCELED and discards the choice. When the fromWidget extra is set, the popup
 * layout is narrowed.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.kirseia.util.Screen;

public class SortPopupActivity extends Activity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "SortPopupActivity";

	private Button[] btnSortTabs;
	private Button btnSortAsc;
	private Button btnSortDesc;
	private ImageView[] imgTabTails;

	private Button btnClose;
	private LinearLayout btnOutside;

	private LinearLayout popupLayout;

	private PreferenceData pref;
	/**
	 * Values 0 for name, 1 for health and 2 for last call match the btnSortTabs indexes. The value
	 * is used directly as an array index, so a stored value outside 0 to 2 throws in updateUI.
	 */
	private int sortBy;
	/**
	 * 0 means ascending, and any other value means descending.
	 */
	private int sortOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort_popup);

		Intent intent = getIntent();
		boolean fromWidget = intent.getBooleanExtra("fromWidget", false);
		pref = new PreferenceData(SortPopupActivity.this);
		sortBy = pref.getSortBy();
		sortOrder = pref.getSortOrder();

		matchingResources();
		updateUI();
		// Only the width of the popup layout changes, to 33 dp converted to pixels by
		// Screen.convertDpToPixel. Its other layout params stay as inflated.
		if (fromWidget) {
			float defaultSize = 33.0F;
			int screenSize = (int) Screen.convertDpToPixel(defaultSize, this.getApplicationContext());
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) popupLayout.getLayoutParams();
			params.width = screenSize;
			popupLayout.setLayoutParams(params);
		}
	}

	/**
	 * First resets all tabs and both order buttons to their unselected look, then marks the
	 * current key tab and order button, so repeated calls never leave two items selected. The
	 * order buttons' labels depend on the chosen key.
	 */
	private void updateUI() {
		for (Button btn : btnSortTabs) {
			btn.setBackgroundResource(R.drawable.selector_btn_tab);
			btn.setTextColor(getResources().getColor(R.color.text_tab_not_select));
		}
		for (ImageView img : imgTabTails) {
			img.setVisibility(View.INVISIBLE);
		}

		btnSortAsc.setTextColor(getResources().getColor(R.color.sort_popup_non_select));
		btnSortDesc.setTextColor(getResources().getColor(R.color.sort_popup_non_select));
		btnSortAsc.setBackgroundResource(R.drawable.selector_btn_sort);
		btnSortDesc.setBackgroundResource(R.drawable.selector_btn_sort);

		btnSortTabs[sortBy].setBackgroundResource(R.drawable.btn_tab_p);
		btnSortTabs[sortBy].setTextColor(getResources().getColor(R.color.text_tab_select));
		imgTabTails[sortBy].setVisibility(View.VISIBLE);

		switch (sortBy) {
			case 0 : {
				btnSortAsc.setText(getString(R.string.sort_asc_alias));
				btnSortDesc.setText(getString(R.string.sort_dsc_alias));
				break;
			}

			case 1 : {
				btnSortAsc.setText(getString(R.string.sort_asc_health));
				btnSortDesc.setText(getString(R.string.sort_dsc_health));
				break;
			}

			case 2 : {
				btnSortAsc.setText(getString(R.string.sort_asc_call));
				btnSortDesc.setText(getString(R.string.sort_dsc_call));
				break;
			}
		}
		// Exactly one order button is highlighted: ascending for 0, descending for anything else.
		if (sortOrder == 0) {
			btnSortAsc.setTextColor(getResources().getColor(R.color.sort_popup_select));
			btnSortAsc.setBackgroundResource(R.drawable.bg_align_p);
		} else {
			btnSortDesc.setTextColor(getResources().getColor(R.color.sort_popup_select));
			btnSortDesc.setBackgroundResource(R.drawable.bg_align_p);
		}
	}

	private void matchingResources() {
		popupLayout = (LinearLayout) findViewById(R.id.layout_bg_right_margin);

		btnSortTabs = new Button[3];
		btnSortTabs[0] = (Button) findViewById(R.id.btn_sort_name);
		btnSortTabs[1] = (Button) findViewById(R.id.btn_sort_health);
		btnSortTabs[2] = (Button) findViewById(R.id.btn_sort_last_call);
		btnSortAsc = (Button) findViewById(R.id.btn_sort_asc);
		btnSortDesc = (Button) findViewById(R.id.btn_sort_desc);

		imgTabTails = new ImageView[3];
		imgTabTails[0] = (ImageView) findViewById(R.id.btn_tab_tail_0);
		imgTabTails[1] = (ImageView) findViewById(R.id.btn_tab_tail_1);
		imgTabTails[2] = (ImageView) findViewById(R.id.btn_tab_tail_2);

		for (Button btn : btnSortTabs) {
			btn.setOnClickListener(this);
		}

		btnSortAsc.setOnClickListener(this);
		btnSortDesc.setOnClickListener(this);

		btnClose = (Button) findViewById(R.id.btn_save);
		btnClose.setOnClickListener(this);

		btnOutside = (LinearLayout) findViewById(R.id.btn_outside);
		btnOutside.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps on a tab or order button only change the fields and fall through to updateUI. Only
		// the outside and default branches close the popup.
		int resultCode = RESULT_OK;

		switch (v.getId()) {
			case R.id.btn_sort_name : {
				sortBy = 0;
				break;
			}
			case R.id.btn_sort_health : {
				sortBy = 1;
				break;
			}
			case R.id.btn_sort_last_call : {
				sortBy = 2;
				break;
			}

			case R.id.btn_sort_asc : {
				sortOrder = 0;
				break;
			}
			case R.id.btn_sort_desc : {
				sortOrder = 1;
				break;
			}

			case R.id.btn_outside : {
				resultCode = RESULT_CANCELED;
				setResult(resultCode);
				finish();
				return;
			}

			// save button: store the choice and close
			default : {
				// Any view id not listed above lands here. btn_save is the only other view
				// registered with this listener.
				pref.setSortBy(sortBy);
				pref.setSortOrder(sortOrder);
				setResult(resultCode);

				finish();
				return;
			}
		}
		updateUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
