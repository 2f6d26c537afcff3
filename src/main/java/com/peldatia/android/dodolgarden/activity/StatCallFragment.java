/*
 * Shows call statistics for one phone number over about the last month, or an install prompt when
 * PlantDetailActivity.dodolPhoneExist is false. onCreate stores the number from FragmentAdapter;
 * onCreateView then inflates the layout, binds the views and calls updateCallData before updateUI,
 * because updateUI reads the three StatData fields that updateCallData fills. updateCallData reads
 * rows from DodolCallUsageHandler and sums the matching ones into total, send and receive buckets.
 * updateUI formats those sums and splits two bar rows by the send share.
 */
package com.peldatia.android.dodolgarden.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.FragmentAdapter;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.DodolCallUsageHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import java.util.Calendar;

public final class StatCallFragment extends Fragment {

    private static final String TAG = StatCallFragment.class.getSimpleName();
    private Context context;

    /**
     * May be null or empty, and then updateCallData reports zero for every bucket.
     */
    private String telNumber;

    private TextView textTotalCount, textTotalTime, textTotalAvg, textcallStatPost;
    private TextView textIncomingCount, textOutgoingCount;
    private TextView textIncomingTime, textOutgoingTime;
    private LinearLayout layoutCountLeft, layoutCountRight;
    private LinearLayout layoutTimeLeft, layoutTimeRight;
    private Button btnInstallDodolPhone;

    /**
     * Null until updateCallData runs, so updateUI must never be called before it.
     */
    private StatData totalTargetData, receiveTargetData, sendTargetData;

