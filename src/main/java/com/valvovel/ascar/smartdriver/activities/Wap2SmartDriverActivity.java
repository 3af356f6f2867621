/*
 * Runs the driver's main order screen: it reads the host and driver code from a private settings
 * file, loads refresh preferences, starts location tracking and then synchronizes orders. A sync
 * first drops other drivers' orders. If there are pending updates, it sends them and locks the
 * refresh button for 30 seconds. Otherwise it clears the local orders and starts a download task,
 * whose reply comes back through onResult. The reply is cut to its open_orders section, each order
 * is inserted or updated in the local orders table, and details are fetched per order.
 * refreshOrderList rebuilds the tappable list from that table, and a Timer set up in onResume can
 * repeat the sync.
 */
package com.valvovel.ascar.smartdriver.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.DatabaseHelper;
import com.valvovel.ascar.smartdriver.tasks.OrdersDownloadTask;
import com.valvovel.ascar.smartdriver.tasks.ResultListener;
import com.valvovel.ascar.smartdriver.listeners.RefreshListener;
import com.valvovel.ascar.smartdriver.maps.MapNavigator;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the ResultListener for its own download task and a RefreshListener whose
 * refresh() rebuilds the list; most settings sit in static fields, so they are shared by every
 * instance of this activity.
 */
