package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView, on the platform's ScrollView: one vertical
 * LinearLayout inside (getChildAt(0)) holds a row per adapter item, each the itemView of a holder the
 * adapter creates and binds. notifyDataSetChanged binds every row again, creating or dropping rows as
 * the item count changed.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        rows.removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Rows are laid out by the LinearLayout, whatever their size, so the hint changes nothing.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        // A null manager throws here in this stub, unlike the support library, which accepts null.
        layoutManager.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(holders.size());
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // Every item gets its own holder with view type 0 here, while the support
                // RecyclerView asks getItemViewType and recycles holders.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    /**
     * Like the real one, the scroll takes effect at the next layout, when the rows have their places.
     */
    void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            // The least scroll that shows the whole row.
            View row = rows.getChildAt(pendingScrollPosition);
            int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (row.getTop() < getScrollY()) {
                scrollTo(0, row.getTop());
            } else if (row.getBottom() > getScrollY() + visibleHeight) {
                scrollTo(0, row.getBottom() - visibleHeight);
            }
        }
        if (rows.getChildCount() > 0) {
            pendingScrollPosition = NO_POSITION;
        }
    }

    int findFirstCompletelyVisibleRow() {
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + visibleHeight) {
                return position;
            }
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows rebind at once here, while the support RecyclerView defers the rebind to
                // its next layout.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // This gives the last bound position even while a change is pending, where the support
            // one can give NO_POSITION.
            return position;
        }
    }
}
