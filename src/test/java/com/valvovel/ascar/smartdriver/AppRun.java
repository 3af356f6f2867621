package com.valvovel.ascar.smartdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvovel.ascar.smartdriver.activities.SettingsActivity;

import dispatch.DispatchServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Runs the app the way a driver does: its screens, the phone's network, the dispatch server. */
class AppRun {

    static DispatchServer startServer() throws IOException {
        return new DispatchServer(0, Paths.get("stubs/dispatch-server/orders.txt"));
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Fills in the settings screen and saves; returns the screen. */
    static SettingsActivity saveSettings(String host, String driver, boolean highQuality, boolean timer,
            String refreshTime) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editTextHost)).setText(host);
        ((EditText) settings.findViewById(R.id.editTextDriverId)).setText(driver);
        ((CheckBox) settings.findViewById(R.id.checkBoxQuality)).setChecked(highQuality);
        ((CheckBox) settings.findViewById(R.id.checkBoxRefreshTimer)).setChecked(timer);
        ((EditText) settings.findViewById(R.id.refreshTimerEdit)).setText(refreshTime);
        settings.saveSettings(null);
        return settings;
    }

    /** Builds the activity that the given one started, after checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets background work and the main looper run until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }
}
