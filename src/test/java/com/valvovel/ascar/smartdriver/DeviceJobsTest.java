/*
 * Tests the order screen's device jobs against the dispatch server run by the tests: signatures,
 * barcode scans, photos tagged with a reverse-geocoded location, map and navigation intents, and
 * the main screen's route lists. Each test starts with driver D1 signed in, the first order open
 * and two addresses put into the table geocoder. Jobs that upload add a pending row to the update
 * queue. The tests send the queue by resuming the order screen through backToOrder, then wait
 * until the server shows the change.
 */
package com.valvovel.ascar.smartdriver;

import static com.valvovel.ascar.smartdriver.OrderSyncTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvovel.ascar.smartdriver.activities.BarCodeActivity;
import com.valvovel.ascar.smartdriver.activities.ChooseAddress;
import com.valvovel.ascar.smartdriver.activities.OrdersActivity;
import com.valvovel.ascar.smartdriver.activities.PhotoActivity;
import com.valvovel.ascar.smartdriver.activities.SignOrderActivity;
import com.valvovel.ascar.smartdriver.activities.Wap2SmartDriverActivity;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import dispatch.DispatchServer;
import geocoder.TableGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private DispatchServer server;
    private Wap2SmartDriverActivity main;
    /**
     * Kept as a controller rather than an activity so that backToOrder can drive its lifecycle.
     */
    private ActivityController<OrdersActivity> orders;

    @Before
    public void openFirstOrder() throws Exception {
        // These entries give the first order's pickup and delivery their coordinates. The photo
        // test reverse-geocodes the first point back to its address.
        TableGeocoder.put("100 Main St, Springfield", 39.7817, -89.6501);
        TableGeocoder.put("200 Oak Ave, Springfield", 39.8017, -89.6437);
        server = AppRun.startServer();
        main = AppRun.mainScreen(server, "D1");
        orders = AppRun.openOrder(main, 0);
    }

    @After
    public void stopServer() throws Exception {
        // Lets outstanding exchanges with the server settle before it is stopped.
        AppRun.stop(server);
    }

    /** Back on the order screen, which sends the queued updates as it resumes. */
    private void backToOrder() {
        // Pausing first is needed so that resume runs again on an activity that is already
        // resumed.
        orders.pause().resume();
    }

    private SignOrderActivity sign(String button, String name) {
        AppRun.tap(orders.get(), button);
        SignOrderActivity sign = AppRun.open(orders.get(), SignOrderActivity.class);
        View board = sign.findViewById(R.id.signantureBoard);
        long now = SystemClock.uptimeMillis();
        // A single stroke of press, two moves and release, so the board holds a drawn line before
        // saving.
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 80, 60},
                {MotionEvent.ACTION_MOVE, 140, 30}, {MotionEvent.ACTION_UP, 140, 30}};
        for (int[] point : stroke)
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, point[0], point[1], point[2], 0));
        ((EditText) sign.findViewById(R.id.editName)).setText(name);
        AppRun.tap(sign, "Save");
        // Returned so the caller can tell an accepted signature, whose screen finishes, from a
        // refused one.
        return sign;
    }

    private static List<String> signatureFiles() {
        String[] files = new File(Environment.getExternalStorageDirectory(), "signatures").list();
        // list() gives null while the directory does not exist yet, and that is treated as no
        // files.
        return files == null ? Arrays.asList() : Arrays.asList(files);
    }

    @Test
    public void leavePickupSignatureIsSavedStoredAndPosted() throws Exception {
        // An empty name is refused with a toast and the signing screen stays open.
        assertFalse(sign("Leave pickup", "").isFinishing());
        assertEquals(orders.get().getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // A 31-character name is refused as too long, and neither refusal writes a file.
        assertFalse(sign("Leave pickup", "A name of thirty-one characters").isFinishing());
        assertEquals(orders.get().getString(R.string.name_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), signatureFiles());

        assertTrue(sign("Leave pickup", "Ann Smith").isFinishing());
        List<String> files = signatureFiles();
        // An accepted signature writes two files. The first is taken to be the .b64 one, its name
        // starts with the order number and the driver, and the .png name is derived from it below.
        assertEquals(2, files.size());
        assertTrue(files.get(0).startsWith("10000000001_D1"));
        assertEquals("N/A", new OrderStore().loadOrder("10000000001", "D1", main).getArrivePu());
        // Only the leave time is stamped: arrive pickup stays N/A, while leave pickup holds a
        // ten-character date, a space and a time such as 9:05:07.
        assertTrue(new OrderStore().loadOrder("10000000001", "D1", main).getLeavePu().matches("[-0-9]{10} [0-9:]{7,8}"));
        assertEquals(Arrays.asList("LeavePU pending"), AppRun.queue());

        backToOrder();
        // Waits both for the queue to empty and for the image upload to arrive.
        AppRun.waitUntil(() -> AppRun.queue().isEmpty() && server.images().size() == 1);
        DispatchServer.Image signature = server.images().get(0);
        assertEquals("POP Ann Smith", signature.kind);
        File png = new File(new File(Environment.getExternalStorageDirectory(), "signatures"),
                files.get(0).replace(".b64", ".png"));
        // The posted bytes are exactly the PNG saved on the phone, and the server's lpickup field
        // equals the image's time.
        assertArrayEquals(Files.readAllBytes(png.toPath()), signature.data);
        assertEquals(signature.time, server.field("10000000001", "lpickup"));
    }

    @Test
    public void leaveDeliveryClosesTheOrder() {
        // For delivery, even a 26-character name is refused.
        assertFalse(sign("Leave delivery", "Twenty-six characters long").isFinishing());
        assertEquals(orders.get().getString(R.string.name_too_long), ShadowToast.getTextOfLatestToast());

        assertTrue(sign("Leave delivery", "Bob Jones").isFinishing());
        backToOrder();
        // After the delivery signature, the order is removed from the local store and the order
        // screen finishes on resume.
        assertNull(new OrderStore().loadOrder("10000000001", "D1", main));
        assertTrue(orders.get().isFinishing());
        // The server records the signer's name in pod, the image kind is POD followed by the name,
        // and ldelivery is no longer N/A.
        AppRun.waitUntil(() -> "Bob Jones".equals(server.field("10000000001", "pod")));
        assertEquals("POD Bob Jones", server.images().get(0).kind);
        assertFalse(server.field("10000000001", "ldelivery").equals("N/A"));
    }

    @Test
    public void scannedBarcodeIsUploadedAsAComment() {
        // Registers an activity that answers the SCAN action in the default category, so the
        // integrator finds an installed app to start.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(scanner, scan);
        AppRun.tap(orders.get(), "Barcode");
        BarCodeActivity barcode = AppRun.open(orders.get(), BarCodeActivity.class);
        AppRun.tap(barcode, "Upload");
        // Upload before any scan is refused with a toast.
        assertEquals("There is no barcode", ShadowToast.getTextOfLatestToast());

        AppRun.tap(barcode, "Scan");
        ShadowActivity.IntentForResult started = shadowOf(barcode).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        // The scanner's answer carries the code in SCAN_RESULT, the extra that
        // IntentIntegrator.parseActivityResult reads. It comes back with the started intent's
        // request code.
        shadowOf(barcode).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "0123456789012"));
        assertEquals("0123456789012", text(barcode, R.id.barCodeCapture));
        AppRun.tap(barcode, "Upload");
        assertTrue(barcode.isFinishing());
        // A successful upload closes the barcode screen and queues one BARCODE entry.
        assertEquals(Arrays.asList("BARCODE pending"), AppRun.queue());

        backToOrder();
        // The code reaches the server appended to the f7backpage comments between '|' marks, in a
        // post whose value is CF6.
        AppRun.waitUntil(() -> server.field("10000000001", "f7backpage").endsWith("|0123456789012|"));
        assertTrue(server.requests().contains("POST /wap2/ascar5.php CF6"));
    }

    @Test
    public void photoIsQueuedThenPostedWithTheReverseGeocodedLocation() throws Exception {
        // The last known location is the first geocoded point, so the photo is tagged with that
        // address.
        locate(39.7817, -89.6501);
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(0xFF3366CC);
        // With high quality off, the camera is asked with request code 1313 and answers with the
        // bitmap in the data extra.
        photo(1313, new Intent().putExtra("data", thumbnail));
        AppRun.waitUntil(() -> server.images().size() == 1);
        DispatchServer.Image posted = server.images().get(0);
        assertEquals("PRIVATE", posted.kind);
        assertTrue(posted.location.startsWith("100 Main St, Springfield\n"));
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so the thumbnail was posted as
        // PNG.
        assertEquals("PNG", new String(posted.data, 1, 3));
        // The server's attachment count goes from the 1 shown on the photo screen to 2.
        assertEquals("2", server.field("10000000001", "attachments"));

        // With high quality on, the request code becomes 1777 and the image is read from a file
        // instead of the data extra.
        AppRun.saveSettings("127.0.0.1:" + server.port(), "D1", true, false, "0");
        // Registered at the media store authority so that the app's content call gets back a Uri
        // for the file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Writes image.jpg to external storage, where the full-size picture is expected.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"))) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A location with no table entry makes the posted location read "No address found".
        locate(10, 10);
        // The answer carries no intent at all, so the image can only come from the file written
        // above.
        photo(1777, null);
        AppRun.waitUntil(() -> server.images().size() == 2);
        assertEquals("No address found", server.images().get(1).location);
    }

    private void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The phone's media scanner, which gives the camera a content Uri for the file the app names. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call with the same content Uri under EXTRA_STREAM, whatever the method and
         * path; the members below are no-op overrides.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Takes a photo with the camera's answer to the request and uploads it from the order screen. */
    private void photo(int request, Intent answer) {
        AppRun.tap(orders.get(), "Photo");
        PhotoActivity photo = AppRun.open(orders.get(), PhotoActivity.class);
        // This is asserted on both calls, so the screen shows one attachment each time it opens in
        // this test.
        assertEquals("Attachments: 1", text(photo, R.id.Attachments));
        AppRun.tap(photo, "Take photo");
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request code tells the two photo paths apart and is checked against the caller's
        // value.
        assertEquals(request, camera.requestCode);
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, answer);
        // Upload is enabled once the camera's result has been received.
        assertTrue(photo.findViewById(R.id.buttonUpload).isEnabled());
        AppRun.tap(photo, "Upload");
        assertTrue(photo.isFinishing());
        assertTrue(AppRun.queue().contains("PHOTO pending"));
        backToOrder();
    }

    @Test
    public void mapsOpenAtTheGeocodedAddresses() {
        OrdersActivity order = orders.get();
        AppRun.tap(order, "Find pickup");
        // The map intent carries the coordinates twice, plus the address as a URL-encoded label.
        assertEquals("geo:39.7817,-89.6501?q=39.7817,-89.6501(100%20Main%20St%2C%20Springfield)", nextMap());
        AppRun.tap(order, "Find delivery");
        assertEquals("geo:39.8017,-89.6437?q=39.8017,-89.6437(200%20Oak%20Ave%2C%20Springfield)", nextMap());
        AppRun.tap(order, "Route to delivery");
        // Route to delivery is read from the order screen's own started activities, and its
        // package is not checked.
        assertEquals("google.navigation:q=39.8017,-89.6437&mode=d", shadowOf(order).getNextStartedActivity().getDataString());
        AppRun.tap(order, "Directions");
        assertEquals("http://maps.google.com/maps?saddr=39.7817,-89.6501&daddr=39.8017,-89.6437", nextMap());

        // Emptying the table makes the next lookup fail, which the app reports with the
        // address_not_found toast.
        TableGeocoder.reset();
        AppRun.tap(order, "Route to pickup");
        assertEquals(order.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
        // Offline, Find pickup stops at the no-network toast and no activity is started at all.
        AppRun.network(false);
        AppRun.tap(order, "Find pickup");
        assertEquals(order.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deliveryWithoutAnAddressIsInvalid() throws Exception {
        // Driver D2's first order has a delivery without an address.
        OrdersActivity order = AppRun.openOrder(AppRun.mainScreen(server, "D2"), 0).get();
        AppRun.tap(order, "Find delivery");
        assertEquals(order.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeListsShowTheStoredAddressesAndNavigate() {
        AppRun.tap(main, "Pickups");
        ChooseAddress pickups = AppRun.open(main, ChooseAddress.class);
        ListView list = pickups.findViewById(R.id.ordersList);
        // The pickups list holds two addresses, and tapping the first starts navigation to its
        // coordinates.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("100 Main St, Springfield", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("google.navigation:q=39.7817,-89.6501&mode=d", shadowOf(pickups).getNextStartedActivity().getDataString());

        AppRun.tap(main, "Deliveries");
        assertEquals("1 Civic Plaza, Springfield", ((ListView) AppRun.open(main, ChooseAddress.class)
                .findViewById(R.id.ordersList)).getAdapter().getItem(1));
        AppRun.tap(main, "All routes");
        assertEquals(4, ((ListView) AppRun.open(main, ChooseAddress.class).findViewById(R.id.ordersList))
                .getAdapter().getCount());
    }

    private static String nextMap() {
        // Map intents are read from the application's started activities and must target the maps
        // app's package.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        return intent.getDataString();
    }
}
