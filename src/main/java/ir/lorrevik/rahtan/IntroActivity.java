/*
 * Start screen with login and register buttons, each opening its screen on top of this one. The
 * logo beats like a heart on an endless scale loop. The static instance points at this screen from
 * onCreate until it is destroyed.
 */
package ir.lorrevik.rahtan;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

public class IntroActivity extends HesanActivity {
    public static IntroActivity instance;
    private ValueAnimator valueAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        if (isRTL) {
            final View mainLayout = findViewById(R.id.main_layout);
            ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
        }

        instance = this;

        final ImageView logo = (ImageView) findViewById(R.id.logo);
        // Fifteen keyframes over 1300 ms are about 93 ms apart. The logo rests at 1 for the first
        // three and the last seven values, with two bumps, to 1.21 and to 1.22, in between.
        valueAnimator = ValueAnimator.ofFloat(1, 1, 1, 1.21f, 1, 1.05f, 1.22f, 1.11f, 1, 1, 1, 1, 1, 1, 1);
        valueAnimator.setDuration(1300);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                logo.setScaleX((float) animation.getAnimatedValue());
                logo.setScaleY((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop repeats forever, so it is cancelled here, when the screen is destroyed.
        valueAnimator.cancel();
        // Cleared only if it still refers to this screen, so a newer intro screen keeps its
        // reference.
        if (instance == this)
            instance = null;
    }

    public void onLoginClick(View view) {
        Intent startActivityIntent = new Intent(this, LoginActivity.class);
        startActivity(startActivityIntent);
    }

    public void onRegisterClick(View view) {
        Intent startActivityIntent = new Intent(this, RegisterUserTypeActivity.class);
        startActivity(startActivityIntent);
    }
}
