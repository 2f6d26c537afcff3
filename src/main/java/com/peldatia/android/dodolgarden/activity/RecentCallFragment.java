/*
 * Fills one pager page with the recent calls of the contact shown in PlantDetailActivity. It reads
 * that activity's static dodolPhoneExist flag to choose between the call-list layout and an
 * install prompt. The static callList is bound through an ArrayAdapter that uses a ViewHolder, and
 * an empty-state layout appears when the list has no rows.
 */
package com.peldatia.android.dodolgarden.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import java.util.ArrayList;

public final class RecentCallFragment extends Fragment {

	private ListView recentCallList;
	private LinearLayout layoutNoRecent;

	private Button btnInstallDodolPhone;

	private Context context;

	public static RecentCallFragment newInstance() {
		RecentCallFragment fragment = new RecentCallFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is stored, so the adapter built from it does not refer to the
		// activity.
		context = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// The static flag is read when the view is created, so the layout reflects the value last
		// set in PlantDetailActivity.onResume.
		if (PlantDetailActivity.dodolPhoneExist) {
			v = inflater.inflate(R.layout.fragment_recent_call, container, false);

			recentCallList = (ListView) v.findViewById(R.id.recent_call_list);
			layoutNoRecent = (LinearLayout) v.findViewById(R.id.layout_no_recent);
			loadRecentCall();
		} else {
			v = inflater.inflate(R.layout.fragment_no_dodol_phone, container, false);
			btnInstallDodolPhone = (Button) v.findViewById(R.id.btn_dodol_install);
			btnInstallDodolPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StaticData.installDodolPhone(getActivity());
				}
			});
		}

		return v;
	}

	private void loadRecentCall() {
		// The adapter is created only for a non-empty list, which keeps size - 1 in getView at
		// zero or more.
		if (PlantDetailActivity.callList.size() != 0) {
			CallDataListAdapter adapter = new CallDataListAdapter(context, R.layout.item_recent_call, PlantDetailActivity.callList);
			recentCallList.setAdapter(adapter);
			recentCallList.setVisibility(View.VISIBLE);
			layoutNoRecent.setVisibility(View.GONE);
		} else {
			recentCallList.setVisibility(View.GONE);
			layoutNoRecent.setVisibility(View.VISIBLE);
		}
	}

	private class CallDataListAdapter extends ArrayAdapter<PlantDetailActivity.CallData> {
		private ArrayList<PlantDetailActivity.CallData> items;

		public CallDataListAdapter(Context context, int textViewResourceId, ArrayList<PlantDetailActivity.CallData> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Reuses convertView when one is given and caches its child views in the tag, so
		 * findViewById runs only for newly inflated rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_recent_call, null);

				holder = new ViewHolder();
				holder.layout = (LinearLayout) v.findViewById(R.id.item_bg);
				holder.date = (TextView) v.findViewById(R.id.item_date);
				holder.duration = (TextView) v.findViewById(R.id.item_duration);
				holder.imgCall = (ImageView) v.findViewById(R.id.img_call);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			int size = items.size();
			// The position is clamped to the last index; for example, position 5 with 3 items
			// reads item 2.
			int realPosition = Math.min(position, size - 1);
			PlantDetailActivity.CallData o = items.get(realPosition);
			if (o != null) {
				// A received call gets the incoming icon; every other type, sent calls included,
				// gets the outgoing one.
				if (o.type == PlantBase.TYPE_CALL_RECEIVE) {
					holder.imgCall.setImageResource(R.drawable.ico_recent_incoming);
				} else {
					holder.imgCall.setImageResource(R.drawable.ico_recent_outgoing);
				}
				holder.date.setText(o.getDate());
				holder.duration.setText(o.getDuration());
			}
			return v;
		}
	}

	private class ViewHolder {
		public LinearLayout layout;
		public ImageView imgCall;
		public TextView date;
		public TextView duration;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
