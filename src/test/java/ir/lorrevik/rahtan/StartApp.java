/*
 * Starts SplashActivity under Robolectric and follows each activity the current screen starts. It
 * stops once a screen opens nothing within three seconds. It then prints the last screen's visible
 * texts and renders its decor view into a PNG file. The start, intentFor and waitFor calls are
 * inherited from AppTestBase, and collectTexts walks the view tree depth-first.
 */
package ir.lorrevik.rahtan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp). With the stub server running, it starts
 * the launcher, SplashActivity, follows each screen it opens, lets the requests finish, then prints the screen
 * reached with its texts and saves a picture of it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = start(SplashActivity.class, intentFor(SplashActivity.class));
        while (true) {
            // Each screen has three seconds from now to start another screen. The deadline is part
            // of the waitFor condition, so a screen that opens nothing ends the wait instead of
            // blocking it.
            long until = System.currentTimeMillis() + 3000;
            // The lambda needs an effectively final copy, because activity is reassigned at the
            // end of each pass.
            Activity current = activity;
            waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || System.currentTimeMillis() > until);
            // Unlike the peek above, this call takes the intent off the queue. A null result means
            // the screen opened nothing, so it is the screen reached.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                break;
            // The next activity's class is loaded from the component name the intent carries.
            activity = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }

        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        System.out.print(texts);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when the view or any of its ancestors is not visible, so hidden
        // branches are skipped whole.
        if (!view.isShown())
            return;
        // Text views with empty text add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
