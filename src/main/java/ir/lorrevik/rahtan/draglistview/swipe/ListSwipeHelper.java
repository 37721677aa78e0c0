/*
 * Watches the RecyclerView's touches for sideways swipes on ListSwipeItem rows. On a down it
 * remembers the row under the finger and the down point. On a move it claims the gesture once the
 * horizontal distance beats both the touch slop and the vertical distance in a direction the row
 * supports. Once the gesture is claimed, onTouchEvent moves the row's content with the finger; on
 * release or cancel it picks the direction, animates the content back and tells the listener.
 * mItem and the down point are shared between the two methods.
 */
package ir.lorrevik.rahtan.draglistview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a sideways finger move on a ListSwipeItem row move the row's content, tells the listener
 * when the swipe starts and ends, and puts the content back on release. The swipe counts as LEFT
 * or RIGHT when it went over a third of the row's width, else as NONE.
 */
public class ListSwipeHelper implements RecyclerView.OnItemTouchListener {

    public interface OnSwipeListener {
        void onItemSwipeStarted(ListSwipeItem item);

        void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection);
    }

    /**
     * Empty bodies, so a listener overrides only the callback it needs.
     */
    public static abstract class OnSwipeListenerAdapter implements OnSwipeListener {
        @Override
        public void onItemSwipeStarted(ListSwipeItem item) {
        }

        @Override
        public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
        }
    }

    private final OnSwipeListener mListener;
    /**
     * Null when the finger did not land on a ListSwipeItem, and cleared on up or cancel, so later
     * events of that gesture do nothing.
     */
    private ListSwipeItem mItem;
    private float mDownX, mDownY;

    public ListSwipeHelper(OnSwipeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                mItem = child instanceof ListSwipeItem ? (ListSwipeItem) child : null;
                mDownX = e.getX();
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Skipped while the list is already being scrolled by the finger, so a vertical
                // scroll is not turned into a swipe.
                if (mItem != null && rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    float dx = e.getX() - mDownX;
                    int touchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                    // For example, with a slop of 8 px, dx -20 and dy 5, the gesture is claimed
                    // only if the row supports LEFT or LEFT_AND_RIGHT.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - mDownY) && mItem.canSwipe(dx)) {
                        // Keeps parents such as a ViewPager from taking the rest of the gesture.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        if (mListener != null)
                            mListener.onItemSwipeStarted(mItem);
                        // Returning true makes the RecyclerView send the rest of this gesture to
                        // onTouchEvent.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mItem = null;
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mItem == null)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the down point, not from the last move. A move in an
                // unsupported direction is set to 0 by the row.
                mItem.setSwipeTranslationX(e.getX() - mDownX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ListSwipeItem.SwipeDirection direction = ListSwipeItem.SwipeDirection.NONE;
                float x = mItem.getSwipeTranslationX();
                // Only a release can pick a side; a cancel stays NONE. With a width of 300 the
                // threshold is 100, so -150 gives LEFT and -80 gives NONE.
                if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(x) > mItem.getWidth() / 3f)
                    direction = x < 0 ? ListSwipeItem.SwipeDirection.LEFT : ListSwipeItem.SwipeDirection.RIGHT;
                // mItem is cleared and the content starts moving back before the listener runs, so
                // the listener sees a row already returning.
                ListSwipeItem item = mItem;
                mItem = null;
                item.swipeBack();
                if (mListener != null)
                    mListener.onItemSwipeEnded(item, direction);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
