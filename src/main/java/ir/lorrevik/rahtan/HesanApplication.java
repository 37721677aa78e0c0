/*
 * Runs once when the process starts. It creates the shared image downloader, sets the default
 * serif font and restores the saved login state from the private preferences. That state is the
 * cookies, put into a new HTTPRequest.cookieManager, plus the coach flag, the user name and the
 * password.
 */
package ir.lorrevik.rahtan;

import android.app.Application;
import android.content.SharedPreferences;

import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.http.ImageDownloadManager;

import java.net.CookieManager;
import java.net.HttpCookie;

public class HesanApplication extends Application {

    public static ImageDownloadManager imageDownloadManager = null;
    public static String cookieKey = "com.lorrevik.rahtan.cookies";
    public static String userNameKey = "com.lorrevik.rahtan.username";
    public static String userPassKey = "com.lorrevik.rahtan.userpass";
    public static String userIsCoachKey = "com.lorrevik.rahtan.iscoach";

    @Override
    public void onCreate() {
        super.onCreate();
        this.getApplicationContext().setTheme(R.style.AppThemeRTL);
        imageDownloadManager = new ImageDownloadManager(this);
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/iransans.ttf");

        SharedPreferences prefs = getSharedPreferences("com.lorrevik.rahtan", MODE_PRIVATE);
        String savedCookies = prefs.getString(cookieKey, "");
        // The cookies are saved as one string split on ";". Each piece is parsed and its first
        // cookie added with a null URI. With no saved string, the cookie manager is not replaced
        // here.
        if (!savedCookies.matches("")) {
            HTTPRequest.cookieManager = new CookieManager();
            String[] cookies = savedCookies.split(";");
            for (String cookie : cookies)
                HTTPRequest.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
        }
        HesanActivity.isCoach = prefs.getBoolean(userIsCoachKey, false);
        // Both stay null when nothing was saved.
        HTTPRequest.userName = prefs.getString(userNameKey, null);
        HTTPRequest.userPass = prefs.getString(userPassKey, null);

    }
}
