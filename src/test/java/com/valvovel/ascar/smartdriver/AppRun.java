/*
 * Test helpers that drive the app under Robolectric the way a driver would. They start the tests'
 * dispatch server, switch the emulated network, fill in and save settings, open each screen a
 * previous one started, tap buttons by their label and read the app's update queue from its SQLite
 * database. A test usually calls startServer, then mainScreen, then works on the screens, and ends
 * with stop. Callbacks posted to the main looper only run when it is idled, so work off the main
 * thread is waited for by sleeping between idles.
 */
package com.valvovel.ascar.smartdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.valvovel.ascar.smartdriver.activities.OrdersActivity;
import com.valvovel.ascar.smartdriver.activities.SettingsActivity;
import com.valvovel.ascar.smartdriver.activities.Wap2SmartDriverActivity;

import dispatch.DispatchServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app the way a driver does: its screens, the phone's network, the dispatch server. */
class AppRun {

    static DispatchServer startServer() throws IOException {
        // The real port is read back later through port(), and the orders file is resolved from
        // the test's working directory.
        return new DispatchServer(0, Paths.get("stubs/dispatch-server/orders.txt"));
    }

    /** Lets the app finish its exchanges with the server, then stops the server. */
    static void stop(DispatchServer server) throws InterruptedException {
        // The loop stops only when the request count is unchanged across one idle and a 300 ms
        // sleep; seen starts at -1 so the body runs at least once. For counts 3, 5, 5 the loop
        // idles twice and exits on the third check.
        for (int seen = -1; seen != server.requests().size(); Thread.sleep(300)) {
            seen = server.requests().size();
            // Idling runs callbacks posted back to the main thread, and these may send further
            // requests.
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null leaves the phone with no active network, which NetworkUtils.isNetworkAvailable
        // reports as offline.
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
        // Calls the save button's handler directly, passing null for the clicked view.
        settings.saveSettings(null);
        return settings;
    }

    /** Builds the activity that the given one started, after checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here if no activity was started, since intent would then be null, or if a
        // different screen was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs the driver in against the server and waits until the open orders show with their details. */
    static Wap2SmartDriverActivity mainScreen(DispatchServer server, String driver) {
        network(true);
        SettingsActivity settings = saveSettings("127.0.0.1:" + server.port(), driver, false, false, "0");
        Wap2SmartDriverActivity main = open(settings, Wap2SmartDriverActivity.class);
        // Rows whose text still contains "null" count as not yet filled in, so the wait goes on
        // until every row is complete.
        waitUntil(() -> !rows(main).isEmpty() && !rows(main).toString().contains("null"));
        return main;
    }

    /** The rows of the main screen's order list. */
    static List<String> rows(Wap2SmartDriverActivity main) {
        ListView list = main.findViewById(R.id.ListOrders);
        List<String> rows = new ArrayList<>();
        // If the adapter is not set yet the result is an empty list; the adapter's items must be
        // strings.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add((String) list.getAdapter().getItem(i));
        return rows;
    }

    /** Taps a row of the main screen's list and opens the order screen it starts. */
    static ActivityController<OrdersActivity> openOrder(Wap2SmartDriverActivity main, int row) {
        ListView list = main.findViewById(R.id.ListOrders);
        // The clicked view is null and the id equals the position.
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OrdersActivity.class, intent).setup();
    }

    /** Taps the button of the screen that shows the label. */
    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches contained text regardless of case, so a label that is part of
        // another visible label makes this fail; exactly one match is required.
        assertEquals(label, 1, found.size());
        // performClick returns true only when a click listener ran.
        assertTrue(label, found.get(0).performClick());
    }

    /** The update queue, a "field status" entry for each row. */
    static List<String> queue() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // Ordering by id lists entries in the order they were queued, for example "LeavePU
        // pending".
        try (Cursor cursor = db.rawQuery("SELECT field, status FROM updateQueue ORDER BY id", null)) {
            while (cursor.moveToNext())
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        db.close();
        return rows;
    }

    /** Lets background work and the main looper run until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // 2000 rounds with a 20 ms sleep each give about 40 seconds, plus the time spent idling.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 40 s");
    }
}
