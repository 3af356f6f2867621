/*
 * Keeps a local SQLite copy of a driver's orders and a queue of status updates, and exchanges both
 * with a server. An update is first stored in updateQueue by enqueueUpdate with status pending.
 * sendPendingUpdates then hands each pending row's order to sendPendingForOrder, which marks every
 * row processing and posts it through sendQueuedUpdate, or through sendPhotoUpdate for PHOTO rows.
 * Order details are fetched with fetchOrderDetail through OrdersDownloadTask, with this object as
 * its ResultListener; onResult writes the parsed reply into the orders row and then calls refresh
 * on the saved context. That context is stored in a field, so a fetch must run before onResult or
 * updateOrderFromReport can use it.
 */
package com.valvovel.ascar.smartdriver.orders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valvovel.ascar.smartdriver.DatabaseHelper;
import com.valvovel.ascar.smartdriver.Order;
import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.exceptions.DataException;
import com.valvovel.ascar.smartdriver.maps.MapNavigator;
import com.valvovel.ascar.smartdriver.tasks.OrdersDownloadTask;
import com.valvovel.ascar.smartdriver.tasks.ResultListener;
import com.valvovel.ascar.smartdriver.tasks.ServerPostTask;
import com.valvovel.ascar.smartdriver.listeners.RefreshListener;
import com.valvovel.ascar.smartdriver.notifications.Toaster;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderStore implements ResultListener {

    /**
     * Saved by fetchOrderDetail and refreshOrder for later use by updateOrderFromReport and
     * onResult; onResult casts it to RefreshListener, so callers must pass a context that
     * implements that interface.
     */
    private Context appContext;
    /**
     * Order number of the most recent fetchOrderDetail call.
     */
    private String orderNumber;
    /**
     * Server host shared by every instance and concatenated directly into each request, so it has
     * to be set before any network method runs.
     */
    public static String host;

    /**
     * Deletes one updateQueue row by its id; a null id does nothing, and database failures are
     * logged and shown as a toast instead of being thrown.
     */
    public void removeQueuedUpdate (Integer updateId, Context c){
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();

        try {
            if (updateId!= null){
                if (db != null) {
                    db.execSQL("DELETE FROM updateQueue WHERE id = '" +
                            updateId + "'");
                    db.close();
                } else {
                    Log.e("PGISAL", "database conecting error");
                    Toaster.showToast(R.string.database_connection_failed,c);
                }
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * MSGID is the order number joined directly to the driver id with no separator, so order "A1"
     * with driver "7" becomes "A17"; passing this as listener routes the reply to onResult.
     */
    private void sendOrderMessage(String orderNumber,String Driver, Context c)
    {
        String txtUrl = "http://" + host + "/wap2/ascar5.php?MOBILE=YES&MSGID="+orderNumber+Driver;
        new OrdersDownloadTask(this, orderNumber).execute(txtUrl);
    }

    /**
     * appContext and orderNumber are set before the network check so that the later onResult
     * callback has a context; with no network only a toast is shown, no task starts and onResult
     * is never called.
     */
    public void fetchOrderDetail(String orderNumber, String Driver, Context c)
    {
        appContext = c;
        this.orderNumber = orderNumber;

        if (MapNavigator.isNetworkAvailable(c))
        {
            sendOrderMessage(orderNumber,Driver, c);
        }else{
            Toaster.showToast(R.string.no_network, c);
        }

    }

    /**
     * Fetches fresh details only when the order is absent from getOrdersToUpdate, so an order with
     * local changes still waiting (non-empty toUpdate) is not overwritten by
     * updateOrderFromReport.
     */
    public void refreshOrder(String orderNumber,String Driver, Context c)
    {


        String [] ordToUpd = getOrdersToUpdate(c);
        Boolean canUpdate = true;
        appContext = c;

        // A null list means no order has pending local changes, so canUpdate stays true.
        if(ordToUpd != null)
        {
            canUpdate = !containsString(orderNumber, ordToUpd);
        }

        if (canUpdate)
        {
            Log.i("PGISAL", "Getting details of order: "+orderNumber);
            fetchOrderDetail(orderNumber, Driver, c);
        }

    }

    /**
     * Posts a photo: field travels as status and value as datetime, alongside the driver's current
     * address. The task gets no listener and no queue id, unlike sendQueuedUpdate.
     */
    private void sendPhotoUpdate(Context c, String order, String Driver, String field, String value, String b64img)
    {
        String location = "address not found";
        if(MapNavigator.isNetworkAvailable(c))
        {
            ServerPostTask task = new ServerPostTask(c, host, "/wap2/test_income.php");
            try {
                Toaster.showSendingChanges(c);
                // If getAddress throws DataException, location keeps its default text and the post
                // is still sent.
                LocationHelper tracer = new LocationHelper(c);
                location = tracer.getAddress(c);
            }
            catch (DataException e)
            {
                Toaster.showToast(R.string.last_location_not_found, c);
            }


            task.addParam("action", "postimage");
            task.addParam("order", order);
            task.addParam("driverid",Driver);
            task.addParam("location",location);
            task.addParam("status",field);
            task.addParam("datetime", value);
            task.addParam("b64img", b64img);

            task.execute();

        }
        else
        {
            Toaster.showToast(R.string.no_network, c);
        }
    }

    /**
     * Turns one queued row into a server post. field picks the VALUE code and any extra
     * parameters. A field not listed below, or an ETA with an empty value, leaves VALUE empty, so
     * nothing is sent and only the no-network toast appears.
     */
    public void sendQueuedUpdate(String order, String Driver, String field, String value, Context c, String dateDay, String dateTime)
    {

        // Same order-plus-driver concatenation that sendOrderMessage uses for MSGID.
        String orderId = order+Driver;

        String VALUE = "";
        String b64sign = "", b64image = "", hour = "",min = "";
        // Default POD and POP strings, sent unchanged when a Leave update carries no signature.
        String POD =  "POD=TESTPODSIGN";
        String POP =  "POP=TESTPOPSIGN";
        String comment = "";

        if (field.equals("ArrivePU"))
        {
            // Each branch sets VALUE and uses a fixed base64 image string whenever the update
            // brings no image of its own.
            VALUE = "003";
            b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";
        }
        else if (field.equals("LeavePU"))
        {
            VALUE = "UPP";

            if (!"".equals(value))
            {

                // value is expected as "signature&image": part 0 replaces POP and part 1 the
                // image. A non-empty value without '&' throws here, and the exception surfaces in
                // sendPendingForOrder's catch as an error toast.
                String[] values = value.split("&");
                b64sign = values[0];
                b64image = values[1];
                POP = b64sign;

                VALUE = "UPP";


            }
            else
            {
                b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";
            }

        }
        else if (field.equals("ArriveDEL"))
        {
            VALUE = "012";
            b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";
        }
        else if (field.equals("LeaveDEL"))
        {
            VALUE = "UPD";

            if (!"".equals(value))
            {

                // Same "signature&image" split as LeavePU, except the signature replaces POD.
                String[] values = value.split("&");
                b64sign = values[0];
                b64image = values[1];
                POD = b64sign;

                VALUE = "UPD";


            }
            else
            {
                b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";
            }

        }

        else if (field.equals("PWT"))
        {
            VALUE = "090";
            b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";
        }
        else if(field.equals("ETA"))
        {
            if (!"".equals(value))
            {

                // value is expected as "hour:minute". Single-digit parts are left-padded, so "7:5"
                // gives hour "07" and min "05", while "12:30" stays unchanged.
                String[] values = value.split(":");
                hour = values[0];
                min = values[1];


                if(hour.length()==1)
                {
                    hour = "0"+hour;
                }

                if(min.length()==1)
                {
                    min = "0"+min;
                }

                b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";

                VALUE = "ETA";
            }

        }

        else if(field.equals("OrderComments"))
        {
            // VALUE is set before the empty check, so an empty comment is still sent, with COMMENT
            // as an empty string.
            VALUE = "CF6";
            if (!"".equals(value))
            {
                b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";

                comment = value;
            }

        }
        else if(field.equals("BARCODE"))
        {
            // BARCODE shares VALUE and the COMMENT parameter with OrderComments, so the scanned
            // text arrives as a comment.
            VALUE = "CF6";
            if (!"".equals(value))
            {
                b64image = "R0lGODlhUAAPAKIAAAsLav///88PD9WqsYmApmZmZtZfYmdakyH5BAQUAP8ALAAAAABQAA8AAAPbWLrc/jDKSVe4OOvNu/9gqARDSRBHegyGMahqO4R0bQcjIQ8E4BMCQc930JluyGRmdAAcdiigMLVrApTYWy5FKM1IQe+Mp+L4rphz+qIOBAUYeCY4p2tGrJZeH9y79mZsawFoaIRxF3JyiYxuHiMGb5KTkpFvZj4ZbYeCiXaOiKBwnxh4fnt9e3ktgZyHhrChinONs3cFAShFF2JhvCZlG5uchYNun5eedRxMAF15XEFRXgZWWdciuM8GCmdSQ84lLQfY5R14wDB5Lyon4ubwS7jx9NcV9/j5+g4JADs=";

                comment = value;
            }

        }


        if(!VALUE.equals("")) {
            String txtUrl;

            // ETA is the only field posted to a different server path; every other field shares
            // one path.
            if (field.equals("ETA"))
            {
                txtUrl = "/wap2/ascar5etd.php?";
            }
            else
            {
                txtUrl = "/wap2/ascar5.php?";

            }

            // Passes this as listener together with the id of the first updateQueue row matching
            // order, field and value. The row was already marked processing, and
            // findQueuedUpdateId does not filter by status, so it is still found.
            ServerPostTask task = new ServerPostTask(c, OrderStore.host, txtUrl, this, findQueuedUpdateId(order, field, value, c));
            task.addParam("MOBILE","YES");
            task.addParam("MSGID", orderId);
            task.addParam("NEXT","WRITERESP");
            task.addParam("VALUE", VALUE);
            task.addParam("dateday",dateDay);
            task.addParam("datetime",dateTime);

            // PWT values hold three key=value pairs joined by '&', each forwarded as its own
            // parameter: "a=1&b=2&c=3" gives params a=1, b=2 and c=3. Only text between the first
            // and second '=' of a pair is kept as its value.
            if(field.equals("PWT")&&(!"".equals(value)))
            {
                String values[] = value.split("&");
                String arrivepwt[] = values[0].split("=");
                String leavepwt[] = values[1].split("=");
                String picname[]= values[2].split("=");

                task.addParam(arrivepwt[0], arrivepwt[1]);
                task.addParam(leavepwt[0], leavepwt[1]);
                task.addParam(picname[0], picname[1]);

            }

            // LeavePU sends its signature as POP and the image, and uses the order number as the
            // signature file name.
            if (field.equals("LeavePU")) {
                task.addParam("POP", POP);
                task.addParam("incomingB64Image", b64image);
                task.addParam("incomingB64Signature_file", order);
            }

            // LeaveDEL mirrors LeavePU, sending the signature as POD instead.
            if (field.equals("LeaveDEL")) {
                task.addParam("POD",POD);
                task.addParam("incomingB64Image",b64image);
                task.addParam("incomingB64Signature_file", order);
            }
            if (field.equals("OrderComments") || field.equals("BARCODE"))
            {
                task.addParam("COMMENT",comment);
            }
            // The padded hour and minute computed in the ETA branch are added here.
            if(field.equals("ETA"))
            {
                task.addParam("hour",hour);
                task.addParam("min",min);
            }

            task.execute();
        }
        else
        {
            // Reached only when VALUE is empty, that is for an unrecognised field or an ETA with
            // no value; no network check happens on this path.
            Toaster.showToast(R.string.no_network, c);
        }
    }

    /**
     * Queues an update as a pending updateQueue row stamped with the current local date and time,
     * so the server later receives when the driver acted rather than when the post went out.
     */
    public void enqueueUpdate (String order, String Driver, String field, String value, Context c)
    {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();

        try {
            if (db != null) {

                ContentValues values = new ContentValues();

                values.put("soNumber", order);
                values.put("field", field);
                values.put("value", value);
                values.put("driver", Driver);
                values.put("dateDay",getCurrentDate());
                values.put("dateTime",getCurrentTime());
                // Only rows with status pending are picked up by sendPendingUpdates and counted by
                // hasPendingUpdates.
                values.put("status", "pending");

                // insertOrThrow makes an insert failure raise an exception, which the catch below
                // turns into the error_saving_post toast.
                db.insertOrThrow("updateQueue", null, values);

                db.close();

            } else {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed, c);
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_saving_post, c);

        }
    }

    /**
     * Removes every row in orders whatever the driver; updateQueue is not touched, so queued
     * updates survive.
     */
    public void clearOrders(Context c, String Driver) {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        try {
            if (db != null) {
                db.execSQL("DELETE FROM orders");

                db.close();
            } else {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed, c);
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Deletes the single orders row whose soNumber matches, passing the number as a bound
     * argument.
     */
    public void deleteOrder(Order order, Context c) {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        try {
            if (db != null) {
                db.execSQL("DELETE FROM orders WHERE soNumber = ?",
                        new Object[]{String.valueOf(order.getSoNumber())});

                db.close();
            } else {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Overwrites every stored column of the order's row from the Order getters. Each value goes
     * through String.valueOf, so a null getter result is stored as the text "null". The 30
     * placeholders in SET match the array in order, with soNumber last for the WHERE clause.
     */
    public void updateOrder(Order order, Context c) {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        try {
            if (db != null) {
                db.execSQL("UPDATE orders SET " +
                        "reference = ?," +
                        "pu = ?," +
                        "etd = ?," +
                        "stype = ?," +
                        "transmit = ?," +
                        "viewedTime = ?," +
                        "fromName = ?," +
                        "fromAddr = ?," +
                        "fromComment = ?," +
                        "arrivePu = ?," +
                        "leavePu = ?," +
                        "toName = ?," +
                        "toAddr = ?," +
                        "toComment = ?," +
                        "arriveDel = ?," +
                        "leaveDel = ?," +
                        "instruction = ?," +
                        "allowModify = ?," +
                        "pieces = ?," +
                        "weightAct = ?," +
                        "waitTime = ?," +
                        "f7backpage = ?," +
                        "returnTrip = ?," +
                        "account = ?," +
                        "caller = ?," +
                        "puPhone = ?," +
                        "delPhone = ?," +
                        "onBoard = ?," +
                        "podTime = ?," +
                        "pod = ? " +
                        "WHERE soNumber = ?",
                        new Object[]{
                                String.valueOf(order.getReference()),
                                String.valueOf(order.getPu()),
                                String.valueOf(order.getEtd()),
                                String.valueOf(order.getStype()),
                                String.valueOf(order.getTransmit()),
                                String.valueOf(order.getViewedTime()),
                                String.valueOf(order.getFromName()),
                                String.valueOf(order.getFromAddr()),
                                String.valueOf(order.getFromComment()),
                                String.valueOf(order.getArrivePu()),
                                String.valueOf(order.getLeavePu()),
                                String.valueOf(order.getToName()),
                                String.valueOf(order.getToAddr()),
                                String.valueOf(order.getToComment()),
                                String.valueOf(order.getArriveDel()),
                                String.valueOf(order.getLeaveDel()),
                                String.valueOf(order.getInstruction()),
                                String.valueOf(order.getAllowModify()),
                                String.valueOf(order.getPieces()),
                                String.valueOf(order.getWeightAct()),
                                String.valueOf(order.getWaitTime()),
                                String.valueOf(order.getBackPage()),
                                String.valueOf(order.getReturnTrip()),
                                String.valueOf(order.getAccount()),
                                String.valueOf(order.getCaller()),
                                String.valueOf(order.getPuPhone()),
                                String.valueOf(order.getDelPhone()),
                                String.valueOf(order.getOnBoard()),
                                String.valueOf(order.getPodTime()),
                                String.valueOf(order.getPod()),
                                String.valueOf(order.getSoNumber())});

                db.close();

                Log.e("PGISAL", "database upd");

                Toaster.showToast(R.string.database_updated,c);

            } else {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");

            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Returns the order's f7backpage text split on '|', so "a|b|c" gives {"a","b","c"}. It returns
     * null when no row matches or the text contains no '|', so a single field such as "abc" also
     * yields null.
     */
    public String [] getBackpageFields(String orderNumber, Context context)
	{
		String btFields[] = null; 
		SQLiteDatabase recordSet = null;
        int rsCount = 0;
        
        DatabaseHelper logsHelper = new DatabaseHelper(context);
		recordSet = logsHelper.getReadableDatabase();

        if (recordSet != null)
        {
        	Cursor c = recordSet.rawQuery("Select f7backpage from orders Where (soNumber = ?)",
        	        new String[]{String.valueOf(orderNumber)});
        	rsCount = c.getCount();
        	recordSet.close();
        	if (rsCount >0)
        	{
        		if (c.moveToFirst())
            	{
            		String backText  = c.getString(c.getColumnIndex("f7backpage"));
            		if (backText.indexOf("|")>=0)
            		{
            			btFields = backText.split("\\|");
            		}
            	}
        	}
        	c.close();
        }
        
        return btFields;
	}
    
    /**
     * Lists the soNumber of every order with a non-empty toUpdate column. It returns null instead
     * of an empty array when there are none, which is what refreshOrder checks for.
     */
    public String [] getOrdersToUpdate(Context context)
	{
		String ordersToUpdate[] = null; 
		SQLiteDatabase recordSet = null;
        int rsCount = 0;
        
        DatabaseHelper logsHelper = new DatabaseHelper(context);
		recordSet = logsHelper.getReadableDatabase();

        if (recordSet != null)
        {
        	Cursor c = recordSet.rawQuery("Select soNumber from orders Where toUpdate <> ''", null);
        	rsCount = c.getCount();
    		recordSet.close();
            if (rsCount >0)
            {
                // The array is sized from getCount, and the loop below fills exactly that many
                // slots.
                ordersToUpdate = new String[rsCount];
                int j = 0;

                if (c.moveToFirst())
                {

                     while(!c.isAfterLast())
                     {
                           ordersToUpdate[j] = c.getString(c.getColumnIndex("soNumber"));
                           j++;
                           c.moveToNext();
                     }
                 }
            }
            c.close();
        }        
        
        return ordersToUpdate;
	}
    
    /**
     * Splits the order's toUpdate text on ';', so "x;y" gives {"x","y"} and "x;" gives {"x"},
     * because String.split drops trailing empty parts. Text without ';', or no matching row,
     * yields null.
     */
    public String [] getUpdatesForOrder(String soNumber, Context context)
	{
		String UpdatePackages[] = null; 
		SQLiteDatabase recordSet = null;
        int rsCount = 0;
        
        DatabaseHelper logsHelper = new DatabaseHelper(context);
		recordSet = logsHelper.getReadableDatabase();
		
        if (recordSet != null)
        {
        	Cursor c = recordSet.rawQuery("Select toUpdate from orders Where (soNumber = ?)",
        	        new String[]{String.valueOf(soNumber)});
        	rsCount = c.getCount();
        	recordSet.close();
        	if (rsCount >0)
        	{
        		if (c.moveToFirst())
            	{
            		String wrappedList  = c.getString(c.getColumnIndex("toUpdate"));
            		if (wrappedList.indexOf(";")>=0)
            		{
            			UpdatePackages = wrappedList.split(";");
            		}
            	}
        	}
        	c.close();
        }
        
        return UpdatePackages;
	}  

    /**
     * Applies a server reply to the orders table. A reply starting with "Error" is ignored.
     * Otherwise the 11 characters at positions 16 to 26 are taken as the order number, the reply
     * is parsed into an Order, and every column is rewritten. A reply too short for these
     * substrings throws, and the catch shows server_report_fault.
     */
    public void updateOrderFromReport(String orddata) {
    Order currentOrder;
    String orderNumber;
    try{
            if (!orddata.substring(0,5).equals("Error"))
            {
                orderNumber = orddata.substring(16, 27);
                Log.e("PGISAL","ORDERNUMBER:" + orderNumber);
                currentOrder = new Order(orderNumber);
                currentOrder.parseXml(orddata);


                // Uses appContext because this runs from onResult, which has no context parameter;
                // fetchOrderDetail must have set it.
                SQLiteDatabase db = (new DatabaseHelper(appContext)).getWritableDatabase();
                if (db != null) {

                    // Same column list and argument order as updateOrder; the two statements must
                    // be changed together.
                    db.execSQL("UPDATE orders SET " +
                            "reference = ?," +
                            "pu = ?," +
                            "etd = ?," +
                            "stype = ?," +
                            "transmit = ?," +
                            "viewedTime = ?," +
                            "fromName = ?," +
                            "fromAddr = ?," +
                            "fromComment = ?," +
                            "arrivePu = ?," +
                            "leavePu = ?," +
                            "toName = ?," +
                            "toAddr = ?," +
                            "toComment = ?," +
                            "arriveDel = ?," +
                            "leaveDel = ?," +
                            "instruction = ?," +
                            "allowModify = ?," +
                            "pieces = ?," +
                            "weightAct = ?," +
                            "waitTime = ?," +
                            "f7backpage = ?," +
                            "returnTrip = ?," +
                            "account = ?," +
                            "caller = ?," +
                            "puPhone = ?," +
                            "delPhone = ?," +
                            "onBoard = ?," +
                            "podTime = ?," +
                            "pod = ? " +
                            "WHERE soNumber = ?",
                            new Object[]{
                                    String.valueOf(currentOrder.getReference()),
                                    String.valueOf(currentOrder.getPu()),
                                    String.valueOf(currentOrder.getEtd()),
                                    String.valueOf(currentOrder.getStype()),
                                    String.valueOf(currentOrder.getTransmit()),
                                    String.valueOf(currentOrder.getViewedTime()),
                                    String.valueOf(currentOrder.getFromName()),
                                    String.valueOf(currentOrder.getFromAddr()),
                                    String.valueOf(currentOrder.getFromComment()),
                                    String.valueOf(currentOrder.getArrivePu()),
                                    String.valueOf(currentOrder.getLeavePu()),
                                    String.valueOf(currentOrder.getToName()),
                                    String.valueOf(currentOrder.getToAddr()),
                                    String.valueOf(currentOrder.getToComment()),
                                    String.valueOf(currentOrder.getArriveDel()),
                                    String.valueOf(currentOrder.getLeaveDel()),
                                    String.valueOf(currentOrder.getInstruction()),
                                    String.valueOf(currentOrder.getAllowModify()),
                                    String.valueOf(currentOrder.getPieces()),
                                    String.valueOf(currentOrder.getWeightAct()),
                                    String.valueOf(currentOrder.getWaitTime()),
                                    String.valueOf(currentOrder.getBackPage()),
                                    String.valueOf(currentOrder.getReturnTrip()),
                                    String.valueOf(currentOrder.getAccount()),
                                    String.valueOf(currentOrder.getCaller()),
                                    String.valueOf(currentOrder.getPuPhone()),
                                    String.valueOf(currentOrder.getDelPhone()),
                                    String.valueOf(currentOrder.getOnBoard()),
                                    String.valueOf(currentOrder.getPodTime()),
                                    String.valueOf(currentOrder.getPod()),
                                    String.valueOf(currentOrder.getSoNumber())});
                    db.close();
                }
            }
        }catch (Exception ex)
    {
        Toaster.showToast(R.string.server_report_fault, appContext);
        Log.e("PGISAL", "Error en update order detail");
        ex.printStackTrace();
    }
}

    /**
     * Calls sendPendingForOrder once per pending row of this driver, not once per order. The first
     * call for an order marks all its rows processing, so later calls for the same order find no
     * pending rows and send nothing.
     */
    public void sendPendingUpdates(Context c, String Driver)
    {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();

        try
        {
            if (db !=null)
            {
                String  soNumber;
                Cursor dbCursor = db.rawQuery("SELECT * FROM updateQueue WHERE status = 'pending' AND driver = ?",
                        new String[]{String.valueOf(Driver)});

                if (dbCursor.getCount()>0)
                {
                    if (dbCursor.moveToFirst())
                    {
                        // Rows before the last are handled in the loop and the last row by the
                        // check after it. With a single row, isLast is already true, the loop is
                        // skipped and only that check runs.
                        while (!dbCursor.isLast())
                        {
                            soNumber  = dbCursor.getString(dbCursor.getColumnIndex("soNumber"));
                            sendPendingForOrder(soNumber,Driver,c);
                            dbCursor.moveToNext();


                        }
                        if (dbCursor.isLast())
                        {
                            soNumber  = dbCursor.getString(dbCursor.getColumnIndex("soNumber"));
                            sendPendingForOrder(soNumber,Driver,c);
                        }
                    }
                }

                dbCursor.close();

                db.close();

	    		}else{
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
	    		}
        }
        catch (Exception e)
        {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Sends an order's pending rows in id order, so they reach the server in the order they were
     * queued. Each row is marked processing before its post starts. Without network nothing is
     * marked, so the rows stay pending for a later attempt.
     */
    public void sendPendingForOrder(String orderNumb, String Driver, Context c)
    {
        String  field, value, dateDay, dateTime;

        if(MapNavigator.isNetworkAvailable(c))
        {
            SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();

            try
            {
                if (db !=null)
                {

                    Cursor dbCursor = db.rawQuery("SELECT * FROM updateQueue WHERE " +
                            "soNumber = ? AND " +
                            "status = 'pending'" +
                            "ORDER BY id ASC", new String[]{String.valueOf(orderNumb)});

                    if (dbCursor.getCount()>0)
                    {
                        if (dbCursor.moveToFirst())
                        {
                            while (!dbCursor.isLast()) {
                                orderNumb = dbCursor.getString(dbCursor.getColumnIndex("soNumber"));
                                field = dbCursor.getString(dbCursor.getColumnIndex("field"));
                                value = dbCursor.getString(dbCursor.getColumnIndex("value"));
                                dateDay = dbCursor.getString(dbCursor.getColumnIndex("dateDay"));
                                dateTime = dbCursor.getString(dbCursor.getColumnIndex("dateTime"));


                                markUpdateProcessing(orderNumb, field, value, c);
                                Toaster.showSendingChanges(c);

                                // PHOTO values hold "status&datetime&image", which map to
                                // sendPhotoUpdate's field, value and b64img arguments.
                                if("PHOTO".equals(field))
                                {
                                    String images[] = value.split("&");
                                    sendPhotoUpdate(c,orderNumb, Driver, images[0], images[1], images[2]);
                                    Log.e("PGISAL","photo");
                                }
                                else {
                                    sendQueuedUpdate(orderNumb, Driver, field, value, c, dateDay, dateTime);
                                    Log.e("PGISAL", field);
                                }
                                dbCursor.moveToNext();
                            }

                            // The final row gets the same handling as the loop body; this split is
                            // what makes every row run exactly once.
                            if (dbCursor.isLast())
                            {
                                orderNumb = dbCursor.getString(dbCursor.getColumnIndex("soNumber"));
                                field = dbCursor.getString(dbCursor.getColumnIndex("field"));
                                value = dbCursor.getString(dbCursor.getColumnIndex("value"));
                                dateDay = dbCursor.getString(dbCursor.getColumnIndex("dateDay"));
                                dateTime = dbCursor.getString(dbCursor.getColumnIndex("dateTime"));

                                markUpdateProcessing(orderNumb, field, value, c);
                                Toaster.showSendingChanges(c);
                                if("PHOTO".equals(field))
                                {
                                    String images[] = value.split("&");
                                    sendPhotoUpdate(c,orderNumb,Driver, images[0], images[1], images[2]);
                                }
                                else
                                {
                                    sendQueuedUpdate(orderNumb, Driver, field, value, c, dateDay, dateTime);
                                    Log.e("PGISAL",field);
                                }


                            }

                        }
                    }

                    dbCursor.close();

                    db.close();

                }else{
                    Log.e("PGISAL", "database conecting error");
                    Toaster.showToast(R.string.database_connection_failed,c);
                }
            }
            catch (Exception e)
            {
                Log.e("PGISAL", "database updating error");
                Toaster.showToast(R.string.error_updating_database, c);

            }
        } else {
            Log.e("PGISAL", "no network");
            Toaster.showToast(R.string.no_network, c);
        }

    }

    /**
     * Marks as processing every updateQueue row with this order, field and value, so exact
     * duplicate rows change together. The driver is not part of the match.
     */
    private void markUpdateProcessing(String orderNumb, String field, String value, Context c)
    {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();

        try
        {

            if (db !=null)
            {
                db.execSQL("UPDATE updateQueue SET status = 'processing' " +
                        "WHERE soNumber = ? " +
                        "AND field = ? " +
                        "AND value = ?",new String[]{String.valueOf(orderNumb), String.valueOf(field), value});

                    db.close();

            }else{
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
                }
        }
        catch (Exception e)
        {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Returns the id of the first updateQueue row matching order, field and value in any status,
     * or null when none matches or the query fails.
     */
    private Integer findQueuedUpdateId(String orderNumb, String field, String value, Context c)
    {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        Integer recordId = null;

        try
        {
            if (db !=null)
            {
                Cursor dbCursor = db.rawQuery("SELECT * FROM updateQueue WHERE " +
                        "soNumber = ? " +
                        "AND field = ? " +
                        "AND value = ?",new String[]{String.valueOf(orderNumb), String.valueOf(field), value});

                if (dbCursor.getCount()>0)
                {
                    dbCursor.moveToFirst();

                    if (!dbCursor.isAfterLast())
                    {
                        recordId = dbCursor.getInt(dbCursor.getColumnIndex("id"));
                    }
                }
                dbCursor.close();

                db.close();

	    		}else{
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed, c);
	    		}
        }
        catch (Exception e)
        {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
        return  recordId;
    }

    /**
     * "H" gives an unpadded 24-hour hour, so 9:05:03 in the morning becomes "9:05:03" and a time
     * in the evening becomes "21:05:03"; the default time zone applies.
     */
    public String getCurrentTime()
    {
        SimpleDateFormat mdformat = new SimpleDateFormat("H:mm:ss");
        return mdformat.format(new Date());
    }

    /**
     * ISO-style day, for example "2020-01-31" format, in the default time zone.
     */
    public String getCurrentDate()
    {
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd");
        return mdformat.format(new Date());
    }

    /**
     * Builds an Order from the first matching orders row through the Order(id, Cursor)
     * constructor. It returns null when the row is missing or the query fails, and the driver
     * argument is not used in the lookup.
     */
    public Order loadOrder(String id, String driver,  Context context)
    {
		SQLiteDatabase recordSet = null;
        Order currentOrder = null;

        DatabaseHelper logsHelper = new DatabaseHelper(context);
		recordSet = logsHelper.getReadableDatabase();
	
        try
        {
        
            if (recordSet != null) 
            {

            	Cursor c = recordSet.rawQuery("Select * from orders Where soNumber = ?",
            	        new String[]{String.valueOf(id)});

            	if (c.getCount()>0)
            	{
            		if (c.moveToFirst())
            		{
            			                	
	                 	if (!c.isAfterLast())
	                 	{
	                 		currentOrder = new Order(id,c);
                     }
             	}
            	}

            	c.close();
            	recordSet.close();
            } 
            else 
            {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed, context);
            }
        }
        catch (Exception e) 
        {
            Log.e("PGISAL", "database conecting error");
            Toaster.showToast(R.string.database_connection_failed, context);            
        }
        
        return currentOrder;
	}

    /**
     * Returns the attachments column of the order's row, or "" when no row matches; a SQL NULL in
     * that column comes back as null.
     */
    public String getAttachments(String orderID, Context c){

        String ats = "";
        SQLiteDatabase db = (new DatabaseHelper(c)).getReadableDatabase();

        if (db != null) {

            Cursor dbCursor = db.rawQuery("SELECT * FROM orders WHERE " +
                    "soNumber = ?", new String[]{String.valueOf(orderID)});

            if (dbCursor.getCount() > 0)
            {
                if (dbCursor.moveToFirst()) {

                    if (!dbCursor.isAfterLast()) {
                        ats = dbCursor.getString(dbCursor.getColumnIndex("attachments"));
                    }

                }

            }
            db.close();
            dbCursor.close();

        }
        return  ats;
    }

    /**
     * True only when at least one row for this driver has status pending; rows already marked
     * processing do not count.
     */
    public boolean hasPendingUpdates(Context c, String Driver)
    {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        boolean pending = false;

        try
        {
            if (db !=null)
            {
                Cursor dbCursor;
                dbCursor = db.rawQuery("SELECT * FROM updateQueue WHERE status = 'pending' AND driver = ?",
                        new String[]{String.valueOf(Driver)});

                if (dbCursor.getCount()>0)
                    pending = true;
                dbCursor.close();

                db.close();

            }else{
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
            }
        }
        catch (Exception e)
        {
            Log.e("PGISAL", "database conecting error");
            Toaster.showToast(R.string.database_connection_failed,c);
        }
        return  pending;
    }

    /**
     * Keeps only orders belonging to the given driver by deleting every row whose driver column
     * differs.
     */
    public void deleteOtherDriversOrders(Context c, String Driver) {
        SQLiteDatabase db = (new DatabaseHelper(c)).getWritableDatabase();
        try {
            if (db != null) {
                db.execSQL("DELETE FROM orders WHERE driver != ?", new Object[]{String.valueOf(Driver)});

                db.close();
            } else {
                Log.e("PGISAL", "database conecting error");
                Toaster.showToast(R.string.database_connection_failed,c);
            }
        } catch (Exception e) {
            Log.e("PGISAL", "database updating error");
            Toaster.showToast(R.string.error_updating_database, c);

        }
    }

    /**
     * Linear scan with exact, case-sensitive equals; it reports true as soon as any element
     * matched, though it always scans to the end.
     */
    public boolean containsString (String source, String[] ordToUpd)
    {
        Boolean inList = false;

        for(int i = 0; i<ordToUpd.length;i++)
        {
            if(ordToUpd[i].equals(source))
            {
                inList = true;
            }

        }
        return inList;
    }

    /**
     * True when the order row has non-null attachments, fromName and toName; if several rows share
     * the soNumber, only the last row read decides the result.
     */
    public boolean isOrderComplete(String order, Context c)
	{
		
		SQLiteDatabase recordSet = null;
	    boolean complete = false;
	    int rsCount = 0;
	    
	    DatabaseHelper logsHelper = new DatabaseHelper(c);
		recordSet = logsHelper.getReadableDatabase();
		if (recordSet != null)
    	{
            String sql = "SELECT * FROM orders WHERE soNumber = ?";
            Cursor dbCursor = recordSet.rawQuery(sql, new String[]{String.valueOf(order)});
            rsCount = dbCursor.getCount();
            recordSet.close();  
            if (rsCount > 0)
            {
                if (dbCursor.moveToFirst())
                {
                     while(!dbCursor.isAfterLast())
                     {
                          String ats = dbCursor.getString(dbCursor.getColumnIndex("attachments"));
	                      String fname  = dbCursor.getString(dbCursor.getColumnIndex("fromName"));
	                      String tname = dbCursor.getString(dbCursor.getColumnIndex("toName"));
	                      	                           
	                      // Non-short-circuit '&' on booleans gives the same result as '&&' here,
	                      // since all three values were already read.
	                      complete = (ats != null) & (fname != null) & (tname != null);
	                      dbCursor.moveToNext();
                     
                     }
                }
    		}
    		dbCursor.close();
    	}
		return complete;
	}

    /**
     * Writes the reply to the database before calling refresh, so the refreshed screen reads the
     * updated row. A context that does not implement RefreshListener makes the cast throw.
     */
    @Override
    public void onResult(String data) {
        Log.e("PGISAL","getOrderDetail"+data);
        updateOrderFromReport(data);
        ((RefreshListener)appContext).refresh();
    }

}
