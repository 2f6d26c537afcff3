/*
 * Fourth page of the plant detail pager: the call calendar. It shows this month in six week rows
 * (Sunday first) and marks each day that had an incoming or outgoing call with the number that
 * FragmentAdapter holds, read from DodolCallUsageHandler; today is marked as well. Like the other
 * call pages it shows the install prompt when PlantDetailActivity.dodolPhoneExist is false.
 */
package com.peldatia.android.dodolgarden.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.FragmentAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.DodolCallUsageHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class CalendarFragment extends Fragment {

	private static final int[] WEEK_IDS = {R.id.week_0, R.id.week_1, R.id.week_2, R.id.week_3, R.id.week_4, R.id.week_5};
	private static final int[] DAY_IDS = {R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7};

	private Context context;
	private String telNumber;

	private TextView textDate;
	private Button btnInstallDodolPhone;

	/**
	 * Indexed by day of month (1 to 31); index 0 is unused.
	 */
	private boolean[] incoming = new boolean[32];
	private boolean[] outgoing = new boolean[32];

	public static CalendarFragment newInstance() {
		CalendarFragment fragment = new CalendarFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		telNumber = FragmentAdapter.getTelNumber();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		if (PlantDetailActivity.dodolPhoneExist) {
			v = inflater.inflate(R.layout.fragment_calendar_call, container, false);
			textDate = (TextView) v.findViewById(R.id.text_date);

			Calendar month = Calendar.getInstance();
			month.set(Calendar.DAY_OF_MONTH, 1);
			month.set(Calendar.HOUR_OF_DAY, 0);
			month.set(Calendar.MINUTE, 0);
			month.set(Calendar.SECOND, 0);
			month.set(Calendar.MILLISECOND, 0);

			loadCallData(month);
			updateCalendar(v, month);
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

	/**
	 * Marks the days of the month that begins at monthStart which had a call of non-zero duration
	 * with this number, by direction.
	 */
	private void loadCallData(Calendar monthStart) {
		if (telNumber == null || telNumber.length() == 0) {
			return;
		}
		Calendar monthEnd = (Calendar) monthStart.clone();
		monthEnd.add(Calendar.MONTH, 1);

		DodolCallUsageHandler handler = new DodolCallUsageHandler(context);
		Cursor c = handler.readDodolCallUsage(monthStart.getTimeInMillis(), monthEnd.getTimeInMillis() - 1);
		if (c == null) {
			return;
		}
		// As in StatCallFragment, only dashes are removed before comparing.
		String tmpTelNumber = telNumber.replace("-", "");
		int indexColDate = c.getColumnIndex(CallLog.Calls.DATE);
		int indexColDuration = c.getColumnIndex(CallLog.Calls.DURATION);
		int indexColNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
		int indexColType = c.getColumnIndex(CallLog.Calls.TYPE);
		Calendar day = Calendar.getInstance();

		if (c.moveToFirst()) {
			do {
				if (c.getLong(indexColDuration) == 0 || !tmpTelNumber.equals(c.getString(indexColNumber))) continue;
				day.setTimeInMillis(c.getLong(indexColDate));
				int type = c.getInt(indexColType);
				if (type == PlantBase.TYPE_CALL_RECEIVE) {
					incoming[day.get(Calendar.DAY_OF_MONTH)] = true;
				} else if (type == PlantBase.TYPE_CALL_SEND) {
					outgoing[day.get(Calendar.DAY_OF_MONTH)] = true;
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	private void updateCalendar(View v, Calendar month) {
		SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_0));
		textDate.setText(formatter.format(month.getTime()));

		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Cells before the first day of the month stay blank: SUNDAY is 1, so this is 0 to 6.
		int offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

		for (int w = 0; w < WEEK_IDS.length; w++) {
			View week = v.findViewById(WEEK_IDS[w]);
			for (int d = 0; d < DAY_IDS.length; d++) {
				View cell = week.findViewById(DAY_IDS[d]);
				TextView textDay = (TextView) cell.findViewById(R.id.item_day);
				ImageView imgIncoming = (ImageView) cell.findViewById(R.id.img_incoming);
				ImageView imgOutgoing = (ImageView) cell.findViewById(R.id.img_outgoing);
				ImageView imgToday = (ImageView) cell.findViewById(R.id.img_today);

				int dayOfMonth = w * 7 + d - offset + 1;
				boolean inMonth = dayOfMonth >= 1 && dayOfMonth <= lastDay;

				textDay.setText(inMonth ? String.valueOf(dayOfMonth) : "");
				imgIncoming.setVisibility(inMonth && incoming[dayOfMonth] ? View.VISIBLE : View.INVISIBLE);
				imgOutgoing.setVisibility(inMonth && outgoing[dayOfMonth] ? View.VISIBLE : View.INVISIBLE);
				imgToday.setVisibility(inMonth && dayOfMonth == today ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
