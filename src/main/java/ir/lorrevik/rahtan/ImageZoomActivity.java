/*
 * A viewer for one image. The intent supplies the title, the label and an image path, and the
 * shared downloader loads that path into a ZoomageView. The toolbar gets an up button, and both
 * the home item and the up button finish the screen.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ImageZoomActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isRTL) {
            final View mainLayout = findViewById(R.id.main_layout);
            ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        // A missing extra is null, which leaves the text view empty.
        final String label = intent.getStringExtra("label");

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.label)).setText(label);

        final String imagePath = intent.getStringExtra("imagePath");
        // The path is used as given, with no server URL prefixed. Null or the text "null" leaves
        // the image empty.
        if (imagePath != null && !imagePath.matches("null")) {
            HesanApplication.imageDownloadManager.download(imagePath, (ZoomageView) findViewById(R.id.image));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            // The settings item is consumed with no action.
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
