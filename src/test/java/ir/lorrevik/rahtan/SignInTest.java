package ir.lorrevik.rahtan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void startWithoutSavedLoginOpensIntro() {
        SplashActivity splash = start(SplashActivity.class, intentFor(SplashActivity.class));
        Intent next = waitForStarted(splash);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
