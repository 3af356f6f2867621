/*
 * Shows a splash layout, then after two seconds closes itself and opens the settings screen. If
 * Back was pressed before then, the settings screen is not opened. The backPressed field, read by
 * the delayed runnable, carries that choice.
 */
package com.valvovel.ascar.smartdriver.splashscreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.activities.SettingsActivity;

public class AscarSplashScreen extends AppCompatActivity {

    /**
     * Set on Back; the pending runnable still calls finish but then skips starting
     * SettingsActivity.
     */
    private boolean backPressed;
    private Handler handler;

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ascar_splash_screen);

        Runnable goToLogin = new Runnable() {
            @Override
            public void run() {
                finish();
                if(!backPressed){
                    startActivity(new Intent(AscarSplashScreen.this, SettingsActivity.class));
                }
            }
        };
        handler = new Handler();
        // The 2000 ms delay runs the runnable on this thread's looper.
        handler.postDelayed(goToLogin, 2000L);
    }
}