public class Wap2SmartDriverActivity extends Activity implements
        ResultListener, RefreshListener {

    /**
     * Seeded from the last known location when tracking starts, then overwritten by every location
     * update.
     */
    private static Location lastLocation = null;

    /**
     * Second tilde-separated field of settings.dat, or empty when the file is missing, unreadable
     * or has fewer than two fields; it is sent to the server, to OrderStore and to OrdersActivity.
     */
    private static String driverCode = "";

    /**
     * First field of settings.dat; it is also copied into OrderStore.host when the file is read.
     */
    private static String host = "";

    /**
     * Set when a row is tapped, from characters 1 to 11 of that row's text.
     */
    private static String orderNumber = "";

    /**
     * First non-loopback address found in onCreate, or null if none was found.
     */
    private static String ipAddress = "";

    private static String serverName = "";

    private static String appName = "";

    /**
     * Set when a row is tapped, from index 19 of the row text up to its first closing parenthesis.
     */
    private static String orderStatus = "";

    private static String screenName = "";

    /**
     * Read from the SAVE_INFO preferences only when both refresh keys exist; onResume schedules
     * the periodic sync only when this is true.
     */
    private static boolean refreshTimerEnabled = false;

    /**
     * Refresh interval in minutes, kept as text; onResume multiplies it by 60000, so the default
     * "1" gives one sync per minute.
     */
    private static String refreshTime = "1";

    /**
     * Replaced with a fresh Timer wherever it was cancelled, because a cancelled java.util.Timer
     * cannot schedule new tasks.
     */
    private Timer refreshTimer = new Timer();

    private OrderStore orderStore = new OrderStore();

    int mode = 2;


    // Counts the number of occurences of some text inside of another text
    private int countOccurrences(String text, String searched) {
        // Counts non-overlapping matches by cutting the text after each match. For example,
        // "<order>a</order><order>b</order>" searched for "<order>" finds index 0, keeps the text
        // after those 7 characters, finds the second match and returns 2.
        int pos = text.indexOf(searched); // Searches for first occurrence
        int count = 0; // Counter
        while (pos != -1) { // While the first occurence exists (default case if
            // there are no results)
            count++; // Increment counter
            text = text.substring(pos + searched.length()); // Take into
            // consideration
            // only the rest of
            // the text
            pos = text.indexOf(searched); // Search for next occurence
        }
        return count; // Returns number of appearances
    }

    private void openAddressChooser(List<String> addresses) {
        // The cast needs an ArrayList; both address loaders build an ArrayList, so it holds for
        // the callers shown.
        ArrayList<String> newList = (ArrayList<String>) addresses;
        Intent intent = new Intent(this, ChooseAddress.class);
        intent.putStringArrayListExtra("addresses", newList);
        startActivity(intent);
    }

    /**
     * Every caller shown passes true; syncOrders still checks network availability itself before
     * any request is made.
     */
    private void syncOrdersIfConnected(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            Toaster.showToast("Synchronizing orders.", this);
            syncOrders();
        }
    }

    /**
     * Both keys are required, so a stored flag is never paired with the default interval or the
     * other way round.
     */
    private boolean hasRefreshSettings(SharedPreferences prefs) {
        return prefs.contains("refreshTimerEnabled") && prefs.contains("refreshTime");
    }

    private void showAddressesByColumn(String type) {
        List<String> addresses = loadAddressesByColumn(type);
        openAddressChooser(addresses);
    }

    /**
     * Adds the pickup and then the delivery address of each order in query order. A row is skipped
     * if either address is null, so two complete orders give [from1, to1, from2, to2].
     */
    private List<String> loadAllAddresses() {
        List<String> extras = new ArrayList<String>();
        DatabaseHelper openHelper = new DatabaseHelper(this);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("Select * from orders", null);
            if (cursor.moveToFirst()) {
                do {
                    String from = cursor.getString(cursor.getColumnIndex("fromAddr"));
                    String to = cursor.getString(cursor.getColumnIndex("toAddr"));
                    if (from != null && to != null) {
                        extras.add(from);
                        extras.add(to);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // If an exception occurs, a toast is shown and the list is returned with whatever was
            // added before the failure; the finally block still closes the database.
            Toaster.showToast("There was an error connection with the database", this);
        } finally {
            db.close();
        }
        return extras;
    }

    /**
     * Collects every non-null value of the named column across all orders; the callers shown pass
     * "toAddr" or "fromAddr".
     */
    private List<String> loadAddressesByColumn(String column) {
        List<String> extras = new ArrayList<String>();
        DatabaseHelper openHelper = new DatabaseHelper(this);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("Select * from orders", null);
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(cursor.getColumnIndex(column));
                    if (value != null) {
                        extras.add(value);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Toaster.showToast("There was an error connection with the database", this);
        } finally {
            db.close();
        }

        return extras;
    }

    /**
     * Orders belonging to other drivers are removed before anything else, even when there is no
     * network for the request that follows.
     */
    private void syncOrders() {
        orderStore.deleteOtherDriversOrders(this, driverCode);
        if (MapNavigator.isNetworkAvailable(this)) {
            try {
                logAndRequestOrders();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Parses the orders list and inserts or updates each order in the
    // local database
    private String[] storeOrders(String orders) {
        // Each order body must start with an 11-character order number, then one separator
        // character, then the attachments. For example, "<order>12345678901|3</order>" stores
        // number "12345678901" with attachments "3". The returned array keeps the numbers in the
        // order they appear in the input.
        DatabaseHelper openHelper = new DatabaseHelper(this); // Opens local
        // database
        String[] orderNumbers = new String[countOccurrences(orders, "<order>")]; // Sets
        // number of orders
        String[] attachments = new String[countOccurrences(orders, "<order>")]; // Sets
        // number of orders
        int index = 0; // Order counter
        // Every pass removes the text up to and including the current "</order>" (8 characters),
        // so the loop ends once no "<order>" remains.
        while (orders.indexOf("<order>") >= 0) { // for orders in list
            String order = orders.substring(orders.indexOf("<order>") + 7,
                    orders.indexOf("</order>")); // Separate current order
            orderNumbers[index] = order.substring(0, 11); // Store order inside array
            attachments[index] = order.substring(12); // Store order inside array
            orders = orders.substring(orders.indexOf("</order>") + 8); // Remove
            // the
            // current
            // order
            // from
            // list
            SQLiteDatabase db = openHelper.getReadableDatabase(); // Opens local
            // database
            if (db != null) {
                // This read only checks whether the order number is already stored; the count is
                // taken before the read handle is closed.
                Cursor cursor = db
                        .rawQuery(
                                "Select soNumber,attachments from orders Where (soNumber = ?)",
                                new String[]{orderNumbers[index]}); // If order
                // exists
                int count = cursor.getCount();
                db.close();
                // A new order is inserted with an empty toUpdate and the current driverCode.
                if (count <= 0) { // If does not exist
                    db = openHelper.getWritableDatabase(); // Open local database
                    if (db != null) {
                        db.execSQL("INSERT INTO orders (soNumber,attachments,toUpdate,driver) VALUES (?,?,'',?)",
                                new Object[]{orderNumbers[index], attachments[index], driverCode}); // Insert new
                        // order into
                        // database
                        db.close(); // Close local database
                    }
                } else if (cursor.moveToFirst()) {
                    // An existing order is written only when its attachments text differs, and
                    // only that column changes.
                    if (!attachments[index].equals(cursor.getString(cursor
                            .getColumnIndex("attachments")))) {
                        // Update attachments of the existing order
                        db = openHelper.getWritableDatabase(); // Open local
                        // database
                        if (db != null) {
                            db.execSQL("UPDATE orders SET attachments = ? WHERE soNumber = ?",
                                    new Object[]{attachments[index], orderNumbers[index]});
                            db.close(); // Close local database
                        }
                    }

                }
                cursor.close();
                db.close();
            }
            index++; // Increment counter to next order
        }
        // Entries are filled one per parsed order, so the array length equals the count of
        // "<order>" markers.
        return orderNumbers;
    }

    // Requests a list of orders from web server
    private void logAndRequestOrders() throws IOException {
        Log.i("Wap2 SmartDriver", "Getting list of orders from server");
        fetchOrdersOrDisableRefresh();
    }

    // Sends pending updates first, otherwise downloads the orders
    private void fetchOrdersOrDisableRefresh() {
        // Pending updates take priority; in that case the download is deferred to
        // disableRefreshTemporarily, which fetches after its wait.
        if (orderStore.hasPendingUpdates(this, driverCode)) {
            orderStore.sendPendingUpdates(this, driverCode);
            disableRefreshTemporarily();
        } else {
            fetchOrdersFromServer();
        }
    }

    // Perform fetching orders
    private void fetchOrdersFromServer() {
        // Local orders for this driver are cleared through OrderStore before the new list is
        // requested, so storeOrders refills the table from the reply.
        orderStore.clearOrders(this, driverCode);

        // This activity is passed to the task; its onResult hands the downloaded text to
        // handleOrdersResponse.
        OrdersDownloadTask dlTask = new OrdersDownloadTask(
                this, "");
        dlTask.execute("http://" + host
                + "/wap2/ascar5.php?MOBILE=YES&MSGID=00000000000" + driverCode); // Calls
        // http
        // download
        // task to update order list
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbarMain); // Finds
        // progress
        // bar
        // object
        // on
        // layout
        progressBar.setVisibility(View.VISIBLE); // Shows progress bar
    }

    /**
     * Disables the refresh button, waits 30 seconds off the UI thread, then re-enables it and
     * downloads the orders.
     */
    private void disableRefreshTemporarily() {
        // change button state so they aren't submitting request of updates
        final Button refreshButton = (Button) findViewById(R.id.buttonRefresh);
        Toaster.showToast(R.string.button_refresh_disabled, this);
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.refresh_pressed);
        // Wait 30 seconds, then enable the button again and fetch the orders
        Thread disabler = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sleeping on a separate thread keeps the screen responsive; if the wait is
                    // interrupted, the trace is printed and the rest still runs at once.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Button changes and the download, which shows the progress bar, must run on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshButton.setBackgroundResource(R.drawable.refresh_button);
                        refreshButton.setEnabled(true);
                        // After the wait it downloads directly, without checking for pending
                        // updates again.
                        fetchOrdersFromServer();
                    }
                });
            }
        });
        disabler.start();
    }

    /**
     * Only stores the newest fix; status and provider changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Keep the most recent location
            lastLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * getBestProvider with true considers only enabled providers and picks by fine accuracy and
     * low power, with cost allowed and no altitude or bearing needed.
     */
    private void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // Create a criteria object needed to retrieve the provider
        Criteria criteria = new Criteria();
        // Get the name of the best available provider
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Retrieve provider
        String provider = locationManager.getBestProvider(criteria, true);
        // Begin requesting for location updates; with every provider off there is none
        if (provider != null) {
            // Seeding from the last known fix gives lastLocation a value before the first update
            // arrives.
            lastLocation = locationManager.getLastKnownLocation(provider);
            // Updates are delivered no more often than every 30000 ms and only after a move of at
            // least 10 metres.
            locationManager.requestLocationUpdates(provider,
                    30000, 10, locationListener);
        }
    }

    // Retrieves settings from file
    private void loadSettingsFile() {
        try {
            // The file lives in the app's private storage; if it is missing, a
            // FileNotFoundException is thrown and both values are reset below.
            InputStream instream = openFileInput("settings.dat"); // Open
            // settings
            // file
            if (instream != null) {
                // prepare the file for reading
                InputStreamReader inputreader = new InputStreamReader(
                        instream); // Make input stream readable
                BufferedReader buffreader = new BufferedReader(inputreader); // Make
                // input
                // stream
                // buffered
                String line = buffreader.readLine(); // Read a line from file
                if (line != null) { // If not empty line
                    // Only the first line is read, in the form host~driverCode, so "h~7" gives
                    // host "h" and driver "7". Extra fields are ignored, and a line without a
                    // tilde empties both values.
                    String[] fields = line.split("~"); // Split tilde divided
                    // fields out
                    // If settings have at least 2 fields in the line
                    if (fields.length >= 2) {
                        host = fields[0]; // Store server
                        OrderStore.host = fields[0];
                        driverCode = fields[1]; // Store driver code
                    } else {
                        host = "";
                        driverCode = "";
                    }
                }
            }
            // Close the stream
            instream.close();

            // Preferences are loaded only after the file was read without an exception; on either
            // failure the previous refresh settings stay.
            loadPreferences();
        } catch (FileNotFoundException notFound) { // Catch if file does
            // not exist but set
            // variables just in
            // case
            host = "";
            driverCode = "";
            Log.e("Wap2 SmartDriver", "FileNotFoundException");
        } catch (IOException ioException) { // If file failed to read
            host = "";
            driverCode = "";
            Log.e("Wap2 SmartDriver", "IOException");
        }
    }

    /**
     * Reads the refresh flag and interval from the private SAVE_INFO preferences.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("SAVE_INFO",
                Activity.MODE_PRIVATE);

        if (hasRefreshSettings(prefs)) {
            refreshTimerEnabled = prefs.getBoolean("refreshTimerEnabled", false);
            refreshTime = prefs.getString("refreshTime", "1");
        }
    }

    /**
     * Rebuilds the on-screen list from every row in the orders table and hides the progress bar
     * started by a download.
     */
    public void refreshOrderList() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbarMain); // Find
        // progress
        // bar
        // object
        // on
        // layout
        progressBar.setVisibility(View.GONE); // Set visibility of progress bar
        // to none
        screenName = "MAIN"; // Set screen name to main

        // Order numbers with pending updates; they may be null, which the check below allows for.
        String[] ordersToUpdate = orderStore.getOrdersToUpdate(this); // Orders with
        // pending
        // updates
        DatabaseHelper openHelper = new DatabaseHelper(this); // Open local
        // database
        SQLiteDatabase db = openHelper.getReadableDatabase(); // Open database
        // for reading
        // Load current status of orders
        Boolean extraCheck;
        String[] extras = null;

        if (db != null) {
            Cursor cursor = db.rawQuery("Select * from orders", null); // Query
            // for
            // orders
            int recordCount = cursor.getCount(); // Store record count
            db.close(); // Close database
            // One list entry per stored order; if no database could be opened, extras stays null.
            extras = new String[recordCount]; // Default list length to records
            // found
            if (recordCount > 0) {
                int i = 0;
                cursor.moveToFirst(); // Work with first record
                while (!cursor.isAfterLast()) { // While not last order record
                    extraCheck = false;
                    if (ordersToUpdate != null
                            && orderStore.containsString(cursor.getString(cursor
                    .getColumnIndex("soNumber")), ordersToUpdate)) // See if order was
                        // updated and
                        extraCheck = true; // Flag as true
                    // Each row reads: a marker ("*" for a pending update, otherwise a space),
                    // soNumber, " (", label, ":", attachments, ")", then fromName and toName on
                    // separate lines. The one-character marker keeps the order number at
                    // characters 1 to 11, which the tap handler depends on.
                    if (extraCheck) // If updated
                        extras[i] = "*" + cursor.getString(cursor // Add to
                                // list, order
                                // info with *
                                // to
                                // indicate updated
                                .getColumnIndex("soNumber"))
                                + " ("
                                + getString(R.string.main_txt_02)
                                + ":"
                                + cursor.getString(cursor
                                .getColumnIndex("attachments"))
                                + ")\n"
                                + cursor.getString(cursor
                                .getColumnIndex("fromName"))
                                + "\n"
                                + cursor.getString(cursor
                                .getColumnIndex("toName"));
                    else
                        // Add to list, only order info
                        extras[i] = " " + cursor.getString(cursor
                                .getColumnIndex("soNumber"))
                                + " ("
                                + getString(R.string.main_txt_02)
                                + ":"
                                + cursor.getString(cursor
                                .getColumnIndex("attachments"))
                                + ")\n"
                                + cursor.getString(cursor
                                .getColumnIndex("fromName"))
                                + "\n"
                                + cursor.getString(cursor
                                .getColumnIndex("toName"));
                    i++; // Increment list position
                    cursor.moveToNext(); // Jump to next order record
                }
            }
            cursor.close(); // Close record query
        }

        // Create an adapter for the orders list
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, // Create
                // a
                // wrapper
                // for
                // extras
                // list
                // of
                // Orders
                android.R.layout.simple_list_item_1, extras);
        final ListView ordersList = (ListView) findViewById(R.id.ListOrders); // Find
        // orders
        // list
        // object
        // on
        // screen
        ordersList.setAdapter(adapter); // Show orders on screen in list
        final Wap2SmartDriverActivity activity = this; // Reference to this activity
        ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // Set actions
            // on clicking
            // an element
            // on the list
            public void onItemClick(AdapterView parent, View v, int position,
                                    long id) {
                // Tapping a row stops the periodic sync and replaces the cancelled timer with a
                // fresh one.
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = new Timer();
                // Start OrdersActivity
                orderNumber = ordersList.getItemAtPosition(position)
                        .toString().substring(1, 12); // Store tapped order
                // number
                boolean orderExist = orderStore.isOrderComplete(orderNumber, activity);
                if (orderExist) {
                    orderStatus = ordersList.getItemAtPosition(position)
                            .toString()
                            .substring(
                                    19,
                                    ordersList.getItemAtPosition(position)
                                            .toString().indexOf(")")); // Find
                    // position
                    // of
                    // status
                    // on
                    // screen
                    Intent myIntent = new Intent(activity, OrdersActivity.class); // Create
                    // intent
                    // for
                    // OrdersActivity
                    myIntent.putExtra("orderNumber", orderNumber); // Pass order
                    // number as
                    // an extra
                    myIntent.putExtra("driverCode", driverCode); // Pass driver
                    // code as an
                    // extra
                    myIntent.putExtra("host", host); // Pass host as an extra
                    // The order number, driver code and host go to OrdersActivity as extras.
                    activity.startActivity(myIntent); // Start OrdersActivity
                } else {
                    Toaster.showToast("Wait the order to complete", activity);
                }
            }

        });
    }

    // Received the orders list from server
    public void handleOrdersResponse(String result) {
        // No answer, an error status, or an answer without the orders list
        if (result == null || result.indexOf("<open_orders>") < 0 || result.indexOf("</open_orders>") < 0) {
            // A null reply, or one without both open_orders tags, hides the progress bar and ends
            // the sync with a toast.
            findViewById(R.id.progressbarMain).setVisibility(View.GONE);
            // A null reply shows server_not_found; a reply without the expected tags shows
            // server_report_fault.
            Toaster.showToast(result == null ? R.string.server_not_found : R.string.server_report_fault, this);
            return;
        }
        int begin = result.indexOf("<open_orders>"); // Find begin of orders
        // list in file
        int end = result.indexOf("</open_orders>"); // Find end of orders list
        // in file
        result = result.substring(begin + 13, end); // Extract orders from file
        Log.i("Wap2 SmartDriver", "Parsing Orders into array");
        String[] order_nums = storeOrders(result); // Call store orders
        // The bar is hidden here only when no orders arrived; otherwise it stays visible while
        // details are fetched, until refreshOrderList hides it.
        if (order_nums.length == 0) { // If list is empty
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbarMain); // Find
            // progress
            // bar
            // object
            // on
            // layout
            progressBar.setVisibility(View.GONE); // Remove the progress bar
            // logo
        }
        // Fetch the details of each order

        for (String orderNum : order_nums) {
            // One detail request per stored order number, with this activity passed to each
            // request.
            orderStore.fetchOrderDetail(orderNum, driverCode, this);
        }
    }

    // Get local IP address
    public String getLocalIpAddress() {
        // Returns the first non-loopback address of the first interface that has one, which may be
        // IPv4 or IPv6, or null when none exists or a SocketException occurs.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) { // List
                // all
                // network
                // interfaces
                // where
                // this
                // phone
                // is
                NetworkInterface intf = en.nextElement(); // Get an interface
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) { // List
                    // the
                    // addresses
                    // associated
                    // with
                    // the
                    // interface
                    InetAddress inetAddress = enumIpAddr.nextElement(); // Get
                    // next
                    // address
                    if (!inetAddress.isLoopbackAddress()) { // If not a
                        // loopback
                        // address
                        return inetAddress.getHostAddress(); // Store
                        // host
                        // address
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    @Override
    public void onResult(String data) {
        // The download task's reply is parsed and stored.
        handleOrdersResponse(data);
    }

    public void changeSettings(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setAction("edit");
        startActivity(intent);
    }

    @Override
    public void refresh() {
        // Rebuilds the list when a RefreshListener callback arrives.
        refreshOrderList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // When activity is created
        // Settings must be loaded before the sync at the end, because the request uses host and
        // driverCode.
        super.onCreate(savedInstanceState); // Call parent creation method
        // Set content area for activity
        setContentView(R.layout.main);
        ipAddress = getLocalIpAddress();
        appName = getString(R.string.app_name);
        startLocationUpdates();
        loadSettingsFile();
        setContentView(R.layout.main);
        // Sync starts on every creation; the network is checked later inside syncOrders.
        syncOrdersIfConnected(true);

    }

    @Override
    public void onDestroy() { // When activity is destroyed
        // Stops location updates so the listener no longer receives fixes after the activity is
        // destroyed.
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onPause() { // When activity is paused; onResume starts a new timer
        super.onPause();
        // Stops the periodic sync while the screen is not visible.
        refreshTimer.cancel();
    }

    @Override
    public void onResume() { // When activity is resumed
        super.onResume(); // Call parent resume method

        refreshTimer.cancel(); // Cancel timer
        refreshTimer.purge(); // Remove cancelled tasks
        refreshTimer = new Timer(); // Create new timer

        if (!refreshTime.equals("")) {
            // Converts minutes to milliseconds: "5" gives 300000, so the first sync runs at once
            // (delay 0) and then repeats every 300000 ms.
            int rt = Integer.parseInt(refreshTime) * 60000;
            if (refreshTimerEnabled && rt > 0) {
                refreshTimer.schedule(new TimerTask() { // Register task for
                    // specified time
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the sync, which touches
                        // views, is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                syncOrders(); // Synchronize orders
                            }
                        });
                    }

                }, 0, rt); // Set run time
            }
        }

        // The list is rebuilt from the local table on every resume, even when no sync is
        // scheduled.
        refreshOrderList();
    }

    public void refresh(View v) { // When clicking the refresh button
        // Refresh button handler: with a network the sync starts, otherwise a no_network toast is
        // shown.
        if (MapNavigator.isNetworkAvailable(this)) {
            syncOrdersIfConnected(true);
        } else {
            Toaster.showToast(R.string.no_network, this);
        }
    }

    /**
     * Opens the address chooser with every stored delivery address.
     */
    public void showDeliveryRoutes(View aView) {
        showAddressesByColumn("toAddr");
    }

    public void showPickupAndDeliveryRoutes(View view) {
        // Opens the chooser with pickup and delivery addresses paired per order.
        List<String> addresses = loadAllAddresses();
        openAddressChooser(addresses);
    }

    public void showPickupRoutes(View view) {
        // Opens the address chooser with every stored pickup address.
        showAddressesByColumn("fromAddr");
    }
}