    public static StatCallFragment newInstance() {
        StatCallFragment f = new StatCallFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for the usage handler and for StaticData.getDuration.
        context = getActivity().getApplicationContext();
        telNumber = FragmentAdapter.getTelNumber();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = null;
        // The flag is checked each time the view is created, and the view fields are bound only in
        // this branch, which is also the only place updateUI is called.
        if (PlantDetailActivity.dodolPhoneExist) {
            ret = inflater.inflate(R.layout.fragment_stat_call, container, false);
            textTotalCount = (TextView) ret.findViewById(R.id.text_total_count);
            textTotalTime = (TextView) ret.findViewById(R.id.text_total_time);
            textTotalAvg = (TextView) ret.findViewById(R.id.text_total_avg);
            textcallStatPost = (TextView) ret.findViewById(R.id.text_total_count_def);
            textIncomingCount = (TextView) ret.findViewById(R.id.text_incoming_count);
            textOutgoingCount = (TextView) ret.findViewById(R.id.text_outgoing_count);
            textIncomingTime = (TextView) ret.findViewById(R.id.text_incoming_time);
            textOutgoingTime = (TextView) ret.findViewById(R.id.text_outgoing_time);

            layoutTimeLeft = (LinearLayout) ret.findViewById(R.id.layout_time_left);
            layoutTimeRight = (LinearLayout) ret.findViewById(R.id.layout_time_right);
            layoutCountLeft = (LinearLayout) ret.findViewById(R.id.layout_count_left);
            layoutCountRight = (LinearLayout) ret.findViewById(R.id.layout_count_right);

            updateCallData();
            updateUI();

        } else {
            ret = inflater.inflate(R.layout.fragment_no_dodol_phone, container, false);
            btnInstallDodolPhone = (Button) ret.findViewById(R.id.btn_dodol_install);
            btnInstallDodolPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StaticData.installDodolPhone(getActivity());
                }
            });
        }
        return ret;
    }

    private void updateUI() {
        textTotalCount.setText(String.format("%d", totalTargetData.count));
        // getQuantityString uses the count to pick the plural form and also receives it as the
        // format argument.
        textcallStatPost.setText(getResources().getQuantityString(R.plurals.frag_stat_times, totalTargetData.count, totalTargetData.count));

        // Rows with zero duration are skipped when summing, so a zero total duration also means a
        // zero count, and the average is cleared instead of showing a zero duration.
        if (totalTargetData.totalDuration == 0) {
            textTotalTime.setText(getString(R.string.frag_recent_no_log));
            textTotalAvg.setText("");
        } else {
            textTotalTime.setText(StaticData.getDuration(context, totalTargetData.totalDuration));
            textTotalAvg.setText(String.format(getString(R.string.stat_avg), StaticData.getDuration(context, totalTargetData.avgDuration)));
        }
        textIncomingCount.setText(getResources().getQuantityString(R.plurals.stat_count, receiveTargetData.count, receiveTargetData.count));
        textOutgoingCount.setText(getResources().getQuantityString(R.plurals.stat_count, sendTargetData.count, sendTargetData.count));
        textIncomingTime.setText(StaticData.getDuration(context, receiveTargetData.totalDuration));
        textOutgoingTime.setText(StaticData.getDuration(context, sendTargetData.totalDuration));

        // Weight is the send share as a truncated percentage, and the right bar gets the rest so
        // the two always add up to 100.
        int weight = 0;
        // With no calls both bars are hidden, which also keeps the division below from having a
        // zero denominator.
        if (sendTargetData.count == 0 && receiveTargetData.count == 0) {
            layoutCountLeft.setVisibility(View.INVISIBLE);
            layoutCountRight.setVisibility(View.INVISIBLE);
        } else {
            // The float cast avoids integer division; for example, 1 sent and 2 received gives
            // 0.333 * 100 = 33, so the bars get 33 and 67.
            weight = (int)((((float) sendTargetData.count) / (sendTargetData.count + receiveTargetData.count)) * 100);
            StaticData.setLayoutWeight(layoutCountLeft, weight);
            StaticData.setLayoutWeight(layoutCountRight, 100 - weight);
            layoutCountLeft.setVisibility(View.VISIBLE);
            layoutCountRight.setVisibility(View.VISIBLE);
        }

        if (sendTargetData.totalDuration == 0 && receiveTargetData.totalDuration == 0) {
            layoutTimeLeft.setVisibility(View.INVISIBLE);
            layoutTimeRight.setVisibility(View.INVISIBLE);
        } else {
            // Same split by duration; for example, 90 s sent and 30 s received gives 75 and 25.
            weight = (int)((((float) sendTargetData.totalDuration) / (sendTargetData.totalDuration + receiveTargetData.totalDuration)) * 100);
            StaticData.setLayoutWeight(layoutTimeLeft, weight);
            StaticData.setLayoutWeight(layoutTimeRight, 100 - weight);
            layoutTimeLeft.setVisibility(View.VISIBLE);
            layoutTimeRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateCallData() {
        DodolCallUsageHandler pluginHandler = new DodolCallUsageHandler(context);
        // The range ends now and starts at midnight of the current day moved back one calendar
        // month.
        Calendar todayEnd = Calendar.getInstance();
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        todayStart.add(Calendar.MONTH, -1);

        Cursor cursor = pluginHandler.readDodolCallUsage(todayStart.getTimeInMillis(), todayEnd.getTimeInMillis());

        // A null cursor or a missing number gives all-zero data, and any cursor that was returned
        // is still closed.
        if (cursor != null && telNumber != null && telNumber.length() != 0) {
            boolean hasRows = cursor.moveToFirst();
            long totalTargetDuration = 0, totalTargetSendDuration = 0, totalTargetReceiveDuration = 0;
            int totalTargetCount = 0, sendTargetCount = 0, receiveTargetCount = 0;
            String tmpTelNumber = telNumber;
            // Only dashes are removed, so the number in a row must otherwise match this string
            // exactly to be counted.
            tmpTelNumber = tmpTelNumber.replace("-", "");

            int indexColDuration = cursor.getColumnIndex("duration");
            int indexColNumber = cursor.getColumnIndex("number");
            int indexColType = cursor.getColumnIndex("type");
            int type;
            long duration;
            String number;
            // an empty cursor has no row to read
            if (hasRows) {
                do {
                    duration = cursor.getLong(indexColDuration);
                    number = cursor.getString(indexColNumber);
                    type = cursor.getInt(indexColType);
                    // Inside a do-while, continue jumps to the moveToNext condition, so a
                    // zero-duration row is skipped without stalling the loop.
                    if (duration == 0) continue;
                    if (tmpTelNumber.equals(number)) {
                        totalTargetCount++;
                        totalTargetDuration += duration;
                        // A sent call goes to the send bucket and a received one to the receive
                        // bucket. A matching row of any other type counts only toward the total, so
                        // the total can exceed send plus receive.
                        if (type == PlantBase.TYPE_CALL_SEND) {
                            sendTargetCount++;
                            totalTargetSendDuration += duration;
                        } else if (type == PlantBase.TYPE_CALL_RECEIVE) {
                            receiveTargetCount++;
                            totalTargetReceiveDuration += duration;
                        }
                    }
                } while (cursor.moveToNext());
            }

            totalTargetData = new StatData(totalTargetCount, totalTargetDuration);
            sendTargetData = new StatData(sendTargetCount, totalTargetSendDuration);
            receiveTargetData = new StatData(receiveTargetCount, totalTargetReceiveDuration);
            cursor.close();
        } else {
            totalTargetData = new StatData(0, 0);
            sendTargetData = new StatData(0, 0);
            receiveTargetData = new StatData(0, 0);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Count and total duration for one bucket; the average is computed once in the constructor
     * with integer division, so 125 over 2 calls gives 62.
     */
    private class StatData {
        public int count = 0;
        public long totalDuration = 0;
        public long avgDuration = 0;

        public StatData(int cnt, long dur) {
            this.count = cnt;
            this.totalDuration = dur;
            // A zero count gives a zero average and avoids dividing by zero.
            if (cnt == 0) this.avgDuration = 0;
            else this.avgDuration = dur/cnt;
        }
    }
}
