/*
 * Signs a user in and lets them request a password reset. onCreate sets up the layout, masks the
 * password field and links the forgot-password view to a dialog. onLoginClick sends the typed
 * username and password as a Login request. When that request ends without error, its callback
 * saves the credentials in shared preferences and in static HTTPRequest fields, records whether
 * UserType is Coach, passes the Other object to MainActivity.prepareActivity, then opens
 * MainActivity and closes this screen. The dialog sends the typed number as a ForgotPass request
 * and shows any returned Message as a toast.
 */
package ir.lorrevik.rahtan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.lorrevik.rahtan.http.HTTPRequest;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class LoginActivity extends HesanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // isRTL is not set here, and only main_layout is switched to right-to-left.
        if (isRTL) {
            View mainLayout = findViewById(R.id.main_layout);
            ViewCompat.setLayoutDirection(mainLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was set as the action bar just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Show the Up button in the action bar.

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final EditText password = findViewById(R.id.pass);
        password.setTransformationMethod( new PasswordTransformationMethod() );

        View forgot_password = findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showForgotPassDialog never reads its id argument.
                showForgotPassDialog( LoginActivity.this.getResources().getString(R.string.enter_your_phone), R.id.forgot_password );
            }
        });
        // This call replaces the ADJUST_PAN mode set earlier, so the window resizes for the
        // keyboard and the keyboard is shown on start.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );
    }



    public void onLoginClick(View view) {

        final ArrayList<HTTPRequest.HttpParam> params = new ArrayList<>();
        final TextView username = findViewById(R.id.username);
        final TextView pass = findViewById(R.id.pass);

        // The values are read once, when the button is clicked.
        params.add(new HTTPRequest.HttpParam("UserName",username.getText().toString()));
        params.add(new HTTPRequest.HttpParam("Password",pass.getText().toString()));
        params.add(new HTTPRequest.HttpParam("ReturnOtherProperties","true"));

        HTTPRequest httpRequest = new HTTPRequest(this, HTTPRequest.RequestType.Login, params, true) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Any exception below, such as a missing UserType, is swallowed, so the user stays
                // on this screen with no message and no navigation.
                try {
                    // On a failed request nothing is saved and the screen stays open.
                    if (error)
                        return;
                    List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();

                    for (HttpCookie cookie : cookies) {
                        Log.d("Cookie", cookie.getName());
                    }

                    SharedPreferences prefs = LoginActivity.this.getSharedPreferences("com.lorrevik.rahtan", Context.MODE_PRIVATE);
                    // The text is read again from the fields when the response arrives, so edits
                    // made while the request is pending are what get stored.
                    prefs.edit().putString(HesanApplication.userNameKey, username.getText().toString()).apply();
                    prefs.edit().putString(HesanApplication.userPassKey, pass.getText().toString()).apply();

                    HTTPRequest.userName = username.getText().toString();
                    HTTPRequest.userPass = pass.getText().toString();

                    isCoach = false;
                    // matches needs the whole string to equal Coach, so "coach" or "Coach2" leave
                    // isCoach false.
                    if (jsonObject.getString("UserType").matches("Coach"))
                        isCoach = true;

                    try {
                        // If Other is missing or not an object, prepareActivity is still called,
                        // with null.
                        MainActivity.prepareActivity(jsonObject.getJSONObject("Other"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        MainActivity.prepareActivity(null);
                    }
                    prefs.edit().putBoolean(HesanApplication.userIsCoachKey, isCoach).apply();

                    Intent startActivityIntent = new Intent(LoginActivity.this,MainActivity.class);
                    LoginActivity.this.startActivity(startActivityIntent);
                    // finish removes this screen from the back stack, so Back from MainActivity
                    // does not return to it.
                    LoginActivity.this.finish();
                }
                catch (Exception ignored){
                }
            }
        };
        httpRequest.execute();

    }



    public void showForgotPassDialog(String title, int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView titleView = (TextView) inflater.inflate(R.layout.custom_title, null);
        titleView.setText(title);
        builder.setCustomTitle(titleView);
        final EditText input = (EditText) inflater.inflate(R.layout.custom_number_input, null);
        builder.setView(input);

        // The anonymous listener below needs this final reference to pass the activity to
        // HTTPRequest.
        final LoginActivity activity = this;

        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The number typed into the dialog is passed to execute when Send is tapped.
                new HTTPRequest(activity, HTTPRequest.RequestType.ForgotPass) {
                    @Override
                    protected void onSuccess() {
                        super.onSuccess();
                        try {
                            // A response without Message shows nothing.
                            if (jsonObject.has("Message")) {
                                Toast.makeText(activity, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute(input.getText().toString());
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog and sends no request.
                dialog.cancel();
            }
        });
        builder.show();
    }

}
