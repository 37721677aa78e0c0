/*
 * A text view that pulses on its own: from construction it loops a scale animation that shrinks
 * the text to 90% and back, and every animated value sets both the X and Y scale. Attaching to a
 * window restarts the loop if it is not running, and detaching cancels it.
 */
package ir.lorrevik.rahtan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimatedTextView extends TextView {
    private ValueAnimator valueAnimator;

    public AnimatedTextView(Context context) {
        this(context, null);
    }

    public AnimatedTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);

    }

    public AnimatedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Nine keyframes over 800 ms give eight 100 ms steps, so the view is smallest, at 0.90, at
        // the 400 ms mark.
        valueAnimator = ValueAnimator.ofFloat(1, .95f, .93f, .91f, .90f, .91f, .93f, .95f, 1);
        valueAnimator.setDuration(800);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleX((float) animation.getAnimatedValue());
                setScaleY((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();

    }

    // The endless animation runs only while the view is shown, so it keeps no closed screen alive.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already started the animator, so this check keeps the first attach
        // from starting it a second time.
        if (!valueAnimator.isStarted())
            valueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        valueAnimator.cancel();
    }
}
