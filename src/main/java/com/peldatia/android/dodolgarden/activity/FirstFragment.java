/*
 * First page of the plant detail pager: plant care. Three buttons act on the plant that
 * FragmentAdapter holds: call its number, edit it in AddPlantStep2Activity, or remove it after a
 * confirm dialog and leave the detail screen as its back button does.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldatia.android.dodolgarden.FragmentAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.flurry.android.FlurryAgent;

/**
 * Each button reports to onClick here, which tells them apart by view id; the fragment keeps no
 * plant of its own and reads the index and number from FragmentAdapter's static getters at the
 * moment of the click.
 */
public final class FirstFragment extends Fragment implements View.OnClickListener {

	private Button btnCall;
	private Button btnMod;
	private Button btnRemove;

	/**
	 * Takes no arguments and sets no Bundle, because the plant it acts on comes from
	 * FragmentAdapter and not from the fragment.
	 */
	public static FirstFragment newInstance() {
		FirstFragment fragment = new FirstFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_first, container, false);

		btnCall = (Button) v.findViewById(R.id.btn_call_pot);
		btnMod = (Button) v.findViewById(R.id.btn_mod_pot);
		btnRemove = (Button) v.findViewById(R.id.btn_remove_pot);

		// The fragment itself is the listener for all three buttons, so a new button needs both a
		// listener here and a case in onClick.
		btnCall.setOnClickListener(this);
		btnMod.setOnClickListener(this);
		btnRemove.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.btn_call_pot : {
				FlurryAgent.logEvent("call from detail");
				// ACTION_CALL dials straight away without the dialer screen, which Android allows
				// only with the CALL_PHONE permission; the number goes into the tel: URI as
				// stored, dashes included.
				intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + FragmentAdapter.getTelNumber()));
				startActivity(intent);
				break;
			}
			case R.id.btn_mod_pot : {
				FlurryAgent.logEvent("mod plant from detail");
				// The "mod" flag with the plant's "index" and "tell_num" are the extras that open
				// the step 2 screen as an edit of that row rather than as a new plant.
				intent = new Intent(getActivity(), AddPlantStep2Activity.class);
				intent.putExtra("mod", true);
				intent.putExtra("index", FragmentAdapter.getIndex());
				intent.putExtra("tell_num", FragmentAdapter.getTelNumber());
				startActivity(intent);
				break;
			}
			case R.id.btn_remove_pot : {
				// Nothing is removed here; the delete happens only if the dialog's positive button
				// is pressed.
				showRemoveDialog();
				break;
			}
		}
	}

	private void showRemoveDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert_del_title)
				.setPositiveButton(R.string.alert_btn_del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent.logEvent("remove plant from detail");
						// A new helper on the application context, closed right after the delete;
						// the index is read from FragmentAdapter again at confirm time, so it is
						// the plant shown when the user confirms.
						GardenDBHandler handler = new GardenDBHandler(getActivity().getApplicationContext());
						handler.removePlant(FragmentAdapter.getIndex());
						handler.close();
						// Leaves the detail screen the way its back button does.
						getActivity().onBackPressed();
					}
				})
				.setNegativeButton(R.string.alert_del_cancel, null)
				.show();
	}
}
