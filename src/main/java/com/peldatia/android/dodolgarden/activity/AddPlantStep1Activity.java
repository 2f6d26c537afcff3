/*
 * Lists phone contacts that do not yet have a plant, lets the user filter them by typing, and
 * passes the chosen contact's name and number to AddPlantStep2Activity. onCreate runs in a fixed
 * order: it binds the views, loads the numbers already stored by GardenDBHandler, and then reads
 * the contacts provider so those numbers can be left out. Last, it attaches the adapter.
 * contactArray holds every eligible contact and searchArray holds the subset on screen. The
 * adapter is built on the searchArray instance itself, so the text watcher refills that list in
 * place and item clicks index into it by position.
 */
package com.peldatia.android.dodolgarden.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.db.SoundSearcher;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class AddPlantStep1Activity extends Activity implements View.OnClickListener {

	private final static String TAG = "AddPlantActivity";

	//data
	private ContactListAdapter adapter;
	/**
	 * Every eligible contact after duplicate numbers and planted numbers are dropped; readContact
	 * fills it once and the search watcher only reads it.
	 */
	private ArrayList<ContactData> contactArray = new ArrayList<ContactData>();
	/**
	 * The filtered list on screen; the adapter and the click handler share this exact instance, so
	 * it is cleared and refilled rather than replaced.
	 */
	private ArrayList<ContactData> searchArray = new ArrayList<ContactData>();
	/**
	 * Numbers that already have a plant; a contact is skipped only when its formatted number
	 * equals one of these strings exactly.
	 */
	private ArrayList<String> plantedArray = new ArrayList<String>();

	//resource
	private Context context;
	private ListView contactList;
	private LinearLayout btnBack;
	private LinearLayout layoutFense;
	private EditText editSearch;
	private TextView textTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_plant_step1);

		context = getApplicationContext();

		// Order matters: readContact filters against plantedArray, so readPlantedContact must run
		// first, and updateList needs contactList bound by matchingResources.
		matchingResources();
		readPlantedContact();
		readContact();
		updateList();

		textTitle.setText(getString(R.string.title_activity_add_plant_step1));
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, StaticData.getFlurryKey());
		super.onStart();
	}

	private void matchingResources() {
		textTitle = (TextView) findViewById(R.id.text_title);

		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		layoutFense = (LinearLayout) findViewById(R.id.layout_fense);

		contactList = (ListView) findViewById(R.id.contact_list);

		editSearch = (EditText) findViewById(R.id.edit_search_text);
		// Hides the fence layout while the search field has focus and shows it again when focus
		// leaves.
		editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					layoutFense.setVisibility(View.GONE);
				}else{
					layoutFense.setVisibility(View.VISIBLE);
				}

			}
		});
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Rebuilds searchArray on every change: an empty query copies all of contactArray
				// back, otherwise only contacts whose name SoundSearcher.matchString accepts for
				// the typed text are kept, in contactArray order.
				String subString = s.toString();
				int size = contactArray.size();
				searchArray.clear();

				if (subString.length() == 0) {
					for (int i=0; i < size; i++) {
						searchArray.add(contactArray.get(i));
					}
				} else {
					int searchCount = 0;
					for (int i = 0; i < size; i++) {
						if(SoundSearcher.matchString(contactArray.get(i).name, subString)){
							searchArray.add(contactArray.get(i));
							searchCount++;
						}
					}
				}
				// The same list object the adapter already holds is passed here, so the call
				// mostly serves to trigger notifyDataSetChanged.
				adapter.updateList(searchArray);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void readPlantedContact() {
		// The progress dialog wraps a synchronous database read and is dismissed before onCreate
		// goes on.
		ProgressDialog dialog = ProgressDialog.show(this,
				getString(R.string.loading_phone_book), null);
		dialog.show();
		GardenDBHandler handler = new GardenDBHandler(context);
		plantedArray = handler.loadAllTelNumber();
		dialog.dismiss();
	}

	private void updateList() {
		// The adapter is created only once; later calls just re-attach it and the click listener.
		if(adapter == null){
			adapter = new ContactListAdapter(context, R.layout.item_contact, searchArray);
		}
		contactList.setAdapter(adapter);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position refers to the filtered searchArray, not to contactArray, so clicks stay
				// correct while a search is active.
				ContactData data = searchArray.get(position);

				Intent intent = new Intent(AddPlantStep1Activity.this,
						AddPlantStep2Activity.class);
				// These extra keys, name and tell_num, are the ones AddPlantStep2Activity reads.
				intent.putExtra("name", data.name);
				intent.putExtra("tell_num", data.number);
				startActivity(intent);
				Animation.run(AddPlantStep1Activity.this, 0);
			}
		});

	}

	private void readContact(){
		// Only the display name and the number are requested, sorted by name ascending, so column
		// 0 is the name and column 1 is the number.
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null,
						null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		// A null or empty cursor leaves both lists empty; the cursor is closed before returning.
		if (c == null || c.getCount() == 0){
			if (c != null) c.close();
			return;
		}
		while (c.moveToNext()) {
			String name = c.getString(0);
			String number = c.getString(1);

			if(number == null || number.length() == 0){
				continue;
			}
			// Dashes are stripped before formatting so that stored and contact numbers pass
			// through formatNumber in the same form; if formatNumber throws, the dash-free number
			// is kept.
			number = number.replace("-", "");

			try{
				number = PhoneNumberUtils.formatNumber(number);
			}catch(Exception e){}

			Log.d(TAG, "name : " + name + " , number : " + number);

			// skip contacts already planted and duplicate numbers
			if (!plantedArray.contains(number)) {

				// Linear scan for a contact with the same number; because the cursor is sorted by
				// name, the alphabetically first name for a number is the one kept.
				int size = contactArray.size();
				boolean addFlag = false;
				for(int i=0; size>i; i++){
					if(contactArray.get(i).number.equals(number)){
						addFlag = true;
					}
				}
				if(!addFlag){
					ContactData tmpData = new ContactData(name, number);
					contactArray.add(tmpData);
					searchArray.add(tmpData);
				}
			}
		}
		c.close();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Animation.run(this, 1);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}

	private class ContactData {
		public String name;
		public String number;

		public ContactData(String name, String number) {
			this.name = name;
			this.number = number;
		}
	}

	private class ViewHolder {
		public TextView name;
		public TextView number;
	}

	/**
	 * Adapter over searchArray; getView inflates a row only when no recycled view is given, and
	 * stores a ViewHolder in the row's tag so later reuse skips findViewById.
	 */
	private class ContactListAdapter extends ArrayAdapter<ContactData> {

		private ArrayList<ContactData> items;

		public ContactListAdapter(Context context, int textViewResourceId,
				ArrayList<ContactData> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Swaps the list used by getView and asks the list to redraw.
		 */
		public void updateList(ArrayList<ContactData> list){
			items = list;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ViewHolder holder;

			if (v == null) {
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_contact, null);
				holder.name = (TextView) v.findViewById(R.id.item_name);
				holder.number = (TextView) v.findViewById(R.id.item_number);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			ContactData data = items.get(position);
			// A null entry leaves the row's old texts in place.
			if (data != null) {
				holder.name.setText(data.name);
				holder.number.setText(data.number);
			}
			return v;
		}
	}

}
