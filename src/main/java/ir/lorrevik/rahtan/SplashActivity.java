/*
 * Entry screen that decides where the app goes next. On a zero-delay post it checks whether it was
 * opened by a VIEW link to an OnlinePayBack path on the server's host; if so it sends that link to
 * the server, closes any running MainActivity, shows the server's message and then continues.
 * checkInternetAccess animates a progress bar and, when credentials are stored, requests user or
 * coach data, opening MainActivity on success, IntroActivity on rejected credentials, or a
 * retry/exit dialog on other failures; without credentials it goes straight to IntroActivity.
 */
package ir.lorrevik.rahtan;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.lorrevik.rahtan.http.HTTPRequest;

public class SplashActivity extends HesanActivity {
    /**
     * With a delay of 0 the runnable is still queued on the main thread, so it runs after onCreate
     * returns rather than inside it.
     */
    private final int SPLASH_DISPLAY_LENGTH = 0;
    private String url ="";
    private boolean onlinePayBack =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = getIntent();
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {

                    // lastIndexOf greater than 0 needs the text after the first path character,
                    // for example "/Pay/OnlinePayBack" gives 5.
                    Uri uri = intent.getData();

                    // Returning from an online payment: report it to the server first
                    if (uri != null && uri.getPath() != null && uri.getPath().lastIndexOf("OnlinePayBack") > 0 && isServerUrl(uri))
                    {
                        url = uri.toString();
                        // Appending "&ReturnJson=true" expects the link to carry a query already,
                        // e.g. "...OnlinePayBack?id=5" becomes "...?id=5&ReturnJson=true"; success
                        // and failure both end in checkInternetAccess, so startup goes on whatever
                        // the payment result.
                        new HTTPRequest(SplashActivity.this, HTTPRequest.RequestType.CustomUrlWithLogin) {
                            @Override
                            protected void onSuccess() {
                                super.onSuccess();
                                if (MainActivity.instance != null)
                                    MainActivity.instance.finish();

                                // A missing "Message" only skips the toast.
                                try {
                                    Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                checkInternetAccess();
                            }

                            @Override
                            protected void onFailure() {
                                super.onFailure();
                                if (MainActivity.instance != null)
                                    MainActivity.instance.finish();
                                checkInternetAccess();
                            }
                        }.execute(url + "&ReturnJson=true");
                    }
                    else
                        checkInternetAccess();
                }
                else
                    checkInternetAccess();
             }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Matches the host case-insensitively against the host of serverUrl and requires http or
     * https; port and path are not compared, and it is false when serverUrl has no host.
     */
    private static boolean isServerUrl(Uri uri) {
        Uri server = Uri.parse(HTTPRequest.serverUrl);
        String scheme = uri.getScheme();
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * Can run more than once through the Try again button; each call starts a new animator and a
     * new request.
     */
    private void checkInternetAccess() {
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        // Fills the bar from 0 to 100 over 5000 ms as a visual cue only, unrelated to request
        // progress; it is ended on success or when the error dialog opens.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(5000);
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();

        // Both stored credentials must be non-null and non-empty before any request is made.
        if(HTTPRequest.userName != null &&
                HTTPRequest.userPass != null &&
                HTTPRequest.userName.length() > 0 &&
                HTTPRequest.userPass.length() > 0)
        {
            HTTPRequest.RequestType requestType = HTTPRequest.RequestType.GetUserProgramsAndInfo;

            // isCoach comes from HesanActivity and switches the request to the coach variant.
            if (isCoach)
                requestType= HTTPRequest.RequestType.GetCoachInfo;

            final SplashActivity activity = this;
            new HTTPRequest(this, requestType,true) {
                @Override
                protected void onFailure() {
                    super.onFailure();
                    // Rejected credentials: the server message is shown and the user is sent to
                    // IntroActivity instead of retrying.
                    if (errorFalsePass) {
                        try {
                            Toast.makeText(mContext, jsonObject.optString("Message"), Toast.LENGTH_SHORT).show();

                            Intent i = new Intent(SplashActivity.this, IntroActivity.class );
                            startActivity(i);

                            finish();
                        } catch (Exception ignored) {
                        }

                    }
                    else
                    {
                        // Any other failure offers a dialog where Try again reruns the whole check
                        // and Exit closes this screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        LayoutInflater layoutInflaterAndroid = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") TextView titleView = (TextView) layoutInflaterAndroid.inflate(R.layout.custom_title, null);
                        titleView.setText(getResources().getString(R.string.server_error));

                        builder.setCustomTitle(titleView);
                        builder.setMessage(getResources().getString(R.string.check_internet_connection));
                        builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkInternetAccess();
                            }
                        });

                        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();

                        animator.end();
                    }
                }
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (error) {
                    }
                }

                @Override
                protected void onSuccess() {
                    super.onSuccess();

                     // MainActivity receives the response before it is started.
                     MainActivity.prepareActivity(jsonObject);

                    Intent i = new Intent(SplashActivity.this, MainActivity.class );
                    // CLEAR_TASK with NEW_TASK leaves MainActivity alone in a fresh task, so Back
                    // cannot return to this screen.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    finish();

                    animator.end();
                }
            }.execute();



        }
        else
        {
            // No stored credentials means no request is made; the user goes to IntroActivity.
            Intent i = new Intent(SplashActivity.this, IntroActivity.class );
            startActivity(i);

            finish();
        }
    }


}
