/*
 * Makes the swipe-to-refresh container ask a list fragment's ListView whether it can still scroll
 * up. The refresh gesture then starts only when that list is already at its top, or when the list
 * is not visible.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListFragment _listFragment;
    private Context _c;

    /**
     * Only the fragment is stored, and its ListView is looked up on every scroll check, so the
     * fragment must have created its view before the layout first asks.
     */
    public ListFragmentSwipeRefreshLayout(Context context, ListFragment listFrag) {
        super(context);
        _listFragment = listFrag;
    }


    @Override
    public boolean canChildScrollUp() {
        ListView lv = _listFragment.getListView();

        // A list that is not visible never blocks the pull, so refresh is allowed in that case.
        if (lv.getVisibility() == View.VISIBLE) {
            return canListViewScrollUp(lv);
        }
        return false;
    }

    private static boolean canListViewScrollUp(ListView listView) {

        // Direction -1 asks whether the content can still move toward its top; true means a
        // downward drag scrolls the list instead of starting a refresh.
        return ViewCompat.canScrollVertically(listView, -1);
    }
}
