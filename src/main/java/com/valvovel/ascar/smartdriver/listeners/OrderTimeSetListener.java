package com.valvovel.ascar.smartdriver.listeners;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.TimePicker;

import com.valvovel.ascar.smartdriver.activities.OrdersActivity;

public class OrderTimeSetListener implements TimePickerDialog.OnTimeSetListener{

    OrdersActivity activity;
    String date;
    String driverName;
    String orderId;

    String address;

    public OrderTimeSetListener(Context context, String orderId, String date, String driverName, String address) {
        this.orderId=orderId;
        this.date=date;
        this.driverName=driverName;
        this.address=address;

        activity = (OrdersActivity)context;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay,  int minute) {
        Log.e("PGISAL", "OnTimePickerSave Time " + hourOfDay + ":" + minute);
        activity.saveTime(orderId, date, this.driverName, hourOfDay, minute);
    }
}
