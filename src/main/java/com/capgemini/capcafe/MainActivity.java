/*
 * Sets the launcher layout, stores this instance in the static mainactivity field, starts the SDK
 * through MainApplication.runSDK before any screen is added, and then shows the splash screen.
 */
package com.capgemini.capcafe;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.capgemini.capcafe.app.MainApplication;
import com.capgemini.capcafe.fragment.SplashScreenFragment;

/**
 * Launcher. Holds the screens before login (splash, onboarding, login, sign-up) in fragment_frame
 * and starts the ValteNor SDK, which the login screens need.
 */
public class MainActivity extends AppCompatActivity {
    public static Activity mainactivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainactivity = this;
        MainApplication.runSDK(this);
        // Only on a fresh start: after recreation the fragment manager restores the current screen
        // itself, so adding the splash again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_frame, new SplashScreenFragment()).commit();
        }
    }
}
