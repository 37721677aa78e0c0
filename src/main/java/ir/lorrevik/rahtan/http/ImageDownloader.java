/*
 * Downloads one picture on a background thread and decodes it with BitmapFactory, leaving the
 * result in image for a subclass's onPostExecute to use.
 */
package ir.lorrevik.rahtan.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the picture at the URL given to execute() into {@link #image} (null when it fails).
 */
public class ImageDownloader extends AsyncTask<String, Void, Void> {
    public Bitmap image;

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            InputStream in = conn.getInputStream();
            // decodeStream gives null for data it cannot decode; any exception is printed, and
            // image then stays null.
            image = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }
}
