package com.peldatia.android.dodolgarden.plant;

import android.content.Context;

import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Single shared list loaded from the database on first use; later calls ignore the Context passed
 * in.
 */
public class PlantList {
	private ArrayList<PlantBase> plantList = new ArrayList<PlantBase>();
	private int sortBy, sortOrder;
	private PreferenceData pref;
	
	private static PlantList instance;
	
	private PlantList(Context context){
		GardenDBHandler dbHandler = new GardenDBHandler(context);
		plantList = dbHandler.loadAllPlant();
		dbHandler.close();
		pref = new PreferenceData(context);
		loadSortValue();
		sort();
	}
	
	private void loadSortValue(){
		sortBy = pref.getSortBy();
		sortOrder = pref.getSortOrder();
	}
	
	/**
	 * Lazy creation has no locking, so it relies on calls coming from one thread.
	 */
	public static PlantList getInstance(Context context){
		if(instance==null){
			instance=new PlantList(context);
		}
		
		return instance;
	}
	
	public boolean addPlant(PlantBase plant){
		if(plant==null) return false;
		
		// The plant goes in before the trailing null entry, which sort takes off and puts back.
		plantList.add(plantList.size()-1, plant);
		loadSortValue();
		sort();
		
		return true;
	}
	
	public boolean removePlant(int index){
		
		
		return true;
	}
	
	public void updatePlant(int index,String telnumber,int img_id,int health,int type,String alias){
		
		
	}
	
	public void degradeHealth(int index){
		
		
	}
	
	
	// the list keeps a trailing null entry; it is taken off before sorting and put back after
	public void sort(){
		// Assumes the list ends with null; on an empty list this throws.
		plantList.remove(plantList.size()-1);
		
		if(plantList!=null){
			switch(sortBy){
			case 1://health순은 health쪽
				Collections.sort(plantList, PlantBase.comparatorByHealth);
				break;
			case 2://lastCall순은 lastCall쪽
				Collections.sort(plantList, PlantBase.comparatorByLastCall);
				break;
			default://alise순은 별칭 순으로적용
				Collections.sort(plantList, PlantBase.comparatorByAlias);
				break;
			}
			
			// A sortOrder of 1 reverses the chosen order, which also moves any null entries to the
			// other end.
			if(sortOrder==1)
				Collections.reverse(plantList);
		}
		plantList.add(null);
	}
}
