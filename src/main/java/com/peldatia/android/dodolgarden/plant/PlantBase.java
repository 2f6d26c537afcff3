/*
 * Models one contact as a plant whose health, from 0 to MAX_HEALTH, sets a status level from
 * STATUS_DIE to STATUS_GREAT. Subclasses supply growth and decay in updateState and decreaseHealth
 * and map status to icons, and both rules end with resetStatus so status follows health. The base
 * class also formats how long ago the last call was and offers three comparators for sorting lists
 * that may hold null entries.
 */
package com.peldatia.android.dodolgarden.plant;

import android.content.Context;

import com.peldatia.android.dodolgarden.R;

import java.util.Comparator;

public abstract class PlantBase {
	public static final int TYPE_COUPLE = 0;
	public static final int TYPE_FAMILY = 1;
	public static final int TYPE_FRIEND = 2;
	public static final int TYPE_SOMEONE = 3;
	
	public static final int TYPE_CALL_RECEIVE = 11;
	public static final int TYPE_CALL_SEND = 12;
	
	/**
	 * Upper bound the subclasses clamp to after adding call points; the constructor and setHealth
	 * store whatever value they are given.
	 */
	protected final int MAX_HEALTH=10000;
	
	protected int index; //db index
	protected String telnumber;
	protected String name;
	protected String alias;
	protected int type;
	protected int health;
	/**
	 * Epoch milliseconds of the last call; getStrLastCall reads 0 as no call on record.
	 */
	private long lastCallDate;
	
	
	protected int status;
	public static final int STATUS_DIE = 0;//시든 모습, dead
	public static final int STATUS_BAD = 1;//쭈굴쭈굴한 모습, bad
	public static final int STATUS_NOT_GOOD = 2;//아랫입술 내려온 모습, an inch from bad
	public static final int STATUS_NORMAL = 3;//그냥 평범, normal
	public static final int STATUS_GOOD = 4;//지나가던 사람만 바라보는 미소ㅋㅋ , good
	public static final int STATUS_HAPPY = 5;//분홍빛 볼 살아난 모습, happy 
	public static final int STATUS_GREAT = 6;//엄지척, great
	
	//남은 체력, Status 초기화
	protected void resetStatus(){
		// Thresholds are strict: 9000 gives HAPPY, 9001 gives GREAT, 7000 gives GOOD, and 0 or any
		// negative value gives DIE.
		if(health>9000) status = STATUS_GREAT;
		else if(health>8000) status = STATUS_HAPPY;
		else if(health>6500) status = STATUS_GOOD;
		else if(health>5000) status = STATUS_NORMAL;
		else if(health>3000) status = STATUS_NOT_GOOD;
		else if(health>0) status = STATUS_BAD;
		else status = STATUS_DIE;
		
	}
	
	public PlantBase(int index, String telnumber, String name, String alias, int type, int img, int health, long lastCallDate){
		this.index = index;
		this.telnumber = telnumber;
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.health = health;
		this.setLastCallDate(lastCallDate);
		
		// Derives status from the health just stored, so a new plant starts with a status that
		// matches its health.
		resetStatus();
		
	}
	
	public abstract String getPlantName();
	public abstract int getIcon();
	public abstract int getLargeIcon();
	public abstract void updateState(long date, int what, long duration);
	public abstract void decreaseHealth(int hours);
	
	public int getIndex() {
		return index;
	}

	public String getTelnumber() {
		return telnumber;
	}

	public void setTelnumber(String tel) {
		telnumber = tel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHealth() {
		return health;
	}

	/**
	 * Does not call resetStatus, so status keeps its old value until updateState or decreaseHealth
	 * runs.
	 */
	public void setHealth(int health) {
		this.health = health;
	}
	
	public void setStatus(int status){
		this.status = status; 
	}

	public int getStatus(){
		return status;
	}

	public long getLastCallDate() {
		return lastCallDate;
	}
	
	public String getStrLastCall(Context context){
		String infoLastCall="";
		if(lastCallDate==0)
			infoLastCall=context.getString(R.string.call_data_no_log);
		else{
			// Elapsed milliseconds; a last-call time in the future gives a negative value and
			// falls into the recent branch.
			long temp = System.currentTimeMillis()-lastCallDate;
			if(temp<60*60*1*1000)
				infoLastCall=context.getString(R.string.last_string_recent);
			else if(temp<60*60*24*1000)
				infoLastCall=context.getString(R.string.last_string_in_day);
			else{
				// Whole days, rounded down: 47 hours gives 1 (yesterday), and 72 hours gives 3,
				// which is formatted into the some-day string.
				int dates = (int) (temp/(1000*60*60*24));
				if(dates==1)
					infoLastCall=context.getString(R.string.last_string_yesterday);
				else
					infoLastCall=String.format(context.getString(R.string.last_string_some_day),dates);
			}
		}
		
		// The last-call label is always put in front of the chosen phrase.
		return context.getString(R.string.last_call)+infoLastCall;
	}

	public void setLastCallDate(long last_call_date) {
		this.lastCallDate = last_call_date;
	}
	
	public static final Comparator<PlantBase> comparatorByAlias = new Comparator<PlantBase>(){

		@Override
		public int compare(PlantBase lhs, PlantBase rhs) {
			// Null sorts before any non-null plant; non-null plants compare aliases with
			// String.compareTo, which is case-sensitive.
			if(lhs!=null){
				if(rhs!=null){
					return lhs.alias.compareTo(rhs.alias);
				}
				return 1;
			}
			
			return -1;
		}
	};
	/**
	 * Higher health first, nulls last; equal health compares as equal.
	 */
	public static final Comparator<PlantBase> comparatorByHealth = new Comparator<PlantBase>(){

		@Override
		public int compare(PlantBase lhs, PlantBase rhs) {
			if(lhs!=null){
				if(rhs!=null)
					return lhs.health > rhs.health?-1:(lhs.health < rhs.health?1:0);
				return -1;
			}
			
			return 1;
		}
	};
	public static final Comparator<PlantBase> comparatorByLastCall = new Comparator<PlantBase>(){

		@Override
		public int compare(PlantBase lhs, PlantBase rhs) {
			if(lhs!=null){
				if(rhs!=null)
					return lhs.lastCallDate > rhs.lastCallDate?-1:(lhs.lastCallDate < rhs.lastCallDate?1:0);
				return -1;
			}
			
			return 1;
		}
	};
	
}
