/*
 * Base for the app's screens. It applies the right-to-left theme when isRTL is set, installs a
 * layout with its toolbar and up button, and finishes on the home item. It also holds the shared
 * isCoach and isRTL flags, with isCoach loaded by the application class at start. The static
 * getStringFromJson maps a JSON null to a default, and clearImageViews releases image bitmaps from
 * a view tree.
 */
package ir.lorrevik.rahtan;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class HesanActivity extends AppCompatActivity {
    /**
     * Shared by every screen; HesanApplication sets it from the saved preferences.
     */
    public static boolean isCoach = false;
    static boolean isRTL = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, because the window and its views take their
        // style at that point.
        if (isRTL)
            setTheme(R.style.AppThemeRTL_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    // The screen's layout, right to left, with its toolbar as the action bar and an up button
    protected void setToolbarContentView(int layoutResID) {
        setContentView(layoutResID);
        if (isRTL)
            ViewCompat.setLayoutDirection(findViewById(R.id.main_layout), ViewCompat.LAYOUT_DIRECTION_RTL);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Needs the layout's toolbar; without one getSupportActionBar returns null and this call
        // throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static String getStringFromJson(String s) {
        return getStringFromJson(s, "");
    }

    /**
     * Returns empty for null or for exactly the text "null". For example, ("null", "-") gives "-",
     * while "nullx" is returned as is.
     */
    public static String getStringFromJson(String s, String empty) {

        if (s == null || s.matches("null"))
            return empty;
        return s;
    }

    private void clearImageViews(View v) {
        // Walks the view tree (skipping adapter views) and releases the bitmaps of image views
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            // Only direct image-view children are cleared in each group; nested groups are walked
            // recursively, and adapter views are skipped at every level.
            for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                if (((ViewGroup) v).getChildAt(j) instanceof ImageView) {
                    final ImageView imageView = (ImageView) ((ViewGroup) v).getChildAt(j);
                    Bitmap bitmap = null;
                    try {
                        // Only a BitmapDrawable has a bitmap to take; any other drawable, or none,
                        // makes this throw, and the error is ignored.
                        bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    }catch (Exception e){}
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));

                    // The view lets go of the image before the bitmap is recycled, so it never
                    // draws a recycled bitmap.
                    imageView.setImageDrawable(null);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                }
                else if (((ViewGroup) v).getChildAt(j) instanceof ViewGroup && !(((ViewGroup) v).getChildAt(j) instanceof AdapterView)) {
                    clearImageViews(((ViewGroup) v).getChildAt(j));
                }
            }
        }
    }
}
