package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's vertical LinearLayoutManager: the RecyclerView stand-in lays its
 * rows out itself, so this one scrolls them and tells which row shows first.
 */
public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the least that shows the row at position whole.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
    }
}
