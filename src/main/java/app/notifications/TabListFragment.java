package app.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One center tab: its notifications in a list with the same rows as the single-list center. The
 * hosting activity must be the NotificationsListActivity, which NotificationListAdapter needs.
 */
public class TabListFragment extends Fragment {
    /**
     * Held in a field, not in the arguments: the rows carry views and bitmaps, and saved fragment
     * arguments must be parcelable.
     */
    public ArrayList notifications;

    public static TabListFragment newInstance(ArrayList notifications) {
        TabListFragment fragment = new TabListFragment();
        fragment.notifications = notifications;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (notifications != null) {
            recyclerView.setAdapter(new NotificationListAdapter(getActivity(), notifications, recyclerView));
        }
        return recyclerView;
    }
}
