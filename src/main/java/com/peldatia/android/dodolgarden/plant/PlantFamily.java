/*
 * Plant variant for TYPE_FAMILY contacts, with larger call rewards than the couple plant and a
 * decay of 15 points per hour. Both updates clamp health and call resetStatus, so getIcon and
 * getLargeIcon reflect the new value.
 */
package com.peldatia.android.dodolgarden.plant;

import com.peldatia.android.dodolgarden.R;

public class PlantFamily extends PlantBase {
	private static final int POINT_MIN_SECOND = 10;//on second

	//if receive?
	private static final int POINT_ADD_RECEIVE = 600;
	//if give?
	private static final int POINT_ADD_CALL = 800;//on call per one
	private static final int POINT_ADD_PER_SECOND = 15;//on second
	private static final int POINT_MAX_CALL = 5000;//max on call
	private static final int POINT_MINUS_PER_HOUR = 15;//on hour

	public PlantFamily(int index, String telNumber, String name, String alias,
			int img, int health, long lastCallDate) {
		super(index, telNumber, name, alias, TYPE_FAMILY, img, health,
				lastCallDate);
	}

	@Override
	public String getPlantName() {
		return "카네이션";
	}

	@Override
	public void updateState(long date, int what, long duration) {
		// Calls under 10 seconds and unknown call types return before health or status change.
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
		// Example: a 60-second sent call earns 800 + 15*60 = 1700; a received call reaches the
		// 5000 cap at 294 seconds (600 + 4410 = 5010).
		points+=(POINT_ADD_PER_SECOND*duration);
		if(points>POINT_MAX_CALL) points=POINT_MAX_CALL;
		
		health+=points;
		if(health>MAX_HEALTH) health=MAX_HEALTH;
		resetStatus();
	}

	@Override
	public void decreaseHealth(int hours) {
		// 24 hours cost 360 points, so full health of 10000 reaches 0 after 667 hours.
		health-=hours*POINT_MINUS_PER_HOUR;
		if(health<0) health=0;
		resetStatus();
	}

	@Override
	public int getIcon() {
		// Uses the flower2 set, 1 for GREAT through 7 for DIE, and falls back to the normal image
		// for an unknown status.
		switch (status) {
		case STATUS_DIE:
			return R.drawable.flower2_7;
		case STATUS_BAD:
			return R.drawable.flower2_6;
		case STATUS_NOT_GOOD:
			return R.drawable.flower2_5;
		case STATUS_NORMAL:
			return R.drawable.flower2_4;
		case STATUS_GOOD:
			return R.drawable.flower2_3;
		case STATUS_HAPPY:
			return R.drawable.flower2_2;
		case STATUS_GREAT:
			return R.drawable.flower2_1;
		}
		return R.drawable.flower2_4;
	}

	@Override
	public int getLargeIcon() {
		switch (status) {
		case STATUS_DIE:
			return R.drawable.widget_flower2_7;
		case STATUS_BAD:
			return R.drawable.widget_flower2_6;
		case STATUS_NOT_GOOD:
			return R.drawable.widget_flower2_5;
		case STATUS_NORMAL:
			return R.drawable.widget_flower2_4;
		case STATUS_GOOD:
			return R.drawable.widget_flower2_3;
		case STATUS_HAPPY:
			return R.drawable.widget_flower2_2;
		case STATUS_GREAT:
			return R.drawable.widget_flower2_1;
		}
		return R.drawable.widget_flower2_4;
	}

}
