/*
 * Feeds a list of PlantBase entries into rows inflated from layout_plant. Each row is wrapped in a
 * PlantLayout that is cached in the row's tag and reused when Android recycles the view. A
 * runPlant callback from any PlantLayout is passed on to the adapter's OnListener with the same
 * index and phone number. setList replaces the data and refreshes the attached view.
 */
package com.peldatia.android.dodolgarden;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.peldatia.android.dodolgarden.plant.PlantLayout;

import java.util.ArrayList;

public class PotsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<PlantBase> potList;

    private OnListener listener;

    public interface OnListener {
        void runPlant(int index, String phoneNum);
    }

    public PotsAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnListener(OnListener listener) {
        this.listener = listener;
    }

    public void setList(ArrayList<PlantBase> potList) {
        this.potList = potList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setList is called.
        return potList == null ? 0 : potList.size();
    }

    @Override
    public Object getItem(int position) {
        return potList == null ? null : potList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A list entry may be null. It still produces a row, handled by the else branch below.
        PlantBase plant = potList.get(position);
        PlantLayout plantLayout;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_plant, null);

            plantLayout = new PlantLayout((FrameLayout) convertView.findViewById(R.id.layout_pot));
            convertView.setTag(plantLayout);
        } else {
            // On a recycled row the tag already holds that row's PlantLayout, so findViewById is
            // skipped.
            plantLayout = (PlantLayout) convertView.getTag();
        }

        // The callback is set on every bind, not only on inflate, so a recycled row forwards to
        // whatever listener is current. The listener must already be set by the time a callback
        // fires.
        plantLayout.setOnListener(new PlantLayout.OnListener() {
            @Override
            public void runPlant(int index, String phoneNum) {
                listener.runPlant(index, phoneNum);
            }
        });

        if (plant != null) {
            plantLayout.setTelNumber(plant.getIndex(), plant.getTelnumber());
            plantLayout.setPlant(plant.getIcon(), plant.getAlias());
        } else {
            // For a null entry only the number is reset, to index -1 and an empty string. setPlant
            // is not called, so a recycled row keeps its earlier icon and alias.
            plantLayout.setTelNumber(-1, "");
        }

        return convertView;
    }

}
