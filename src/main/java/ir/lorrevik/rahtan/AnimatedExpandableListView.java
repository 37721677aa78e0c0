/*
 * Animates the opening and closing of expandable-list groups. The two *WithAnimation methods keep
 * a GroupAnimation for each animating group in the adapter's animations array. While that entry
 * exists, the adapter's final getChildrenCount and getChildView report one AnimationView instead
 * of the real children. Each ValueAnimator writes its fraction into the entry and makes the view
 * lay out again, and the view's height is the children's total height times that fraction.
 */
package ir.lorrevik.rahtan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with a height animation. While a group
 * animates, its adapter reports a single child: a view that draws the group's real children into
 * itself and grows or shrinks. A group being expanded is really expanded from the start; a group
 * being collapsed is really collapsed when its animation ends. Needs an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    /**
     * Milliseconds for a full run from 0 to 1. animate scales it by the distance left, so turning
     * back at fraction 0.4 toward 0 takes 0.4 × 300 = 120 ms.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Null when the list holds an adapter of another type; both animated methods then fall back to
     * plain expandGroup or collapseGroup.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * The group is expanded at once through expandGroup, so the list builds its child row right
     * away, and the growing height comes from the AnimationView. A group that is already expanded,
     * or whose header is off screen, gets no entry and simply expands.
     */
    public boolean expandGroupWithAnimation(int groupPos) {
        if (adapter != null) {
            GroupAnimation animation = adapter.animations.get(groupPos);
            if (animation != null) { // collapsing: turn back
                // A closing group stays expanded until its run ends, so reversing the animator is
                // enough. A group that is already opening is left as it is.
                if (!animation.expanding)
                    animate(groupPos, animation, true);
                return true;
            }
            if (!isGroupExpanded(groupPos) && isGroupVisible(groupPos)) {
                animation = new GroupAnimation();
                // Stored before expandGroup so that getChildrenCount already answers 1 when the
                // list builds the group. The new entry starts at fraction 0, which gives a row of
                // zero height.
                adapter.animations.put(groupPos, animation);
                animate(groupPos, animation, true);
            }
        }
        return expandGroup(groupPos);
    }

    /**
     * Returns false only when the group is neither expanded nor animating. An off-screen group is
     * collapsed at once, and the adapter hears of it through onCollapseWithoutAnimation.
     */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (adapter == null)
            return collapseGroup(groupPos);

        GroupAnimation animation = adapter.animations.get(groupPos);
        if (animation != null) { // expanding: turn back
            if (animation.expanding)
                animate(groupPos, animation, false);
            return true;
        }
        if (!isGroupExpanded(groupPos))
            return false;
        if (!isGroupVisible(groupPos)) {
            collapseGroup(groupPos);
            adapter.onCollapseWithoutAnimation(groupPos);
            return true;
        }
        animation = new GroupAnimation();
        animation.fraction = 1f;
        adapter.animations.put(groupPos, animation);
        // The group is still expanded, so the list must rebuild its rows to swap the real children
        // for one AnimationView before the animator starts shrinking it.
        adapter.notifyDataSetChanged();
        animate(groupPos, animation, false);
        return true;
    }

    private boolean isGroupVisible(int groupPos) {
        int flatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
        return flatPos >= getFirstVisiblePosition() && flatPos <= getLastVisiblePosition();
    }

    private void animate(final int groupPos, final GroupAnimation animation, final boolean expanding) {
        // Cancelling sets the old listener's cancelled flag, so its end callback cannot remove the
        // entry that this new run keeps using.
        if (animation.animator != null)
            animation.animator.cancel();
        animation.expanding = expanding;

        float target = expanding ? 1f : 0f;
        ValueAnimator animator = ValueAnimator.ofFloat(animation.fraction, target);
        animator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - animation.fraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Only the fraction is stored here; AnimationView.onMeasure reads it, so
                // requestLayout is what turns it into a new row height. The view stays null until
                // getChildView has filled one for this entry.
                animation.fraction = (float) valueAnimator.getAnimatedValue();
                if (animation.view != null)
                    animation.view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well; this flag makes that
            // end call do nothing.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled || adapter == null || adapter.animations.get(groupPos) != animation)
                    return;
                adapter.animations.remove(groupPos);
                // After opening, a refresh makes getChildrenCount give the real count. After
                // closing, collapseGroup finally hides the group, which stayed expanded during the
                // run.
                if (expanding)
                    adapter.notifyDataSetChanged();
                else
                    collapseGroup(groupPos);
            }
        });
        animation.animator = animator;
        animator.start();
    }

    private static class GroupAnimation {
        boolean expanding;
        float fraction;         // 0 closed, 1 open
        ValueAnimator animator;
        View view;              // the stand-in child now on screen
    }

    /**
     * Draws the real children of an animating group, cut to fraction of their height.
     */
    private static class AnimationView extends View {
        private final List<View> views = new ArrayList<View>();
        private int totalHeight;
        private GroupAnimation animation;

        AnimationView(Context context) {
            super(context);
        }

        /**
         * Runs on every getChildView call for the animating group, and links the entry to this
         * view so the animator can lay it out again. Width is exact at the parent's width less its
         * padding. A child with a positive fixed height is measured at that height; any other
         * child is measured without a limit.
         */
        void fill(AnimatedExpandableListAdapter adapter, int groupPos, GroupAnimation animation, ViewGroup parent) {
            this.animation = animation;
            animation.view = this;
            views.clear();
            totalHeight = 0;

            int widthSpec = MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), MeasureSpec.EXACTLY);
            int count = adapter.getRealChildrenCount(groupPos);
            // Children below the list's bottom are never seen, so they are left out
            for (int i = 0; i < count && totalHeight < parent.getHeight(); i++) {
                View child = adapter.getRealChildView(groupPos, i, i == count - 1, null, parent);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                int heightSpec = params != null && params.height > 0
                        ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                totalHeight += child.getMeasuredHeight();
                views.add(child);
            }
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With 500 px of children at fraction 0.4, the row is 200 px high.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (totalHeight * animation.fraction));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View view : views) {
                view.draw(canvas);
                // Each child was laid out at 0,0, so the canvas moves down by that child's height
                // before the next is drawn. The clip hides whatever lies below the current row
                // height.
                canvas.translate(0, view.getHeight());
            }
            canvas.restore();
        }
    }

    /**
     * Adapter for AnimatedExpandableListView: subclasses give the children through
     * getRealChildView and getRealChildrenCount instead of getChildView and getChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private final SparseArray<GroupAnimation> animations = new SparseArray<GroupAnimation>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Called when a group is collapsed at once because it was off screen.
         */
        public void onCollapseWithoutAnimation(int groupPosition) {
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return animations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            // An AnimationView offered for reuse is not passed to getRealChildView, which would
            // not expect that view type.
            if (animation == null)
                return getRealChildView(groupPosition, childPosition, isLastChild,
                        convertView instanceof AnimationView ? null : convertView, parent);

            AnimationView view = convertView instanceof AnimationView ? (AnimationView) convertView : new AnimationView(parent.getContext());
            view.fill(this, groupPosition, animation, parent);
            return view;
        }
    }
}
