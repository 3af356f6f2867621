/*
 * Robolectric tests of how the driver app keeps its orders in step with the dispatch server. They
 * cover fetching and storing a driver's open-order list, sending updates queued while offline,
 * refreshing one order, and turning the server's answer to a post into a toast. Each test runs
 * against the DispatchServer from AppRun and drives the screens through AppRun helpers. Results
 * are checked three ways: the server's log of requests, the app's queue of pending updates, and
 * the toasts shown. listRequests lets a test count list fetches apart from posts and from other
 * drivers' fetches.
 */
package com.valvovel.ascar.smartdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovel.ascar.smartdriver.activities.OrdersActivity;
import com.valvovel.ascar.smartdriver.activities.SettingsActivity;
import com.valvovel.ascar.smartdriver.activities.Wap2SmartDriverActivity;
import com.valvovel.ascar.smartdriver.orders.OrderStore;
import com.valvovel.ascar.smartdriver.tasks.ServerPostTask;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderSyncTest {

    /**
     * Set before every test and stopped after it; the request counts below assume its log holds
     * only the current test's traffic.
     */
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stopServer() throws Exception {
        AppRun.stop(server);
    }

    /**
     * Counts GETs of driver D1's open-order list. DispatchServer logs a GET by its MSGID, which
     * for a list is LIST_ID followed by the driver id, so posts and D2's fetches are left out.
     */
    private long listRequests() {
        return server.requests().stream().filter(r -> r.equals("GET /wap2/ascar5.php 00000000000D1")).count();
    }

    @Test
    public void mainScreenListsTheDriversOpenOrdersFromTheServer() {
        // Signing in as D2 first means the rows asserted next must hold D1's orders only, not
        // whatever D2's session stored.
        AppRun.mainScreen(server, "D2");
        Wap2SmartDriverActivity main = AppRun.mainScreen(server, "D1");

        // Each row starts with the order number and the attachment count the server sent with it
        // in the list.
        assertEquals(Arrays.asList(" 10000000001 (Atts:1)\nAcme Parts\nBolt Shop",
                " 10000000002 (Atts:0)\nSmith & Sons\nCity Hall"), AppRun.rows(main));
        // Exactly one fetch: opening the screen must not request the list twice.
        assertEquals(1, listRequests());
        assertEquals(View.GONE, main.findViewById(R.id.progressbarMain).getVisibility());

        // With the network off, refresh must show the no_network toast.
        AppRun.network(false);
        main.refresh(null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.no_network)));

        AppRun.network(true);
        // The address now ends in an extra /old path, so the app's requests miss the server's
        // /wap2 handlers. The failure must show server_not_found and still leave the spinner
        // hidden.
        SettingsActivity wrongPath = AppRun.saveSettings("127.0.0.1:" + server.port() + "/old", "D1", false, false, "0");
        Wap2SmartDriverActivity errorPage = AppRun.open(wrongPath, Wap2SmartDriverActivity.class);
        AppRun.waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.server_not_found)));
        assertEquals(View.GONE, errorPage.findViewById(R.id.progressbarMain).getVisibility());
    }

    @Test
    public void mainScreenStopsListeningToLocationWhenDestroyed() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        AppRun.network(false);
        // The network is off so no fetch starts; the screen is built from the intent that saving
        // the settings started.
        Intent start = shadowOf(AppRun.saveSettings("127.0.0.1:" + server.port(), "D1", false, false, "0")).getNextStartedActivity();
        ActivityController<Wap2SmartDriverActivity> main = Robolectric.buildActivity(Wap2SmartDriverActivity.class, start).setup();
        // Setting up the screen registers exactly one location listener, and destroying it must
        // remove that listener again.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        main.destroy();
        assertEquals(0, shadowOf(location).getLocationUpdateListeners().size());
    }

    @Test
    public void raisedDatabaseVersionStartsBothTablesAfresh() {
        Wap2SmartDriverActivity main = AppRun.mainScreen(server, "D1");
        // Queues an update so the upgrade has a non-empty updateQueue to clear.
        new OrderStore().enqueueUpdate("10000000001", "D1", "PWT", "PIECES=1&WEIGHT=1&WAIT=1", main);
        SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
        // Calls onUpgrade directly on an open database, as raising the version from 1 to 2 would;
        // both the update queue and the stored orders must come out empty.
        new DatabaseHelper(main).onUpgrade(db, 1, 2);
        db.close();
        assertEquals(Arrays.asList(), AppRun.queue());
        main.refresh(null);
        // With the stored orders gone, a refresh must fetch the list a second time and rebuild
        // both rows.
        AppRun.waitUntil(() -> listRequests() == 2 && AppRun.rows(main).size() == 2);
    }

    @Test
    public void anotherDriversOrdersAreRemovedAtSignIn() {
        AppRun.mainScreen(server, "D2");
        AppRun.network(false);
        // The network is off, so D1 signs in with nothing fetched; the empty list shows D2's
        // stored orders were deleted rather than shown.
        SettingsActivity settings = AppRun.saveSettings("127.0.0.1:" + server.port(), "D1", false, false, "0");
        Wap2SmartDriverActivity main = AppRun.open(settings, Wap2SmartDriverActivity.class);
        assertEquals(0, AppRun.rows(main).size());
    }

    @Test
    public void queuedUpdatesAreSentBeforeTheListIsFetched() {
        Wap2SmartDriverActivity main = AppRun.mainScreen(server, "D1");
        OrdersActivity order = AppRun.openOrder(main, 0).get();
        AppRun.network(false);
        // Tapping Arrive pickup while offline queues the event instead of sending it.
        order.findViewById(R.id.ArrivePickupSubmit).performClick();
        assertEquals(Arrays.asList("ArrivePU pending"), AppRun.queue());
        SQLiteDatabase db = new DatabaseHelper(order).getReadableDatabase();
        // The queued row's value must equal the arrive-pickup text stored with the order, so the
        // screen and the queue agree.
        try (Cursor row = db.rawQuery("SELECT value FROM updateQueue", null)) {
            row.moveToFirst();
            assertEquals(new OrderStore().loadOrder("10000000001", "D1", order).getArrivePu(), row.getString(0));
        }
        db.close();

        AppRun.network(true);
        main.refresh(null);
        View refresh = main.findViewById(R.id.buttonRefresh);
        // The refresh button stays disabled while the queue is being sent.
        assertFalse(refresh.isEnabled());
        AppRun.waitUntil(() -> AppRun.queue().isEmpty());
        List<String> requests = server.requests();
        // The last request is the POST carrying VALUE 003, and the list has still been fetched
        // only once. This shows the queue is emptied before the list fetch starts.
        assertEquals("POST /wap2/ascar5.php 003", requests.get(requests.size() - 1));
        assertEquals(1, listRequests());

        AppRun.waitUntil(refresh::isEnabled);
        // Only after the post does the list fetch follow and the button come back.
        AppRun.waitUntil(() -> listRequests() == 2);
    }

    @Test
    public void enabledTimerSyncsTheListOnItsOwn() {
        AppRun.network(true);
        // Unlike the other tests' settings, the fourth argument is true here, with "1" as the
        // last.
        SettingsActivity settings = AppRun.saveSettings("127.0.0.1:" + server.port(), "D1", false, true, "1");
        Wap2SmartDriverActivity main = AppRun.open(settings, Wap2SmartDriverActivity.class);
        // Two list fetches with no refresh call show the list was synced on its own. The "null"
        // check keeps waiting while any row still shows "null" text.
        AppRun.waitUntil(() -> listRequests() == 2 && AppRun.rows(main).size() == 2 && !AppRun.rows(main).toString().contains("null"));
        // opening an order stops the timer
        ((ListView) main.findViewById(R.id.ListOrders)).performItemClick(null, 0, 0);
    }

    @Test
    public void tappedOrderOpensWithItsStoredDetailsOnceTheyHaveCome() {
        // Background AsyncTasks now wait in this executor until the test runs them. This holds the
        // app still between the list arriving and the order details arriving.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppRun.network(true);
        SettingsActivity settings = AppRun.saveSettings("127.0.0.1:" + server.port(), "D1", false, false, "0");
        ActivityController<Wap2SmartDriverActivity> controller = Robolectric.buildActivity(
                Wap2SmartDriverActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        // Runs only the first queued background task, then lets the main looper deliver its
        // result.
        background.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        ListView list = controller.get().findViewById(R.id.ListOrders);
        // With only that first task run, tapping a row is refused with the toast below.
        list.performItemClick(null, 0, 0);
        assertEquals("Wait the order to complete", ShadowToast.getTextOfLatestToast());

        // Runs every remaining task so the order details arrive and are stored.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        OrdersActivity order = AppRun.openOrder(controller.get(), 0).get();
        assertEquals("Order 10000000001", order.getTitle().toString());
        assertEquals("Reference: REF-1001", text(order, R.id.ReferenceTextView));
        // ETD reads N/A because DispatchServer sends N/A for a time such as etd that was never
        // recorded.
        assertEquals("PU: 2026-12-16 08:00 - ETD: N/A", text(order, R.id.PuDelTextView));
        assertEquals("200 Oak Ave, Springfield", text(order, R.id.ToAddrTextView));
        assertEquals("2", text(order, R.id.PiecesEditText));
        // apickup is also unrecorded, so the submit button shows and the recorded-time text stays
        // hidden.
        assertEquals(View.VISIBLE, order.findViewById(R.id.ArrivePickupSubmit).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.ArrivePickupTextView).getVisibility());
    }

    @Test
    public void refreshOrderFetchesItsDetailsAgain() throws Exception {
        OrdersActivity order = AppRun.openOrder(AppRun.mainScreen(server, "D1"), 0).get();
        // Records the arrive pickup on the server, not through the app. VALUE 003 sets apickup to
        // dateday, a space, then datetime, which is the ending the wait below expects on the
        // label.
        post("/wap2/ascar5.php", "MSGID=10000000001D1&VALUE=003&dateday=2026-12-16&datetime=8:05:00");

        AppRun.tap(order, "Refresh order");
        AppRun.waitUntil(() -> text(order, R.id.ArrivePickupTextView).endsWith("2026-12-16 8:05:00"));
        // Once a pickup time is known the submit button is hidden.
        assertEquals(View.GONE, order.findViewById(R.id.ArrivePickupSubmit).getVisibility());

        AppRun.network(false);
        // Offline, refreshing an order must show the no_network toast.
        AppRun.tap(order, "Refresh order");
        assertEquals(order.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postResultRemovesTheQueuedUpdateAndSaysWhatTheServerAnswered() throws Exception {
        // Each call queues one more update and posts it; a 200 with a reason phrase other than OK
        // must give the fault toast.
        assertEquals(R.string.changes_updated, answer("HTTP/1.1 200 OK"));
        assertEquals(R.string.server_report_fault, answer("HTTP/1.1 200 Accepted Later"));
        // Both 200 answers removed their update from the queue, whichever toast they gave.
        assertEquals(Arrays.asList(), AppRun.queue());
        assertEquals(R.string.server_not_found, answer("HTTP/1.1 503 Service Unavailable"));
        assertEquals(R.string.server_not_found, answer(null));
        // A 503 and a refused connection both give server_not_found and leave their two updates
        // queued.
        assertEquals(Arrays.asList("PWT pending", "PWT pending"), AppRun.queue());
    }

    /**
     * How many updates answer has queued so far; each post gets the new count.
     */
    private int queued;

    /** Posts a newly queued update to a server that answers with the status line, or to none; returns the toast shown. */
    private int answer(String statusLine) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OrderStore store = new OrderStore();
        store.enqueueUpdate("10000000001", "D1", "PWT", "PIECES=1&WEIGHT=1&WAIT=1", context);
        // Port 0 lets the system pick a free loopback port; a backlog of one is enough for the
        // single post.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                int length = 0;
                // Reads the request headers up to the blank line that ends them; "content-length:"
                // is 15 characters, so the number starts right after it.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                // Skips the request body so the whole request is consumed before the reply is
                // written.
                in.skip(length);
                // Answers with the given status line and an empty body.
                client.getOutputStream().write((statusLine + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                // closed before any request came
            }
        }).start();
        // Closing before the post makes accept throw in the thread and leaves nothing listening,
        // so the post meets a refused connection.
        if (statusLine == null)
            socket.close();
        // Clears earlier toasts so the wait below only sees the one this post shows.
        ShadowToast.reset();
        new ServerPostTask(context, "127.0.0.1:" + socket.getLocalPort(), "/wap2/ascar5.php?", store, ++queued).execute();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Frees the port once the toast is in.
        socket.close();
        // Maps the toast text back to its string id; 0 means the toast was none of the three.
        for (int message : new int[]{R.string.changes_updated, R.string.server_report_fault, R.string.server_not_found})
            if (context.getString(message).equals(ShadowToast.getTextOfLatestToast()))
                return message;
        return 0;
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path)
                .openConnection();
        // Writing to the output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // 200 means DispatchServer accepted the form and applied it to the order.
        assertEquals(200, connection.getResponseCode());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
