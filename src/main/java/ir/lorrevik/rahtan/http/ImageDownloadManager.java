package ir.lorrevik.rahtan.http;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.lorrevik.rahtan.R;
import ir.lorrevik.rahtan.RoundImage;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures into ImageViews in the background and keeps the recent ones in memory.
 * Before calling download, a caller may tag the view with R.id.scale_type (an ImageView.ScaleType),
 * R.id.round_image (true or "true": make the picture round) and R.id.scale_3_image
 * (true or "true": the view takes the picture's aspect ratio).
 */
public class ImageDownloadManager {
    private final LruCache<String, Bitmap> cache;
    // The last url asked for each view, so that a recycled view gets only its newest picture
    private final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();

    public ImageDownloadManager(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void download(final String url, final ImageView view) {
        viewUrls.put(view, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            show(view, cached);
            return;
        }
        new ImageDownloader() {
            @Override
            protected void onPostExecute(Void aVoid) {
                if (image == null)
                    return;
                cache.put(url, image);
                if (url.equals(viewUrls.get(view)))
                    show(view, image);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void show(ImageView view, Bitmap bitmap) {
        Object scaleType = view.getTag(R.id.scale_type);
        if (scaleType instanceof ImageView.ScaleType)
            view.setScaleType((ImageView.ScaleType) scaleType);

        if (isTrue(view.getTag(R.id.scale_3_image))) {
            view.setAdjustViewBounds(true);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }
        }

        view.setImageBitmap(bitmap);

        if (isTrue(view.getTag(R.id.round_image)))
            RoundImage.RoundIt(view);
    }

    private static boolean isTrue(Object tag) {
        return tag != null && "true".equals(tag.toString());
    }
}
