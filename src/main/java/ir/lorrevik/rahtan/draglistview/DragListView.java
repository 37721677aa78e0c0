/*
 * Hosts a RecyclerView that fills the frame, plus an ItemTouchHelper whose callback allows only
 * handle-started drags and no swipes. setAdapter gives that helper to the adapter, so each row's
 * handle listener can start a drag. During a drag, onMove moves the item in the adapter's list,
 * onSelectedChanged records where the drag began, and clearView reports the start position and the
 * last target to the DragListListener. Sideways swipes come from a separate ListSwipeHelper that
 * setSwipeListener adds as a touch listener. A drag needs setAdapter to have run first, because
 * onMove calls mAdapter.
 */
package ir.lorrevik.rahtan.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ir.lorrevik.rahtan.draglistview.swipe.ListSwipeHelper;

/**
 * A list (a RecyclerView filling this layout) whose rows are reordered by dragging their handle
 * (see DragItemAdapter.ViewHolder), and, once a swipe listener is set, swiped sideways when the
 * row root is a ListSwipeItem.
 */
public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    /**
     * Empty bodies, so a listener overrides only the callback it needs.
     */
    public static abstract class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mTouchHelper;
    private DragItemAdapter mAdapter;
    private DragListListener mDragListListener;
    private ListSwipeHelper mSwipeHelper;
    private boolean mCanDragHorizontally = true;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Attached in the constructor, so this helper's touch listener is registered before any
        // ListSwipeHelper.
        mTouchHelper = new ItemTouchHelper(new DragCallback());
        mTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public DragItemAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The adapter must not be null, because its mTouchHelper field is set before the RecyclerView
     * sees it. An adapter set straight on getRecyclerView() has no helper, so its handles start
     * nothing.
     */
    public void setAdapter(DragItemAdapter adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        adapter.mTouchHelper = mTouchHelper;
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setDragListListener(DragListListener listener) {
        mDragListListener = listener;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    /**
     * Removes any earlier helper, so at most one swipe listener is registered. A null listener
     * still installs a helper that moves rows but reports nothing.
     */
    public void setSwipeListener(ListSwipeHelper.OnSwipeListener swipeListener) {
        if (mSwipeHelper != null)
            mRecyclerView.removeOnItemTouchListener(mSwipeHelper);
        // Added after the drag helper, so a started drag keeps the touch
        mSwipeHelper = new ListSwipeHelper(swipeListener);
        mRecyclerView.addOnItemTouchListener(mSwipeHelper);
    }

    /**
     * Does nothing with no adapter or an empty list; with 8 items it scrolls to position 7.
     */
    public void scrollToEnd() {
        if (mAdapter != null && mAdapter.getItemCount() > 0)
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        /**
         * -1 means no drag has been recorded; clearView reports an end only after
         * onSelectedChanged has set a start.
         */
        private int fromPosition = -1;
        private int toPosition;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally)
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            // Swipe flags are 0, because the helper's own swipe is off and ListSwipeHelper handles
            // sideways swipes instead.
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A drag starts only from a handle, through DragItemAdapter.startDrag.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each call moves the item by one target, and toPosition keeps the latest target.
            // Dragging row 1 over row 0 calls moveItem(1, 0), so the end is reported as (1, 0).
            toPosition = target.getAdapterPosition();
            mAdapter.moveItem(viewHolder.getAdapterPosition(), toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                // Both are set to the start, so a drag released without moving reports equal
                // positions, e.g. (3, 3).
                fromPosition = toPosition = viewHolder.getAdapterPosition();
                if (mDragListListener != null)
                    mDragListListener.onItemDragStarted(fromPosition);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (fromPosition != -1) {
                // Cleared before the listener runs, so a later clearView with no new drag reports
                // nothing.
                int from = fromPosition;
                fromPosition = -1;
                if (mDragListListener != null)
                    mDragListListener.onItemDragEnded(from, toPosition);
            }
        }
    }
}
