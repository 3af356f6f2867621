package com.valvovel.ascar.smartdriver.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvovel.ascar.smartdriver.DatabaseHelper;
import com.valvovel.ascar.smartdriver.Order;
import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.tasks.ResultListener;
import com.valvovel.ascar.smartdriver.listeners.OrderTimeSetListener;
import com.valvovel.ascar.smartdriver.listeners.RefreshListener;
import com.valvovel.ascar.smartdriver.maps.MapNavigator;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one order from the local database and posts the driver's events for it (arrivals, leaves,
 * PWT, ETA, comments) through OrderStore.
 */
public class OrdersActivity extends AppCompatActivity implements ResultListener, RefreshListener{

    /**
     * One OrderStore per activity instance, shared by every handler.
     */
    OrderStore orderService = new OrderStore();

    /**
     * Order number to show on screen.
     */
    String orderNumber;

    /**
     * Current driver code.
     * Passed along with the update requests.
     */
    String driverCode;

    /**
     * Order selected by user. Will be the order shown on screen.
     */
    Order order;

    /**
     * Address from the pick up event shown on screen.
     */
    TextView fromAddressView;

    /**
     * Address from the delivery event shown on screen.
     */
    TextView toAddressView;

    /**
     * Host for photo capture.
     */
    String host;

    /**
     * Local field for piece count.
     */
    EditText piecesField;

    /**
     * Local field for weight count.
     */
    EditText weightField;

    /**
     * Local field for wait time count.
     */
    EditText waitField;

    /**
     * Initializes the image capture intent.
     */
    static final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    /**
     * Indicates if the view passed belongs to the delivery view.
     * @param v - Current view.
     * @return true if it is a delivery view or false otherwise.
     */
    private boolean isToView(View v) {
        // Both the delivery box and its button count as delivery; any other view is treated as
        // pickup.
        View toBox = findViewById(R.id.ToBox);
        View toButton = findViewById(R.id.ToButton);
        return v.equals(toBox) || v.equals(toButton);
    }

