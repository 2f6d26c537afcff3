/*
 * Turns phone-call activity into plant-health updates and widget refreshes. A NEW_OUTGOING_CALL
 * broadcast saves the dialled number and start time in PreferenceData. That broadcast and any
 * other unmatched action then re-register a PhoneCallListener. The listener compares each new call
 * state with the static currentState. When a call leaves OFFHOOK it either broadcasts
 * ACTION_REQUEST_UPDATE, if DodolPhoneChecker reports the other app exists, or broadcasts
 * ACTION_CALL_UPDATE with tel/start/end. That second broadcast comes back into onReceive, which
 * writes the call into GardenDBHandler and asks the widget to redraw. The static fields keep call
 * state and the active listener beyond a single onReceive call.
 */
package com.peldatia.android.dodolgarden.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;

public class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = "CallStateReceiver";

    private DodolPhoneChecker checker;
    private boolean dodolPhoneExist;

    /**
     * Last call state seen by the listener, starting at IDLE. It is compared with each new state
     * to detect transitions.
     */
    private static int currentState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Held statically so a later onReceive can unregister the listener an earlier one registered.
     */
    private static PhoneStateListener phoneListener;

    private Context context;

    private PreferenceData pref;

    public static final String ACTION_CALL_UPDATE = "com.peldatia.android.dodolgarden.action.CALL_UPDATE";
    private static final String ACTION_REQUEST_UPDATE = "demo.galmoori.datausage.action.REQUEST_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "ServiceReceiver->onReceive();");
        String action = intent.getAction();
        Log.d(TAG, "CallStateReceiver action : " + action);

        // The inner PhoneCallListener reads pref and dodolPhoneExist from the receiver instance
        // that created it, so both are set here before it is built.
        this.context = context;
        DodolPhoneChecker checker = DodolPhoneChecker.getInstance(context);
        dodolPhoneExist = checker.isExist();
        pref = new PreferenceData(context);

        if (action.equals("demo.galmoori.datausage.action.UPDATE_WIDGET")) {
            updateWidget();
        } else if (action.equals(ACTION_CALL_UPDATE)) {
            String tel = intent.getStringExtra("tel");
            long startTime = intent.getLongExtra("start", 0);
            long endTime = intent.getLongExtra("end", 0);
            Log.d(TAG, "receive : " + tel + ", time : " + startTime + ", end : " + endTime);
            updateWidgetWithLocal(tel, startTime, endTime);
        } else {
            // Every action other than the two handled above reaches this branch, including
            // phone-state broadcasts, and each one rebuilds the listener.
            if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                Log.d(TAG, "outgoing Number : " + outgoingNumber);
                // An empty or missing number leaves the stored number unchanged. The start time is
                // taken when dialling begins, not when the call is answered.
                if (outgoingNumber != null && outgoingNumber.length() != 0) {
                    pref.setTelNumber(outgoingNumber);
                    pref.setCallStart(System.currentTimeMillis());
                }
            }

            /* setup the PhoneStateListener, in place of the one set up before */
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Unregistering the old listener first keeps a single listener active. Without it,
            // every broadcast would add another listener and the same call end would be reported
            // several times.
            if (phoneListener != null) {
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneListener = new PhoneCallListener(context);
            telephonyManager.listen(phoneListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Drops updates with no number or with start after end. Dashes are stripped before lookup, so
     * "555-0100" is matched as "5550100".
     */
    private void updateWidgetWithLocal(String tel, long start, long end) {
        if (tel == null || tel.length() == 0) return;
        if (start > end) return;

        GardenDBHandler handler = new GardenDBHandler(context);
        handler.updatePlantHealth(tel.replace("-", ""), start, end);

        Intent updateIntent = new Intent("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE");
        context.sendBroadcast(updateIntent);
    }

    /**
     * Recomputes health for every stored plant index. The widget refresh is broadcast only when
     * the index list is non-null.
     */
    private void updateWidget() {
        GardenDBHandler handler = new GardenDBHandler(context);
        int[] indexList = handler.loadAllIndex();
        if (indexList != null) {
            int indexListSize = indexList.length;
            for (int i = 0; i < indexListSize; i++) {
                handler.updatePlantHealth(indexList[i]);
            }

            Intent updateIntent = new Intent("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE");
            context.sendBroadcast(updateIntent);

            Log.d(TAG, "updateWidget !!!");
        }
    }

    private class PhoneCallListener extends PhoneStateListener {
        private Context context;

        public PhoneCallListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String tel) {
            Log.d(TAG, "state : " + state + " , tel : " + tel);

            if (pref == null) {
                pref = new PreferenceData(context);
            }

            // The default branch handles IDLE and any other state. Case order in the source does
            // not change matching.
            switch (state) {
                default:
                    // Only a transition out of OFFHOOK counts as a call end. IDLE after RINGING, a
                    // missed call, produces no update.
                    if (currentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.d(TAG, "call end : " + pref.getTelNumber()
                                + " , time : " + System.currentTimeMillis());
                        if (TextUtils.isEmpty(pref.getTelNumber())) {
                            break;
                        }
                        // When the checker reported the other app, the update is left to it and
                        // the stored number is kept.
                        if (dodolPhoneExist) {
                            // update by broadcast receiver
                            context.sendBroadcast(new Intent(ACTION_REQUEST_UPDATE));
                            break;
                        }
                        // update by local
                        Log.d(TAG, "send update : " + pref.getTelNumber()
                                + " , time : "
                                + pref.getCallStart() + " to " + System.currentTimeMillis());
                        Intent intent = new Intent(ACTION_CALL_UPDATE);
                        intent.putExtra("tel", pref.getTelNumber());
                        intent.putExtra("start", pref.getCallStart());
                        intent.putExtra("end", System.currentTimeMillis());
                        context.sendBroadcast(intent);
                        // Clearing the number stops a later OFFHOOK→IDLE without a new number from
                        // resending this call.
                        pref.setTelNumber("");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // RINGING→OFFHOOK is an answered incoming call, so the start time is reset to
                    // now. An outgoing call goes IDLE→OFFHOOK and keeps the start time saved at
                    // dialling.
                    if (currentState == TelephonyManager.CALL_STATE_RINGING) {
                        Log.d(TAG, "call start ! : " + pref.getTelNumber() + ", time : "
                                + System.currentTimeMillis());
                        pref.setCallStart(System.currentTimeMillis());
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!TextUtils.isEmpty(tel)) {
                        Log.d(TAG, " set number : " + tel);
                        pref.setTelNumber(tel);
                    }
                    break;
            }

            // Saved after every callback so the next one sees the previous state.
            currentState = state;

        }
    }
}
