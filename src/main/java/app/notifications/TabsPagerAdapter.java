package app.notifications;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One page per center tab; page 0, 1 and 2 show the lists stored in the bundle under "tabOne",
 * "tabTwo" and "tabThree" (CenterTabManager.buildTabsPayload). A state adapter is used so that a
 * pager built again for a fresh server answer creates new pages instead of reusing the pages of
 * the pager it replaces.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    public int tabCount;
    public Bundle bundle;

    public TabsPagerAdapter(FragmentManager fragmentManager, int tabCount, Bundle bundle) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        String key = position == 0 ? "tabOne" : position == 1 ? "tabTwo" : "tabThree";
        return TabListFragment.newInstance((ArrayList) bundle.getSerializable(key));
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    public int getTabsCount() {
        return tabCount;
    }
}
