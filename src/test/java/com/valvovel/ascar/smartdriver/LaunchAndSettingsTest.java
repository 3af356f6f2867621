/*
 * Tests the launch path and the settings screen. The splash screen hands over to settings after
 * two seconds. Settings are saved to a file and to shared preferences before the main screen
 * opens, and empty fields and out-of-range refresh times are handled. Saved settings make the
 * settings screen forward straight to the main screen unless it was started for editing. Time is
 * moved forward by idling the main looper for set durations.
 */
package com.valvovel.ascar.smartdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvovel.ascar.smartdriver.activities.SettingsActivity;
import com.valvovel.ascar.smartdriver.activities.Wap2SmartDriverActivity;
import com.valvovel.ascar.smartdriver.splashscreen.AscarSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndSettingsTest {

    @Test
    public void launcherOpensSettingsAfterTwoSecondsUnlessBackWasPressed() {
        AscarSplashScreen splash = Robolectric.buildActivity(AscarSplashScreen.class).setup().get();
        // At 1.9 s nothing has started; another 0.2 s brings the total to 2.1 s, past the
        // two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        AscarSplashScreen leftEarly = Robolectric.buildActivity(AscarSplashScreen.class).setup().get();
        // Pressing back before the delay ends means nothing is started, even after 3 s.
        leftEarly.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(leftEarly).getNextStartedActivity());
    }

    @Test
    public void firstSettingsAreSavedAndOpenTheMainScreen() throws Exception {
        SettingsActivity settings = AppRun.saveSettings("127.0.0.1:8080", "D1", true, true, "15");

        // Host and driver are stored together in settings.dat, joined by '~'.
        assertEquals("127.0.0.1:8080~D1",
                new String(Files.readAllBytes(new File(settings.getFilesDir(), "settings.dat").toPath())));
        // The quality flag, the timer flag and the refresh time go to the SAVE_INFO preferences
        // instead.
        SharedPreferences saved = settings.getSharedPreferences("SAVE_INFO", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("highQuality", false));
        assertTrue(saved.getBoolean("refreshTimerEnabled", false));
        assertEquals("15", saved.getString("refreshTime", null));
        assertEquals(Wap2SmartDriverActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Saving opens the main screen and closes settings.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void emptyDriverIsRefusedAndNothingSaved() {
        SettingsActivity settings = AppRun.saveSettings("127.0.0.1:8080", "", false, false, "0");

        // An empty driver shows the same message both as a toast and as a notification.
        assertEquals("Host and Driver Cannot be empty!", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Host and Driver Cannot be empty!", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TEXT));
        // Neither the file nor the preferences are written, and no screen is started.
        assertFalse(new File(settings.getFilesDir(), "settings.dat").exists());
        assertFalse(settings.getSharedPreferences("SAVE_INFO", Context.MODE_PRIVATE).contains("refreshTime"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void refreshTimeOutsideOneToSixtyBecomesSixtyWhileTheTimerIsOn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText refreshTime = settings.findViewById(R.id.refreshTimerEdit);
        // With the timer off, 75 is kept as typed.
        refreshTime.setText("75");
        assertEquals("75", refreshTime.getText().toString());

        ((CheckBox) settings.findViewById(R.id.checkBoxRefreshTimer)).setChecked(true);
        // Setting the text again once the timer is on triggers the range check, which replaces 75
        // with 60 and shows the range toast.
        refreshTime.setText("75");
        assertEquals("60", refreshTime.getText().toString());
        assertEquals(settings.getString(R.string.error_refresh_time_range), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedSettingsSkipTheScreenUnlessOpenedForEditing() {
        // No server is started in this test and the network is off.
        AppRun.network(false);
        SettingsActivity first = AppRun.saveSettings("127.0.0.1:8080", "D7", false, false, "0");
        Wap2SmartDriverActivity main = AppRun.open(first, Wap2SmartDriverActivity.class);

        // A new settings screen finds the saved settings, starts the main screen at once and
        // finishes.
        SettingsActivity relaunch = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Wap2SmartDriverActivity.class.getName(),
                shadowOf(relaunch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(relaunch.isFinishing());

        // changeSettings starts settings with the action "edit", which keeps that screen open and
        // filled in with the saved host and driver.
        main.changeSettings(null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("edit", edit.getAction());
        SettingsActivity editing = Robolectric.buildActivity(SettingsActivity.class, edit).setup().get();
        assertFalse(editing.isFinishing());
        assertEquals("127.0.0.1:8080", ((EditText) editing.findViewById(R.id.editTextHost)).getText().toString());
        assertEquals("D7", ((EditText) editing.findViewById(R.id.editTextDriverId)).getText().toString());
    }
}
