package ir.lorrevik.rahtan.draglistview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Adapter of a DragListView. It works on the list given to setItemList itself (no copy), so a
 * dragged, added or removed row changes that list.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;
    // Set by DragListView.setAdapter; starts the drag of a row
    ItemTouchHelper mTouchHelper;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public void addItem(T item) {
        mItemList.add(item);
        notifyItemInserted(mItemList.size() - 1);
    }

    public void removeItem(int pos) {
        mItemList.remove(pos);
        notifyItemRemoved(pos);
    }

    public int getPositionForItem(T item) {
        return mItemList.indexOf(item);
    }

    void moveItem(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Makes the holder's handle start a drag, on touch or on long press. Subclasses call this
     * through super.
     */
    @Override
    public void onBindViewHolder(final VH holder, int position) {
        if (holder.mGrabView == null)
            return;
        if (holder.mDragOnLongPress) {
            holder.mGrabView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startDrag(holder);
                    return true;
                }
            });
        } else {
            holder.mGrabView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                        startDrag(holder);
                    return false;
                }
            });
        }
    }

    private void startDrag(VH holder) {
        if (mTouchHelper != null)
            mTouchHelper.startDrag(holder);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        View mGrabView;
        boolean mDragOnLongPress;

        /**
         * handleResId is the id of the view in itemView that the user drags the row by.
         */
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            mDragOnLongPress = dragOnLongPress;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClicked(v);
                }
            });
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
