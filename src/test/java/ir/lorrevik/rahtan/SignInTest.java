/*
 * Robolectric tests drive the app's start-up, sign-in, registration, payment-return,
 * password-change and logout flows against the stub FitnessServer, using the start, wait, sign-in
 * and server helpers inherited from AppTestBase. Each test starts an activity, calls its click
 * handlers or clicks its views directly, and waits for the asynchronous HTTP work to finish. It
 * then checks the next started activity, the latest toast or dialog, the saved preferences and the
 * server's session state. The small static helpers at the top read these results back out of
 * Robolectric's shadows.
 */
package ir.lorrevik.rahtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.FitnessServer;

public class SignInTest extends AppTestBase {

    /**
     * Yields the fully qualified class name of the intent's explicit target, so assertions compare
     * against Activity.class.getName(); an intent without a component would throw
     * NullPointerException here.
     */
    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * The tests assert on this preferences file, so the app's login code must store its values
     * under this exact name, using the key constants from HesanApplication.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrevik.rahtan", Context.MODE_PRIVATE);
    }

    /**
     * Waits until the newest dialog is showing and is a support AlertDialog, so a dialog of
     * another type does not end the wait; only then is the cast safe.
     */
    private static AlertDialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, pre-order search that returns the first EditText under the view, or null when
     * the tree holds none; it finds a dialog input by its type rather than by an id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Calling the click handlers with null works only while they ignore their View argument.
     */
    @Test
    public void startWithoutSavedLoginOpensIntroWhoseButtonsOpenLoginAndRegister() {
        SplashActivity splash = start(SplashActivity.class, intentFor(SplashActivity.class));
        Intent next = waitForStarted(splash);
        assertEquals(IntroActivity.class.getName(), startedClass(next));

        IntroActivity intro = start(IntroActivity.class, next);
        intro.onLoginClick(null);
        // getNextStartedActivity removes the intent from the shadow's queue, so the check after
        // the register click sees only the register intent.
        assertEquals(LoginActivity.class.getName(), startedClass(shadowOf(intro).getNextStartedActivity()));
        intro.onRegisterClick(null);
        assertEquals(RegisterUserTypeActivity.class.getName(), startedClass(shadowOf(intro).getNextStartedActivity()));
    }

    @Test
    public void startWithSavedLoginSignsInAndOpensMain() {
        // Both user kinds are checked; resetAppState between them clears what the first start
        // left, including the static MainActivity.userInfo, so the coach assertions cannot pass on
        // student data.
        saveLogin("student", "123456", false);
        SplashActivity splash = start(SplashActivity.class, intentFor(SplashActivity.class));
        assertEquals(MainActivity.class.getName(), startedClass(waitForStarted(splash)));
        assertTrue(server.hasSession("student"));
        assertEquals("سارا احمدی", MainActivity.userInfo.optString("Name"));
        assertTrue(MainActivity.userInfo.has("ExercisePrograms"));

        resetAppState();
        saveLogin("coach", "654321", true);
        splash = start(SplashActivity.class, intentFor(SplashActivity.class));
        assertEquals(MainActivity.class.getName(), startedClass(waitForStarted(splash)));
        assertTrue(MainActivity.userInfo.has("CoachField"));
    }

    @Test
    public void savedPasswordThatTheServerRefusesShowsItsMessageAndIntro() {
        saveLogin("student", "wrong", false);
        SplashActivity splash = start(SplashActivity.class, intentFor(SplashActivity.class));
        assertEquals(IntroActivity.class.getName(), startedClass(waitForStarted(splash)));
        // The server's refusal text is shown as a toast and the app falls back to Intro instead of
        // Main.
        assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsRetryDialog() {
        saveLogin("student", "123456", false);
        // With the server stopped, the first start is cancelled through the negative button, which
        // must finish the splash. The second start restarts the server before the positive button
        // is pressed, so the retry reaches it and signs in.
        server.stop();
        try {
            SplashActivity splash = start(SplashActivity.class, intentFor(SplashActivity.class));
            waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor(splash::isFinishing);

            splash = start(SplashActivity.class, intentFor(SplashActivity.class));
            AlertDialog dialog = waitForDialog();
            server = FitnessServer.start(FitnessServer.portFromSetting());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(MainActivity.class.getName(), startedClass(waitForStarted(splash)));
        } finally {
            // Restarts the stub when no student session exists, which also covers a failure before
            // the restart, so later tests still get a running server.
            if (!server.hasSession("student"))
                server = FitnessServer.start(FitnessServer.portFromSetting());
        }
    }

    @Test
    public void loginSavesTheUserAndOpensMainForStudentAndCoach() {
        signIn("student", "123456");
        assertEquals("student", prefs().getString(HesanApplication.userNameKey, null));
        assertEquals("123456", prefs().getString(HesanApplication.userPassKey, null));
        // The default is the opposite of the expected value, so a missing key fails the assertion
        // instead of passing by default; the coach check below does the same with false.
        assertFalse(prefs().getBoolean(HesanApplication.userIsCoachKey, true));
        assertTrue(prefs().getString(HesanApplication.cookieKey, "").startsWith("SessionId="));
        assertEquals("سارا احمدی", MainActivity.userInfo.optString("Name"));

        signIn("coach", "654321");
        assertTrue(HesanActivity.isCoach);
        assertTrue(prefs().getBoolean(HesanApplication.userIsCoachKey, false));
        assertTrue(server.hasSession("coach"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStays() {
        LoginActivity login = start(LoginActivity.class, intentFor(LoginActivity.class));
        ((TextView) login.findViewById(R.id.username)).setText("student");
        ((TextView) login.findViewById(R.id.pass)).setText("nope");
        login.onLoginClick(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
        // A null next intent, an unfinished activity and no saved user name together show that a
        // refused login neither navigates nor stores credentials.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(prefs().getString(HesanApplication.userNameKey, null));
    }

    @Test
    public void forgottenPasswordSendsThePhoneAndShowsTheAnswer() {
        LoginActivity login = start(LoginActivity.class, intentFor(LoginActivity.class));
        login.findViewById(R.id.forgot_password).performClick();
        AlertDialog dialog = waitForDialog();
        // The phone field is found by type inside the dialog's decor view, because the test has no
        // id to look it up by.
        findEditText(dialog.getWindow().getDecorView()).setText("09120000001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رمز عبور برای شما پیامک شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationGoesFromPhoneToCodeToAccountAndLogin() {
        RegisterUserTypeActivity type = start(RegisterUserTypeActivity.class, intentFor(RegisterUserTypeActivity.class));
        type.onCoachButtonClick(null);
        Intent next = shadowOf(type).getNextStartedActivity();
        // The coach choice travels to RegisterActivity as the iscoach extra, which the later
        // sign-in confirms through HesanActivity.isCoach.
        assertTrue(next.getBooleanExtra("iscoach", false));

        RegisterActivity register = start(RegisterActivity.class, next);
        ((TextView) register.findViewById(R.id.phone)).setText("09350000000");
        register.onSendPhoneClick(null);
        waitFor(() -> register.findViewById(R.id.code_container).getVisibility() == View.VISIBLE);
        // Reads the code the stub issued for this number, so the test can type the real one.
        String code = server.lastSmsCode("09350000000");
        assertNotNull(code);

        ((TextView) register.findViewById(R.id.code)).setText(code);
        register.onCheckCodeClick(null);
        waitFor(() -> register.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        // Waits until the spec spinner has entries, so registration is not sent before the list
        // has loaded.
        waitFor(() -> ((android.widget.Spinner) register.findViewById(R.id.spec_combo)).getCount() > 0);

        ((TextView) register.findViewById(R.id.first_name)).setText("علی");
        ((TextView) register.findViewById(R.id.last_name)).setText("رضایی");
        ((TextView) register.findViewById(R.id.username)).setText("ali");
        ((TextView) register.findViewById(R.id.pass)).setText("secret");
        register.onRegisterClick(null);
        assertEquals(LoginActivity.class.getName(), startedClass(waitForStarted(register)));
        assertEquals("ثبت نام انجام شد", ShadowToast.getTextOfLatestToast());

        signIn("ali", "secret");
        assertTrue(HesanActivity.isCoach);
        assertEquals("رضایی", MainActivity.userInfo.optString("LName"));
    }

    @Test
    public void registrationStopsAtAnEmptyFieldOrAWrongCode() {
        RegisterActivity register = start(RegisterActivity.class, intentFor(RegisterActivity.class));
        register.onSendPhoneClick(null);
        // This is asserted without waiting, so the empty-field check must run synchronously,
        // before any request is made.
        assertEquals(register.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, register.findViewById(R.id.code_container).getVisibility());

        ((TextView) register.findViewById(R.id.phone)).setText("09350000001");
        register.onSendPhoneClick(null);
        waitFor(() -> register.findViewById(R.id.code_container).getVisibility() == View.VISIBLE);
        // Picks a code that surely differs from the issued one: "1111" when the server sent
        // "0000", otherwise "0000".
        String wrong = server.lastSmsCode("09350000001").equals("0000") ? "1111" : "0000";
        ((TextView) register.findViewById(R.id.code)).setText(wrong);
        register.onCheckCodeClick(null);
        waitFor(() -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, register.findViewById(R.id.details).getVisibility());

        // Clearing the toasts makes sure the next check sees a toast from onRegisterClick and not
        // one left from the earlier code check.
        ShadowToast.reset();
        register.onRegisterClick(null);
        assertEquals(register.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void paymentReturnLinkOfTheServerIsPostedAndAnsweredUnpaid() {
        // The return link is built from HTTPRequest.serverUrl, so it matches the app's own server
        // host; the stub answers that the payment is unpaid.
        Intent payBack = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTPRequest.serverUrl + "/Payment/OnlinePayBack?OrderId=7"));
        payBack.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = start(SplashActivity.class, payBack);
        assertEquals(IntroActivity.class.getName(), startedClass(waitForStarted(splash)));
        assertEquals("پرداخت تایید نشد", ShadowToast.getTextOfLatestToast());

        Intent otherHost = new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/Payment/OnlinePayBack?OrderId=7"));
        otherHost.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        ShadowToast.reset();
        SplashActivity other = start(SplashActivity.class, otherHost);
        // not posted; the start goes on as from the launcher
        assertEquals(IntroActivity.class.getName(), startedClass(waitForStarted(other)));
        // A link to another host posts nothing and shows no toast, and start-up goes on to Intro.
        assertEquals(0, ShadowToast.shownToastCount());

        Intent noPath = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:coach@example.com"));
        noPath.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A URI without an http path, such as mailto, also ends in the normal Intro start.
        assertEquals(IntroActivity.class.getName(), startedClass(waitForStarted(start(SplashActivity.class, noPath))));
    }

    @Test
    public void passwordChangeWithReservedCharactersLetsTheUserSignInWithTheNewOne() {
        MainActivity main = signIn("student2", "222222");
        // A one-element array serves as a mutable flag, because the anonymous class can only
        // capture effectively final locals.
        boolean[] changed = {false};
        new HTTPRequest(main, HTTPRequest.RequestType.ChangePass) {
            @Override
            protected void onSuccess() {
                changed[0] = true;
            }
        }.execute("222222", "a&b=c+1", "a&b=c+1");
        waitFor(() -> changed[0]);
        assertNotNull(signIn("student2", "a&b=c+1"));
    }

    @Test
    public void logoutEndsTheSessionClearsTheSavedLoginAndOpensIntro() {
        MainActivity main = signIn("student", "123456");
        assertTrue(server.hasSession("student"));
        main.findViewById(R.id.logout).performClick();
        assertEquals(IntroActivity.class.getName(), startedClass(waitForStarted(main)));
        // Logout must end the session on the server, clear the static user name and remove both
        // the saved login and the cookie.
        assertFalse(server.hasSession("student"));
        assertNull(HTTPRequest.userName);
        assertNull(prefs().getString(HesanApplication.userNameKey, null));
        assertEquals("", prefs().getString(HesanApplication.cookieKey, ""));
    }
}
