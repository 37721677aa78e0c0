package ir.lorrevik.rahtan.draglistview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A list row that can be swiped sideways in the directions set with setSupportedSwipeDirection
 * (none by default). A swipe moves all its children; its own background stays in place.
 */
public class ListSwipeItem extends RelativeLayout {

    public enum SwipeDirection {
        LEFT, RIGHT, LEFT_AND_RIGHT, NONE
    }

    private SwipeDirection mSupportedDirection = SwipeDirection.NONE;
    private float mSwipeTranslationX;

    public ListSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportedSwipeDirection(SwipeDirection direction) {
        mSupportedDirection = direction;
    }

    // Whether a finger moving by dx (negative: to the left) may swipe this row
    boolean canSwipe(float dx) {
        if (dx < 0)
            return mSupportedDirection == SwipeDirection.LEFT || mSupportedDirection == SwipeDirection.LEFT_AND_RIGHT;
        return mSupportedDirection == SwipeDirection.RIGHT || mSupportedDirection == SwipeDirection.LEFT_AND_RIGHT;
    }

    // Tells a ViewPager around the list to leave the supported swipes to this row
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (direction > 0)
            return canSwipe(-1);
        return direction < 0 && canSwipe(1);
    }

    void setSwipeTranslationX(float x) {
        if (!canSwipe(x))
            x = 0;
        mSwipeTranslationX = x;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setTranslationX(x);
    }

    float getSwipeTranslationX() {
        return mSwipeTranslationX;
    }

    void swipeBack() {
        mSwipeTranslationX = 0;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).animate().translationX(0).setDuration(200);
    }
}
