/*
 * Plant variant for TYPE_FRIEND contacts, with the largest call rewards and cap and the slowest
 * decay, 6 points per hour. updateState caps health at MAX_HEALTH, decreaseHealth floors it at 0,
 * and both then call resetStatus.
 */
package com.peldatia.android.dodolgarden.plant;

import com.peldatia.android.dodolgarden.R;

public class PlantFriend extends PlantBase {
	private static final int POINT_MIN_SECOND = 10;//on second

	//if receive?
	private static final int POINT_ADD_RECEIVE = 800;
	//if give?
	private static final int POINT_ADD_CALL = 1000;//on call per one
	private static final int POINT_ADD_PER_SECOND = 50;//on second
	private static final int POINT_MAX_CALL = 7000;//max on call
	private static final int POINT_MINUS_PER_HOUR = 6;//on hour

	public PlantFriend(int index, String telNumber, String name, String alias,
			int img, int health, long lastCallDate) {
		super(index, telNumber, name, alias, TYPE_FRIEND, img, health,
				lastCallDate);
	}

	@Override
	public String getPlantName() {
		return "선인장";
	}

	@Override
	public void updateState(long date, int what, long duration) {
		// Short calls under 10 seconds and any what other than the two call types are ignored.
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
		// Example: a 60-second sent call earns 1000 + 50*60 = 4000; a sent call hits the 7000 cap
		// at exactly 120 seconds.
		points+=(POINT_ADD_PER_SECOND*duration);
		if(points>POINT_MAX_CALL) points=POINT_MAX_CALL;
		
		health+=points;
		if(health>MAX_HEALTH) health=MAX_HEALTH;
		resetStatus();
		
	}

	@Override
	public void decreaseHealth(int hours) {
		// 24 hours cost 144 points, so full health of 10000 reaches 0 after 1667 hours.
		health-=hours*POINT_MINUS_PER_HOUR;
		if(health<0) health=0;
		resetStatus();
	}

	@Override
	public int getIcon() {
		// Uses the flower3 set from 1 for GREAT to 7 for DIE, with the normal image for an unknown
		// status.
		switch (status) {
		case STATUS_DIE:
			return R.drawable.flower3_7;
		case STATUS_BAD:
			return R.drawable.flower3_6;
		case STATUS_NOT_GOOD:
			return R.drawable.flower3_5;
		case STATUS_NORMAL:
			return R.drawable.flower3_4;
		case STATUS_GOOD:
			return R.drawable.flower3_3;
		case STATUS_HAPPY:
			return R.drawable.flower3_2;
		case STATUS_GREAT:
			return R.drawable.flower3_1;
		}
		return R.drawable.flower3_4;
	}

	@Override
	public int getLargeIcon() {
		switch (status) {
		case STATUS_DIE:
			return R.drawable.widget_flower3_7;
		case STATUS_BAD:
			return R.drawable.widget_flower3_6;
		case STATUS_NOT_GOOD:
			return R.drawable.widget_flower3_5;
		case STATUS_NORMAL:
			return R.drawable.widget_flower3_4;
		case STATUS_GOOD:
			return R.drawable.widget_flower3_3;
		case STATUS_HAPPY:
			return R.drawable.widget_flower3_2;
		case STATUS_GREAT:
			return R.drawable.widget_flower3_1;
		}
		return R.drawable.widget_flower3_4;
	}
}
