/*
 * Plant variant for TYPE_COUPLE contacts, with the fastest hourly decay and the smallest per-call
 * cap of the three plant classes. updateState caps health at MAX_HEALTH, decreaseHealth floors it
 * at 0, and both then call resetStatus so the icons follow it.
 */
package com.peldatia.android.dodolgarden.plant;

import com.peldatia.android.dodolgarden.R;

public class PlantCouple extends PlantBase{
	private static final int POINT_MIN_SECOND = 10;//on second

	//if receive?
	private static final int POINT_ADD_RECEIVE = 400;
	//if give?
	private static final int POINT_ADD_CALL = 500;//on call per one
	private static final int POINT_ADD_PER_SECOND = 8;//on second
	private static final int POINT_MAX_CALL = 4000;//max on call
	private static final int POINT_MINUS_PER_HOUR = 55;//on hour

	public PlantCouple(int index, String telNumber, String name, String alias,
			int img, int health, long lastCallDate) {
		super(index, telNumber, name, alias, TYPE_COUPLE, img, health,
				lastCallDate);
	}

	@Override
	public String getPlantName() {
		return "장미";
	}

	@Override
	public void updateState(long date, int what, long duration) {
		// Calls shorter than 10 seconds leave health unchanged, as does any what other than the
		// two call types.
		if(duration<POINT_MIN_SECOND) return;
		int points=0;
		switch(what){
		case TYPE_CALL_SEND:
			points+=POINT_ADD_CALL;
			break;
		case TYPE_CALL_RECEIVE:
			points+=POINT_ADD_RECEIVE;
			break;
		default:
			return;
		}
		// Example: a 60-second sent call earns 500 + 8*60 = 980; a 500-second received call earns
		// 400 + 4000 = 4400, capped to 4000.
		points+=(POINT_ADD_PER_SECOND*duration);
		if(points>POINT_MAX_CALL) points=POINT_MAX_CALL;
		
		health+=points;
		if(health>MAX_HEALTH) health=MAX_HEALTH;
		resetStatus();
		
	}

	@Override
	public void decreaseHealth(int hours) {
		// A day of 24 hours costs 1320 points, so full health of 10000 reaches 0 after 182 hours.
		health-=hours*POINT_MINUS_PER_HOUR;
		if(health<0) health=0;
		resetStatus();
	}

	@Override
	public int getIcon() {
		// Status levels map from flower1_1 for GREAT down to flower1_7 for DIE; an unknown status
		// shows the normal image.
		switch (status) {
		case STATUS_DIE:
			return R.drawable.flower1_7;
		case STATUS_BAD:
			return R.drawable.flower1_6;
		case STATUS_NOT_GOOD:
			return R.drawable.flower1_5;
		case STATUS_NORMAL:
			return R.drawable.flower1_4;
		case STATUS_GOOD:
			return R.drawable.flower1_3;
		case STATUS_HAPPY:
			return R.drawable.flower1_2;
		case STATUS_GREAT:
			return R.drawable.flower1_1;
		}
		return R.drawable.flower1_4;
	}

	@Override
	public int getLargeIcon() {
		switch (status) {
		case STATUS_DIE:
			return R.drawable.widget_flower1_7;
		case STATUS_BAD:
			return R.drawable.widget_flower1_6;
		case STATUS_NOT_GOOD:
			return R.drawable.widget_flower1_5;
		case STATUS_NORMAL:
			return R.drawable.widget_flower1_4;
		case STATUS_GOOD:
			return R.drawable.widget_flower1_3;
		case STATUS_HAPPY:
			return R.drawable.widget_flower1_2;
		case STATUS_GREAT:
			return R.drawable.widget_flower1_1;
		}
		return R.drawable.widget_flower1_4;
	}

}
