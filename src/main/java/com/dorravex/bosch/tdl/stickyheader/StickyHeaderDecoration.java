package com.dorravex.bosch.tdl.stickyheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;

/**
 * Draws one detached copy of the current sticky row over the top of the list, measured and laid
 * out outside the RecyclerView. Works only with a LinearLayoutManager and an innermost adapter
 * that implements StickyAdapter.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * isSticky is called with an item view type, not an adapter position, so stickiness must
     * depend on the view type alone.
     */
    public interface StickyAdapter {
        boolean isSticky(int viewType);
    }

    private RecyclerView.Adapter adapter = null;
    private RecyclerView.ViewHolder headerHolder = null;

    private View headerView = null;
    private int headerOffset;
    /**
     * -1 means no header is bound yet.
     */
    private int headerPosition = -1;

    /**
     * Results are keyed by view type and dropped whenever the adapter changes.
     */
    private SparseBooleanArray stickyCache = new SparseBooleanArray();
    private Rect clipBounds;

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (!updateHeader(parent)) {
            releaseHeader();
        }

        if (headerView != null) {
            // Looks at the child just below the header's bottom edge. If that child is the next
            // sticky row, the header is pushed up by it. Example: header height 48 and next header
            // top 30 give an offset of -18.
            int top = headerView.getTop() + headerView.getHeight();
            View childInContact = parent.findChildViewUnder(c.getWidth() / 2, top + 1);
            if (isHeaderUnder(parent, childInContact)) {
                headerOffset = childInContact.getTop() - headerView.getHeight();
            } else {
                headerOffset = 0;
            }
            // Clips away the band the header covers, so list rows are not drawn beneath it.
            clipBounds = c.getClipBounds();
            clipBounds.top = headerOffset + headerView.getHeight();
            c.save();
            c.clipRect(clipBounds);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (headerView != null) {
            // Restores the clip saved by the first pass of the same frame, so that pass must run
            // first. This gives the header band back (Canvas no longer widens a clip by UNION).
            c.restore();
            c.save();
            // headerOffset is zero or negative, so the header is only ever shifted upward.
            c.translate(0, headerOffset);
            headerView.draw(c);
            c.restore();
        }
    }

    /**
     * Checks whether the header view at the position should be updated.
     *
     * @param rv    the recycler view.
     * @return  true if the header view has been updated.
     */
    private boolean updateHeader(RecyclerView rv) {

        updateAdapter(rv);

        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        // Without a StickyAdapter (none set, or one that is not sticky) there is no header.
        if (adapter == null || !(layoutManager instanceof LinearLayoutManager)) {
            return false;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        int headerPosition = findHeaderPosition(firstVisibleItem);
        if (headerPosition < 0) {
            return false;
        }
        // The same header as last time keeps its holder, so it is not rebound on every frame.
        if (this.headerPosition == headerPosition) {
            return false;
        }
        this.headerPosition = headerPosition;

        int viewType = adapter.getItemViewType(headerPosition);
        headerHolder = adapter.createViewHolder(rv, viewType);
        adapter.bindViewHolder(headerHolder, headerPosition);

        headerView = headerHolder.itemView;
        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        // Without layout params the header fills the width and wraps its content's height.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            headerView.setLayoutParams(layoutParams);
        }

        int widthSpec, heightSpec;

        // A fixed pixel height decodes as a size with mode UNSPECIFIED, which becomes EXACTLY. For
        // example, 120 gives exactly 120 px.
        int height = View.MeasureSpec.getSize(layoutParams.height);
        int heightMode = View.MeasureSpec.getMode(layoutParams.height);
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            heightMode = View.MeasureSpec.EXACTLY;
        }
        // Caps the header at the list's inner height so it never exceeds the visible area.
        int maxHeight = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom();
        if (height > maxHeight) {
            height = maxHeight;
        }

        widthSpec = View.MeasureSpec.makeMeasureSpec(rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight(), View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, heightMode);

        headerView.measure(widthSpec, heightSpec);
        // Laid out at the origin. The vertical position is applied only at draw time through
        // translate.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

        return true;
    }

    /**
     * Search for sticky header view backward starting at firstVisibleItem
     *
     * @param firstVisibleItem  the position of first visible item
     * @return the position of the sticky header, -1 means not found.
     */
    private int findHeaderPosition(int firstVisibleItem) {

        // Positions past the item count yield -1. A first visible position of -1 skips the loop
        // and also yields -1.
        if(firstVisibleItem > adapter.getItemCount())
            return -1;
        // Walks backward, because the nearest sticky row at or above the first visible row is the
        // current header.
        for (int adapterPosition = firstVisibleItem; adapterPosition >= 0; adapterPosition--) {
            int viewType = adapter.getItemViewType(adapterPosition);
            if (isStickyViewType(viewType)) {
                return adapterPosition;
            }
        }
        return -1;
    }

    /**
     * Whether the given child view is a sticky header itself.
     *
     * @param rv    the recycler view
     * @param contactPoint  the child view right below the header
     * @return true if the child view is a sticky header.
     */
    private boolean isHeaderUnder(RecyclerView rv, View contactPoint) {
        int position = rv.getChildAdapterPosition(contactPoint);
        // A detached or unknown child never counts as a header.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        int viewType = adapter.getItemViewType(position);
        return isStickyViewType(viewType);
    }

    /**
     * Update the adapter.
     *
     * @param rv    the recycler view
     */
    private void updateAdapter(RecyclerView rv) {
        RecyclerView.Adapter currentAdapter = rv.getAdapter();
        // Unwraps every SimpleWrapperAdapter layer, because only the innermost adapter is checked
        // for StickyAdapter.
        while (currentAdapter instanceof SimpleWrapperAdapter) {
            currentAdapter = ((SimpleWrapperAdapter) currentAdapter).getWrappedAdapter();
        }
        // A different adapter invalidates the bound header and the per-view-type cache.
        if (adapter != currentAdapter) {
            clearHeader();
            if (currentAdapter instanceof StickyAdapter) {
                adapter = currentAdapter;
            } else {
                adapter = null;
            }
        }

    }

    /**
     * Clear the header view attribute.
     */
    private void clearHeader() {
        headerHolder = null;
        headerView = null;
        headerPosition = RecyclerView.NO_POSITION;
        stickyCache.clear();
    }

    /**
     * Release the header view to the adapter.
     */
    private void releaseHeader() {
        if (headerPosition >= 0 && headerHolder != null) {
            adapter.bindViewHolder(headerHolder, headerPosition);
        }
    }

    /**
     * Tells whether items of the given view type are sticky headers or just regular row views.
     * (This function checks the cache first)
     *
     * @param viewType  the recycler view item view type.
     * @return  the boolean.
     */
    private boolean isStickyViewType(int viewType) {
        /** results are cached per view type because this method is called in loops
         */
        int idx = stickyCache.indexOfKey(viewType);
        // The first query for a view type asks the adapter. Later queries read the cache.
        if (idx < 0) {
            stickyCache.put(viewType, ((StickyAdapter) adapter).isSticky(viewType));
        }
        return stickyCache.get(viewType);
    }
}
