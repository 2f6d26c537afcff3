/*
 * Binds one plant slot inside a FrameLayout: it finds the slot's child views once, shows either an
 * add button or a plant image with a name, and reports taps on the plant area through OnListener.
 * setTelNumber stores the slot's db index and number and decides which of the two faces is
 * visible. setPlant only draws once the plant area is visible.
 */
package com.peldatia.android.dodolgarden.plant;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.R;

public class PlantLayout implements View.OnClickListener{

	private static final String TAG = "PlantLayout";
	public FrameLayout layoutBase;
	public FrameLayout layoutPlant;
	
	public Button btnAdd;
	private ImageView imgPlantBed;
	public TextView textName;
	public ImageView imgNameTag;
	public ImageView imgPlant;
	
	public PlantLayout(FrameLayout layout){
		layoutBase = layout;
		layoutPlant = (FrameLayout) layout.findViewById(R.id.layout_plant);
		btnAdd = (Button)layout.findViewById(R.id.btn_add);
		imgNameTag = (ImageView) layout.findViewById(R.id.img_name_tag);
		imgPlantBed = (ImageView)layout.findViewById(R.id.img_plant_bed);
		imgPlant = (ImageView) layout.findViewById(R.id.img_plant);
		textName = (TextView) layout.findViewById(R.id.text_plant_name);
		// This object handles clicks for both views, so onClick must tell them apart.
		btnAdd.setOnClickListener(this);
		layoutPlant.setOnClickListener(this);
	}
	
	public interface OnListener{
		public void runPlant(int db_index, String telnumber);
	}
	
	private OnListener listener;
	public void setOnListener(OnListener listener){
		this.listener=listener;
	}
	
	private String telnumber;
	private int index;
	@Override
	public void onClick(View v) {
		// Only taps on layoutPlant are forwarded, with the index and number from the latest
		// setTelNumber; taps on btnAdd do nothing here, and without a listener every tap is
		// dropped.
		if(listener!=null && !v.equals(btnAdd) && v.equals(layoutPlant)){
			Log.d(TAG, "layoutPlant touch !");
			listener.runPlant(index, telnumber);
		}
	}
	
	public void setPlant(int icon, String name){
		// Skips drawing while the plant area is hidden, so an empty slot keeps its add-button
		// face.
		if(layoutPlant.getVisibility()!=View.VISIBLE) return;
		imgPlant.setImageResource(icon);
		textName.setText(name);
		textName.setSelected(true);
	}

	public void setEnable(boolean enable,int type){
		if(enable){
			imgPlantBed.setVisibility(View.VISIBLE);
			// Any type other than couple or friend, including TYPE_SOMEONE, gets the flower2
			// choice image; setPlantImage follows the same rule.
			switch(type){
			case PlantBase.TYPE_COUPLE:
				imgPlant.setImageResource(R.drawable.flower1_choice);
				break;
			case PlantBase.TYPE_FRIEND:
				imgPlant.setImageResource(R.drawable.flower3_choice);
				break;
			default:
				imgPlant.setImageResource(R.drawable.flower2_choice);
				break;
			}
		}
		else {
			imgPlantBed.setVisibility(View.GONE);
			setPlantImage(type);
		}
	}
	
	public void setSample(int type){
		btnAdd.setVisibility(View.GONE);
		layoutPlant.setVisibility(View.VISIBLE);
		setPlantImage(type);
		
		// A sample is display only: neither the button nor the plant area reacts to taps or long
		// presses.
		btnAdd.setClickable(false);
		layoutPlant.setClickable(false);
		layoutPlant.setLongClickable(false);
	}
	

	/**
	 * Picks the normal-status image of each set, the same one the plant classes show for an
	 * unknown status.
	 */
	private void setPlantImage(int type){
		switch(type){
		case PlantBase.TYPE_COUPLE:
			imgPlant.setImageResource(R.drawable.flower1_4);
			break;
		case PlantBase.TYPE_FRIEND:
			imgPlant.setImageResource(R.drawable.flower3_4);
			break;
		default:
			imgPlant.setImageResource(R.drawable.flower2_4);
			break;
		}
	}
	
	public void setTelNumber(int db_index, String telnumber){
		this.index = db_index;
		this.telnumber = telnumber;
		// telnumber must not be null; an empty string marks an unused slot.
		if(telnumber.length()==0){
			btnAdd.setVisibility(View.VISIBLE);
			imgPlant.setImageResource(R.drawable.flower1_4);
			layoutPlant.setVisibility(View.INVISIBLE);
		}else{
			btnAdd.setVisibility(View.INVISIBLE);
			layoutPlant.setVisibility(View.VISIBLE);
			textName.setVisibility(View.VISIBLE);
			imgNameTag.setVisibility(View.VISIBLE);
		}
	}
	

}
