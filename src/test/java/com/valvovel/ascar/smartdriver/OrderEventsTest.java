/*
 * Tests the order screen's events against the dispatch server run by the tests: arrival times, the
 * ETA picker, pieces and weight, and comments. Each change is stored locally through OrderStore
 * and posted. The tests wait until the server field holds the expected value and the update queue
 * is empty, then expect the changes_updated toast. Every test works on the first order of driver
 * D1.
 */
package com.valvovel.ascar.smartdriver;

import static com.valvovel.ascar.smartdriver.OrderSyncTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.valvovel.ascar.smartdriver.activities.OrdersActivity;
import com.valvovel.ascar.smartdriver.activities.Wap2SmartDriverActivity;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OrderEventsTest {

    /**
     * A date, a space and a time with a one- or two-digit hour, such as 9:05:07.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d{1,2}:\\d\\d:\\d\\d";

    private DispatchServer server;
    private Wap2SmartDriverActivity main;
    private OrdersActivity order;

    @Before
    public void openFirstOrder() throws Exception {
        server = AppRun.startServer();
        main = AppRun.mainScreen(server, "D1");
        order = AppRun.openOrder(main, 0).get();
    }

    @After
    public void stopServer() throws Exception {
        AppRun.stop(server);
    }

    private Order stored() {
        // Read fresh from the store each time, so it shows what was saved rather than what the
        // screen holds.
        return new OrderStore().loadOrder("10000000001", "D1", order);
    }

    /** Waits until the server has applied the update and the app has dropped it from its queue. */
    private void waitUntilPosted(String field, String value) {
        AppRun.waitUntil(() -> value.equals(server.field("10000000001", field)) && AppRun.queue().isEmpty());
        // showedToast looks at every toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast(order.getString(R.string.changes_updated)));
    }

    /** Taps an arrival button and waits until the server has recorded a time under the field from a post of the VALUE. */
    private void arrive(String button, String field, String value) {
        AppRun.tap(order, button);
        AppRun.waitUntil(() -> server.field("10000000001", field).matches(TIME) && AppRun.queue().isEmpty());
        assertTrue(ShadowToast.showedToast(order.getString(R.string.changes_updated)));
        // The post's value is matched as text, for example 003 for arrival at pickup.
        assertTrue(server.requests().contains("POST /wap2/ascar5.php " + value));
    }

    /** Writes a comment in the order screen's Add comment dialog and confirms it. */
    private static void addComment(OrdersActivity screen, String comment) {
        AppRun.tap(screen, "Add comment");
        // The dialog opened by the tap is the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editComment)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void arrivalAtPickupIsStoredAndPosted() {
        arrive("Arrive pickup", "apickup", "003");
        assertTrue(stored().getArrivePu().matches(TIME));
        // Once arrived, the arrive-pickup button is hidden.
        assertEquals(View.GONE, order.findViewById(R.id.ArrivePickupSubmit).getVisibility());
    }

    @Test
    public void arrivalAtDeliveryIsStoredAndPosted() {
        arrive("Arrive delivery", "adelivery", "012");
        assertTrue(stored().getArriveDel().matches(TIME));
        // The screen shows the stored time at the end of its arrival text.
        assertTrue(text(order, R.id.ArriveDeliveryTextView).endsWith(stored().getArriveDel()));
        assertEquals(View.VISIBLE, order.findViewById(R.id.ArriveDeliveryTextView).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.ArriveDeliverySubmit).getVisibility());
        // Arriving at delivery also hides the ETA button.
        assertEquals(View.GONE, order.findViewById(R.id.ETASubmit).getVisibility());
    }

    @Test
    public void pickedEtaIsStoredAndPostedZeroPadded() {
        AppRun.tap(order, "ETA");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Picking 9:05 stores and shows the unpadded 9:5, but posts 09:05 to the etd script with
        // the value ETA.
        assertEquals("9:5", stored().getEtd());
        assertTrue(text(order, R.id.PuDelTextView).endsWith("ETD: 9:5"));
        waitUntilPosted("etd", "09:05");
        assertTrue(server.requests().contains("POST /wap2/ascar5etd.php ETA"));
    }

    @Test
    public void changedPiecesWeightAndWaitArePostedAndUnchangedOnesAreNot() {
        ((EditText) order.findViewById(R.id.PiecesEditText)).setText("5");
        ((EditText) order.findViewById(R.id.WeightEditText)).setText("12");
        // Pieces become 5 and weight 12 while wait time stays 0, and this first tap sends one post
        // whose value ends in 090.
        AppRun.tap(order, "Update PWT");
        assertEquals("5", stored().getPieces());
        assertEquals("12", stored().getWeightAct());
        waitUntilPosted("pieces", "5");
        assertEquals("12", server.field("10000000001", "weight_act"));
        assertEquals("0", server.field("10000000001", "wait_time"));

        // A second tap with nothing changed queues nothing and sends no further post, so the count
        // stays at 1.
        AppRun.tap(order, "Update PWT");
        assertEquals(Arrays.asList(), AppRun.queue());
        assertEquals(1, server.requests().stream().filter(r -> r.endsWith(" 090")).count());
    }

    @Test
    public void addedCommentIsPostedWithTheDriver() {
        addComment(order, "Gate code 42");
        // The comment is appended to the existing back page comments with the driver as a prefix,
        // in a post with the value CF6.
        waitUntilPosted("f7backpage", "Fragile|Call on arrival|(Driver: D1) Gate code 42|");
        assertTrue(server.requests().contains("POST /wap2/ascar5.php CF6"));
    }

    @Test
    public void commentsShowTheOrdersBackPageFields() {
        AppRun.tap(order, "Comments");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first order's back page splits on '|' into two comments, and the no-comments text is
        // hidden.
        assertArrayEquals(new CharSequence[]{"Fragile", "Call on arrival"}, shadowOf(dialog).getItems());
        assertEquals(View.GONE, dialog.findViewById(R.id.textViewNoComments).getVisibility());

        OrdersActivity second = AppRun.openOrder(main, 1).get();
        AppRun.tap(second, "Comments");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second order has no comments, so the no-comments text shows.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textViewNoComments).getVisibility());

        addComment(second, "Ring twice");
        // Waits for the server to hold the new comment and for the queue to empty before
        // refreshing.
        AppRun.waitUntil(() -> !server.field("10000000002", "f7backpage").isEmpty() && AppRun.queue().isEmpty());
        AppRun.tap(second, "Refresh order");
        // The wait ends once the second order's back page fields are stored locally after the
        // refresh.
        AppRun.waitUntil(() -> new OrderStore().getBackpageFields("10000000002", second) != null);
        AppRun.tap(second, "Comments");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The comments then list only the new one, with its driver prefix.
        assertArrayEquals(new CharSequence[]{"(Driver: D1) Ring twice"}, shadowOf(dialog).getItems());

        AppRun.network(false);
        AppRun.tap(order, "Comments");
        // Offline, tapping Comments gives the no-network toast.
        assertEquals(order.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }
}
