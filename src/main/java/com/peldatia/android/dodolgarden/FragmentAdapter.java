/*
 * Supplies the pages of a pager, turning each position into a newly created fragment and a title
 * from CONTENT. Static fields hold a selected plant index and phone number that any code in the
 * process can read. setCount can show fewer pages without changing the title table.
 */
package com.peldatia.android.dodolgarden;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peldatia.android.dodolgarden.activity.CalendarFragment;
import com.peldatia.android.dodolgarden.activity.FirstFragment;
import com.peldatia.android.dodolgarden.activity.RecentCallFragment;
import com.peldatia.android.dodolgarden.activity.StatCallFragment;

public class FragmentAdapter extends FragmentPagerAdapter {
    protected static final String[] CONTENT = new String[]{"화분 관리", "통화 통계", "최근 통화", "통화 달력"};

    /**
     * Static, so one value is shared by every adapter and outlives any one adapter. It is 0 or
     * null until a setter runs.
     */
    private static int plantDBIndex;
    private static String telNumber;

    private int mCount = CONTENT.length;

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public static void setIndex(int index) {
        plantDBIndex = index;
    }

    public static int getIndex() {
        return plantDBIndex;
    }

    public static void setTelNumber(String telNumberInput) {
        telNumber = telNumberInput;
    }

    public static String getTelNumber() {
        return telNumber;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position 1 falls to the default branch, and so does any other unlisted position, which
        // makes StatCallFragment the fallback.
        switch (position) {
            case 0:
                fragment = FirstFragment.newInstance();
                break;
            case 2:
                fragment = RecentCallFragment.newInstance();
                break;
            case 3:
                fragment = CalendarFragment.newInstance();
                break;
            default:
                fragment = StatCallFragment.newInstance();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps a non-negative position inside the table. For example, position 5 gives
        // index 1.
        return CONTENT[position % CONTENT.length];
    }

    public void setCount(int count) {
        // Counts outside 1 to 4 are ignored silently. For example, setCount(2) shows only the
        // first two pages.
        if (count > 0 && count <= CONTENT.length) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