    /**
     * Indicates if the event passed is on the array of events available
     * @return true if event found or false otherwise.
     */
    private boolean hasAction(String[] events, String txt){
        boolean flag = false;
        if (events != null) {
            // Entries look like "NAME~payload" and only the text before the first "~" is compared.
            // Every entry must contain "~", or substring(0, -1) throws. The loop stops at the
            // first match.
            for (int i = 0; !flag && i < events.length; i++) {
                String event = events[i];
                String parsedEvent = event.substring(0,event.indexOf("~"));
                if(parsedEvent.equals(txt)){
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Return the values of the PWT event - pieces, weight, or wait
     * @return value of the property passed or -1 if not found.
     */
    private int getPwtValue(String[] events, String property){
        boolean flag = false;
        String eventPWT = "";
        if (events != null) {
            // Scans from the end, so the last PWT entry in the array wins.
            for (int i = events.length - 1; !flag && i >= 0; i--) {
                String event = events[i];
                String parsedEvent = event.substring(0,event.indexOf("~"));
                if(parsedEvent.equals("PWT")){
                     eventPWT = event;
                     flag = true;
                }
            }
        }
        if(flag){
            // For "PWT~PIECES=3&WEIGHT=120&WAIT=15" this gives ["PIECES=3", "WEIGHT=120",
            // "WAIT=15"]. Values are read by position, not by key, so the order must stay pieces,
            // weight, wait. Text after "=" must parse as an int or NumberFormatException is
            // thrown.
            String[] pwtValues = eventPWT.split("~")[1].split("&");
            if(property.equals("PIECES")){
                return Integer.parseInt(pwtValues[0].substring(pwtValues[0].indexOf("=")+1));
            }
            if(property.equals("WEIGHT")){
                return Integer.parseInt(pwtValues[1].substring(pwtValues[1].indexOf("=")+1));
            }
            if(property.equals("WAIT")){
                return Integer.parseInt(pwtValues[2].substring(pwtValues[2].indexOf("=")+1));
            }
        }
        // -1 means no PWT entry or an unknown property; callers then keep the stored value.
        return -1;
    }

    /**
     * Redirects to the sign order activity to send signature.
     */
    private void startSignOrder(String orderNumber, String driverCode, String event, String content) {
        // The event name travels as "field" and its content prefix as "value".
        Intent intentSignOrder = new Intent(this,SignOrderActivity.class);
        intentSignOrder.putExtra ("order", orderNumber);
        intentSignOrder.putExtra("driver", driverCode);
        intentSignOrder.putExtra("field", event);
        intentSignOrder.putExtra("value", content);
        startActivity(intentSignOrder);
    }

    /**
     * Validates that a String is not empty.
     * @param string to be validated.
     * @return true if it is not empty, false otherwise.
     */
    private boolean isNotEmpty(String string){
        // Null-safe, so views with no text count as empty.
        return string != null && !string.isEmpty();
    }

    /**
     * Loads the order to show on screen from the local db.
     */
    private void loadOrder(){
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase dataBase = dbHelper.getReadableDatabase();
        if (dataBase != null) {
            // The order number is a bound argument, not part of the SQL text.
            Cursor cursor = dataBase.rawQuery("Select * from orders Where soNumber = ?", new String[]{String.valueOf(orderNumber)});
            // When no row matches, order keeps its previous value; callers dereference it right
            // after.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    // Only the first matching row is used.
                    order = new Order(orderNumber, cursor);
                }
            }
            cursor.close();
            dataBase.close();
        }
    }

    /**
     * Loads the order details from local DB and shows them on screen on the text views.
     */
    private void showOrderDetails(){
        TextView soView = (TextView) findViewById(R.id.SOrderTextView);
        TextView referenceView = (TextView) findViewById(R.id.ReferenceTextView);
        TextView puDelView = (TextView) findViewById(R.id.PuDelTextView);
        TextView sTypeView = (TextView) findViewById(R.id.STypeTextView);
        TextView transDrv = (TextView) findViewById(R.id.TransDriverTextView);
        TextView viewDrv = (TextView) findViewById(R.id.ViewDriverTextView);
        TextView fromNameView = (TextView) findViewById(R.id.FromNameTextView);
        fromAddressView = (TextView) findViewById(R.id.FromAddrTextView);
        TextView fromCommentView = (TextView) findViewById(R.id.FromCommentTextView);
        TextView arrivePickupView = (TextView) findViewById(R.id.ArrivePickupTextView);
        TextView leavePickupView = (TextView) findViewById(R.id.LeavePickupTextView);
        TextView toNameView = (TextView) findViewById(R.id.ToNameTextView);
        toAddressView = (TextView) findViewById(R.id.ToAddrTextView);
        TextView toCommentView = (TextView) findViewById(R.id.ToCommentTextView);
        TextView arriveDeliveryView = (TextView) findViewById(R.id.ArriveDeliveryTextView);
        TextView leaveDeliveryView = (TextView) findViewById(R.id.LeaveDeliveryTextView);
        TextView instructionView = (TextView) findViewById(R.id.InstructionTextView);
        piecesField = (EditText) findViewById(R.id.PiecesEditText);
        weightField = (EditText) findViewById(R.id.WeightEditText);
        waitField = (EditText) findViewById(R.id.WaitEditText);

        // Events are read once here and reused for every button check below.
        String[] events = orderService.getUpdatesForOrder(orderNumber, this);

        referenceView.setText(getString(R.string.order_txt_02) + " " + order.getReference());
        puDelView.setText("PU: " + order.getPu() + " - ETD: " + order.getEtd());
        sTypeView.setText(getString(R.string.order_txt_04) + " " + order.getStype());
        transDrv.setText(getString(R.string.order_txt_05) + " " + order.getTransmit());
        viewDrv.setText(getString(R.string.order_txt_06) + " " + order.getViewedTime());
        fromNameView.setText(order.getFromName());
        fromAddressView.setText(order.getFromAddr());
        fromCommentView.setText(order.getFromComment()); //Driver From Comments
        // "N/A" means a step has no time yet. Once a later step has a time, earlier unset steps
        // become "-" so their submit buttons stay hidden. For example, with leave delivery set, an
        // unset arrive pickup shows "-". These changes are made on the in-memory order, and a
        // later updateOrder call stores them too.
        if(!order.getLeaveDel().equals("N/A")){
            if (order.getArrivePu().equals("N/A")){
                order.setArrivePu("-");
            }
            if(order.getLeavePu().equals("N/A")){
                order.setLeavePu("-");
            }
            if(order.getArriveDel().equals("N/A")){
                order.setArriveDel("-");
            }
        }
        else if (!order.getArriveDel().equals("N/A")){
            if (order.getArrivePu().equals("N/A")){
                order.setArrivePu("-");
            }
            if(order.getLeavePu().equals("N/A")){
                order.setLeavePu("-");
            }
        }
        else{
            if (!order.getLeavePu().equals("N/A") && order.getArrivePu().equals("N/A")){
                order.setArrivePu("-");
            }
        }
        // The submit button shows only while the step is unset. It stays visible but disabled when
        // an event of that name is already in the event list, which stops a second post.
        if (order.getArrivePu().equals("N/A")){
            Button pickUpSubmitButton = (Button) findViewById(R.id.ArrivePickupSubmit);
            arrivePickupView.setVisibility(View.GONE);
            pickUpSubmitButton.setVisibility(View.VISIBLE);
            if(hasAction(events,"ArrivePU")){
                pickUpSubmitButton.setEnabled(false);
            }
        }
        else{
            Button pickUpSubmitButton = (Button) findViewById(R.id.ArrivePickupSubmit);
            arrivePickupView.setVisibility(View.VISIBLE);
            pickUpSubmitButton.setVisibility(View.GONE);
        }
        arrivePickupView.setText(getString(R.string.order_txt_09) + order.getArrivePu());
        if(order.getLeavePu().equals("N/A")){
            Button pickUpSubmitButton = (Button) findViewById(R.id.LeavePickupSubmit);
            leavePickupView.setVisibility(View.GONE);
            pickUpSubmitButton.setVisibility(View.VISIBLE);
            if(hasAction(events,"LeavePU")){
                pickUpSubmitButton.setEnabled(false);
            }
        }
        else{
            Button pickUpSubmitButton = (Button) findViewById(R.id.LeavePickupSubmit);
            leavePickupView.setVisibility(View.VISIBLE);
            pickUpSubmitButton.setVisibility(View.GONE);
        }
        leavePickupView.setText(getString(R.string.order_txt_10) + order.getLeavePu());
        toNameView.setText(order.getToName());
        toAddressView.setText(order.getToAddr());
        toCommentView.setText(order.getToComment()); //Driver To Comments
        // The ETA button is shown only while arrival at delivery is unset.
        if(order.getArriveDel().equals("N/A")){
            Button deliverySubmitButton = (Button) findViewById(R.id.ArriveDeliverySubmit);
            Button etaSubmitButton = (Button) findViewById(R.id.ETASubmit);
            arriveDeliveryView.setVisibility(View.GONE);
            deliverySubmitButton.setVisibility(View.VISIBLE);
            etaSubmitButton.setVisibility(View.VISIBLE);
            if(hasAction(events, "ArriveDEL")){
                deliverySubmitButton.setEnabled(false);
            }
            if(hasAction(events, "ETA")){
                etaSubmitButton.setEnabled(false);
            }
        }
        else{
            Button deliverySubmitButton = (Button) findViewById(R.id.ArriveDeliverySubmit);
            Button etaSubmitButton = (Button) findViewById(R.id.ETASubmit);
            arriveDeliveryView.setVisibility(View.VISIBLE);
            deliverySubmitButton.setVisibility(View.GONE);
            etaSubmitButton.setVisibility(View.GONE);
        }
        arriveDeliveryView.setText(getString(R.string.order_txt_11) + order.getArriveDel());
        if(order.getLeaveDel().equals("N/A")){
            Button deliverySubmitButton = (Button) findViewById(R.id.LeaveDeliverySubmit);
            leaveDeliveryView.setVisibility(View.GONE);
            deliverySubmitButton.setVisibility(View.VISIBLE);
            if(hasAction(events, "LeaveDEL")){
                deliverySubmitButton.setEnabled(false);
            }
        }
        else{
            Button deliverySubmitButton = (Button) findViewById(R.id.LeaveDeliverySubmit);
            leaveDeliveryView.setVisibility(View.VISIBLE);
            deliverySubmitButton.setVisibility(View.GONE);
        }
        leaveDeliveryView.setText(getString(R.string.order_txt_12) + order.getLeaveDel());
        instructionView.setText(getString(R.string.order_txt_13) + order.getInstruction()); //Dispatch Comments
        // Stored values come first. A PWT event then overrides each field, except where
        // getPwtValue returned -1.
        piecesField.setText(order.getPieces());
        weightField.setText(order.getWeightAct());
        waitField.setText(order.getWaitTime());
        if(hasAction(events,"PWT")){
            int pieces = getPwtValue(events, "PIECES");
            int weight = getPwtValue(events, "WEIGHT");
            int wait = getPwtValue(events, "WAIT");
            if(pieces >= 0){
                piecesField.setText(String.valueOf(pieces));
            }
            if(weight >= 0){
                weightField.setText(String.valueOf(weight));
            }
            if(wait >= 0){
                waitField.setText(String.valueOf(wait));
            }
        }
        final Button pwtSubmitButton = (Button) findViewById(R.id.PWTSubmit);
        // After leave delivery is recorded, PWT becomes read-only.
        if(!order.getLeaveDel().equals("N/A")){
            piecesField.setEnabled(false);
            weightField.setEnabled(false);
            waitField.setEnabled(false);
            pwtSubmitButton.setVisibility(View.GONE);
        }
        else{
            pwtSubmitButton.setVisibility(View.VISIBLE);
        }
    }

    public void addComment(String comment){
        // The comment is prefixed with the driver code: driver "D12" writing "late" sends
        // "(Driver: D12) late". The sync runs right after.
        String newComment = "(Driver: " + driverCode + ") " + comment;
        orderService.enqueueUpdate(order.getSoNumber(), driverCode, "OrderComments", newComment, this);
        orderService.sendPendingForOrder(order.getSoNumber(), driverCode, this);
    }

    /**
     * Shows a dialog of mutually exclusive list with the comments of the order.
     */
    protected void showCommentsDialog(String soNumber, String driver) {
        String[] comments = orderService.getBackpageFields(soNumber, this);

        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.view_comments, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set view_comments.xml to AlertDialog builder
        alertDialogBuilder.setView(v);

        TextView noCommentsText = (TextView) v.findViewById(R.id.textViewNoComments);
        alertDialogBuilder.setTitle(R.string.comments);

        // A null list shows the placeholder text instead of rows.
        if(comments == null) {
            noCommentsText.setVisibility(View.VISIBLE);
        }
        alertDialogBuilder.setItems(comments, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    public void saveTime(String soNumber, String driver, String timeField, int hour, int min) {
        // Not zero-padded: hour 9 and minute 5 give "9:5". Always stored as the order's ETA and
        // sent under timeField.
        String clockFormat = String.valueOf(hour) + ":" + String.valueOf(min);
        order.setEtd(clockFormat);
        orderService.updateOrder(order,this);
        orderService.enqueueUpdate(order.getSoNumber(), driverCode, timeField, clockFormat, this);
        orderService.sendPendingForOrder(order.getSoNumber(), driverCode, this);
        showOrderDetails();
    }

    protected void pickTime(String soNumber, String driver, String timeField, String date) {
        // The picker opens at 00:00 in 24-hour mode. show() does not block, so this showOrderDetails
        // runs before the driver picks a time; saveTime shows the order again with the picked time.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new OrderTimeSetListener(this, soNumber, driver, timeField, date), 0, 0, true);
        timePickerDialog.show();
        showOrderDetails();
    }

    public void addComments(View v) {
        // Opens the dialog with empty notes under the "OrderComments" field.
        addComments(order.getSoNumber(), driverCode, "OrderComments", "");
    }

    protected void addComments(String soNumber, String driver, String timeField, String orderNotes) {

        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.add_comments, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set add_comments.xml to AlertDialog builder
        alertDialogBuilder.setView(v);

        final EditText commentsEdit  = (EditText) v.findViewById(R.id.editComment);
        alertDialogBuilder.setTitle(R.string.order_txt_btn_09);

        alertDialogBuilder.setNegativeButton(R.string.add_comment_txt_btn_02, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Only the positive button posts; the negative one just closes the dialog.
        alertDialogBuilder.setPositiveButton(R.string.add_comment_txt_btn_01, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String comment = commentsEdit.getText().toString();
                addComment(comment);
            }
        });

        // show it
        alertDialogBuilder.show();

    }

    /**
     * Method that sets the arrive to delivery time to the current time when pressing the
     * arrive to delivery button in the activity.
     */
    public void arriveAtDeliveryOnClick(View v) {
        // The order is saved before the event is sent and reloaded, so the new time shows at once.
        // The same "yyyy-MM-dd H:mm:ss" string is both stored and sent.
        String currentTime = this.currentDateTime();
        order.setArriveDel(currentTime);
        this.orderService.updateOrder(this.order,this);
        orderService.enqueueUpdate(order.getSoNumber(), driverCode, "ArriveDEL", currentTime, this);
        this.reloadOrder();
    }

    /**
     * Method that sets the arrive to pickup time to the current time when pressing the
     * arrive to pickup button in the activity.
     */
    public void arrivePickupOnClick(View v) {
        String currentTime = this.currentDateTime();
        order.setArrivePu(currentTime);
        this.orderService.updateOrder(this.order,this);
        // The same "yyyy-MM-dd H:mm:ss" string is both stored and sent, as for arrival at delivery.
        orderService.enqueueUpdate(order.getSoNumber(), driverCode, "ArrivePU", currentTime, this);
        this.reloadOrder();
    }

    /**
     * Result callback; nothing to do here.
     */
    @Override
    public void onResult(String string) {}

    /**
     * Method that sets the estimate time of arrival to the picked time value when clicking the
     * estimated time of arrival button in the activity.
     */
    public void clickETA(View v) {
        // A locale-formatted date string is handed to the time listener.
        String currentDate = DateFormat.getDateInstance().format(new Date());
        this.pickTime(orderNumber, driverCode, "ETA", currentDate);
    }

    /**
     * Method run when clicking the find route to this address button in the pick up frame in the activity.
     */
    public void findFromRoute(View v) {
        String addressString = (String) this.fromAddressView.getText();
        MapNavigator.navigateTo(addressString, this);
    }

    /**
     * Method that looks for the address that corresponds to the properties in maps
     */
    public void findLocation(View view) {
        // Defaults to the pickup address; the delivery address is used only for the delivery box
        // or button.
        String addressFrom = (String) this.fromAddressView.getText();
        Log.e("PGISAL", addressFrom);
        String addressTo = addressFrom;
        if (isToView(view)) {
            addressTo = (String) toAddressView.getText();
        }

        // An empty address shows a toast instead of opening maps.
        if (isNotEmpty(addressTo)) {
            MapNavigator.findLocation(addressTo,getApplicationContext());
        }
        else {
            Toaster.showToast(R.string.invalid_address,this);
        }
    }

    /**
     * Method run when clicking the find route to this address button in the delivery frame in the activity.
     */
    public void findToRoute(View v) {
        String addressString = (String) this.toAddressView.getText();
        MapNavigator.navigateTo(addressString, this);
    }

    /**
     * Method that shows the directions from pick up to delivery of the order.
     */
    public void getDirections(View view) {
        String addressFrom = this.fromAddressView.getText().toString();
        String addressTo = this.toAddressView.getText().toString();
        Log.e("PGISAL", "AddressFrom " + addressFrom);
        Log.e("PGISAL", "AddressTo " + addressTo);

        // Both addresses must be non-empty before a route is requested.
        if (isNotEmpty(addressFrom) && isNotEmpty(addressTo)) {
            MapNavigator.showRoute(addressFrom, addressTo,getApplicationContext());
        }
        else {
            Toaster.showToast(R.string.invalid_address,this);
        }
    }

    /**
     * Reloads the order from the local DB, shows it on the activity and syncs its events.
     */
    public void reloadOrder(){
        // Load must come before show, since showOrderDetails reads order. The sync uses the
        // freshly loaded order.
        loadOrder();
        showOrderDetails();
        orderService.sendPendingForOrder(order.getSoNumber(), driverCode, this);
    }

    /**
     * Updates the view with the order as stored
     */
    @Override
    public void refresh() {
        loadOrder();
        this.showOrderDetails();
    }

    /**
     * Opens the signature screen for the leave delivery event.
     */
    public void leaveDeliveryOnClick(View v) {
        // The content starts as "POD=" for delivery and "POP=" for pickup.
        startSignOrder(order.getSoNumber(), driverCode, "LeaveDEL", "POD=");

    }

    /**
     * Opens the signature screen for the leave pickup event.
     */
    public void leavePickupOnClick(View v) {
        startSignOrder(order.getSoNumber(), driverCode, "LeavePU", "POP=");
    }

    /**
     * Returns the system's current date and time in the format yyyy-MM-dd H:mm:ss
     */
    public String currentDateTime() {
        // H is not zero-padded, so nine in the morning gives "9:07:02". Date and time come from
        // two separate Date objects.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String time = new SimpleDateFormat("H:mm:ss").format(new Date());
        return date + " " + time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        Log.e("PGISAL", "OnCreateOrdersActivity");

        // These keys ("orderNumber", "driverCode", "host") differ from the "order"/"driver" keys
        // this activity passes onward.
        orderNumber = getIntent().getStringExtra("orderNumber");
        driverCode = getIntent().getStringExtra("driverCode");
        host = getIntent().getStringExtra("host");
        setTitle(getResources().getString(R.string.order_txt_01) + " " + orderNumber);

        // The order must be loaded before showOrderDetails, which dereferences it.
        loadOrder();
        showOrderDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on return from the sign, scan and photo screens, so their
        // changes appear. Once leave delivery is recorded, the order is completed and the screen
        // closes.
        reloadOrder();
        if(!order.getLeaveDel().equals("N/A")){
            orderService.deleteOrder(order, this);
            finish();
        }
    }

    /**
     * Redirects to the scan activity when clicking in the corresponding button.
     */
    public void readBarCode(View view){
        Intent intentSignOrder = new Intent(this,BarCodeActivity.class);
        intentSignOrder.putExtra("order", orderNumber);
        intentSignOrder.putExtra("driver", driverCode);
        startActivity(intentSignOrder);
    }

    /**
     * Method that refreshes the event when clicking in the corresponding button.
     */
    public void refreshOrder(View view){
        Log.e("PGISAL", "REFRESHING ORDER: " + order.getSoNumber());
        if (MapNavigator.isNetworkAvailable(this)) {
            orderService.refreshOrder(order.getSoNumber(), driverCode, this);
        }
        else {
            Toaster.showToast(R.string.no_network,this);
        }
    }

    /**
     * Method triggered when clicking the Comments button
     */
    public void showComments(View view) {
        // Comments are fetched only when a network is available; otherwise a toast is shown.
        if (MapNavigator.isNetworkAvailable(this)) {
            this.showCommentsDialog(order.getSoNumber(), driverCode);
        }
        else {
            Toaster.showToast(R.string.no_network,this);
        }
    }

    /**
     * Method run when someone clicks the 'Take Photo' button.
     */
    public void takePhoto(View view) {
        // The photo screen receives the order number under "actualOrder".
        Intent photoIntent = new Intent(this, PhotoActivity.class);
        photoIntent.putExtra("host", host);
        photoIntent.putExtra("driverCode", driverCode);
        photoIntent.putExtra("actualOrder", orderNumber);
        startActivity(photoIntent);
    }

    /**
     * Method that updates the PWT event and refreshes the page.
     */
    public void updatePWT(View v) {
        String oldPieces = order.getPieces();
        String oldWeight = order.getWeightAct();
        String oldWait = order.getWaitTime();

        String currentPieces = this.piecesField.getText().toString();
        String currentWeight = this.weightField.getText().toString();
        String currentWait = this.waitField.getText().toString();

        // The comparison is textual, so "05" against "5" counts as a change. The order is saved
        // and the event sent only on a change, but the reload always runs.
        if(!currentPieces.equals(oldPieces) || !currentWeight.equals(oldWeight) || !currentWait.equals(oldWait)) {
            order.setPieces(this.piecesField.getText().toString());
            order.setWeightAct(this.weightField.getText().toString());
            order.setWaitTime(this.waitField.getText().toString());
            this.orderService.updateOrder(order,this);
            // Keep the PIECES, WEIGHT, WAIT order: getPwtValue reads these values by position.
            orderService.enqueueUpdate(orderNumber, driverCode, "PWT", "PIECES=" + this.piecesField.getText() + "&WEIGHT=" + this.weightField.getText() + "&WAIT=" + this.waitField.getText(), this);
        }
        this.reloadOrder();
    }
}
