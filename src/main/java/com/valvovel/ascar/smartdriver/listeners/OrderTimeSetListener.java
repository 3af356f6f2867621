/*
 * Receives the hour and minute chosen in a time dialog and forwards them, with the order, driver
 * and field captured at construction, to the orders screen for saving.
 */
package com.valvovel.ascar.smartdriver.listeners;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.TimePicker;

import com.valvovel.ascar.smartdriver.activities.OrdersActivity;

public class OrderTimeSetListener implements TimePickerDialog.OnTimeSetListener{

    OrdersActivity activity;
    String driver;
    String timeField;
    String orderId;

    String date;

    public OrderTimeSetListener(Context context, String orderId, String driver, String timeField, String date) {
        this.orderId=orderId;
        this.driver=driver;
        this.timeField=timeField;
        this.date=date;

        // The context must be an OrdersActivity; any other context makes this cast throw
        // ClassCastException when the listener is built.
        activity = (OrdersActivity)context;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay,  int minute) {
        Log.e("PGISAL", "OnTimePickerSave Time " + hourOfDay + ":" + minute);
        activity.saveTime(orderId, driver, this.timeField, hourOfDay, minute);
    }
}
