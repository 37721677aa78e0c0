package ir.lorrevik.rahtan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

public class RoundImage {

    /**
     * Replaces the view's current picture with a round copy of it (a circle as wide as its
     * shorter side). Does nothing when the view shows no bitmap.
     */
    public static void RoundIt(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable))
            return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null)
            return;

        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        round.setCircular(true);
        imageView.setImageDrawable(round);
    }
}
