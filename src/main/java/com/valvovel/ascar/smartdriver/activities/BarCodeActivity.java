package com.valvovel.ascar.smartdriver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvovel.ascar.smartdriver.BarcodeScanner;
import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.ScanResult;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

/**
 * Activity that scans a barcode and uploads it as an order event.
 */
public class BarCodeActivity extends AppCompatActivity {

    TextView barCodeText;
    Button newScanButton;
    Button uploadScanButton;
    String orderNumber;
    String driverCode;

    /**
     * Event Handler to manage what happens when you press the onClick new scan button.
     * Scans the code using barcodeScanner.
     */
    public void newScan(View v) {
        // A new scanner is made per click; its result comes back through onActivityResult.
        BarcodeScanner barcodeScanner = new BarcodeScanner(this);
        barcodeScanner.initiateScan();
    }

    /**
     * Manages what happens after the scanner action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When nothing is parsed, the text field keeps its earlier contents.
        ScanResult result = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);
        if(result != null){
            barCodeText.setText(result.getContents());
        }
    }

    /**
     * Method that is executed when the activity is created.
     * Finds the views and the button in the activity layout.
     * Sets the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);
        barCodeText = (TextView)findViewById(R.id.barCodeCapture);
        newScanButton = (Button) findViewById(R.id.buttonNewScan);
        uploadScanButton = (Button) findViewById(R.id.buttonUploadScan);
        // The keys "driver" and "order" must match the extras the opener puts, as readBarCode in
        // OrdersActivity does.
        driverCode = getIntent().getStringExtra("driver");
        orderNumber = getIntent().getStringExtra("order");

        setTitle(getResources().getString(R.string.order_txt_01) + " " + orderNumber);
    }

    /**
     * Manages when the upload scan button is pressed.
     */
    public void subirScan(View v){
        OrderStore orderService = new OrderStore();
        String barcode = barCodeText.getText().toString();
        // An empty field blocks the upload, so a BARCODE event is only sent with a code.
        if(barcode.equals("")){
            Toaster.showToast("There is no barcode", this);
        }
        else{
            // Finishing right after sending returns to the order screen, whose onResume reloads
            // the order.
            orderService.enqueueUpdate(orderNumber, driverCode, "BARCODE", barcode, this);
            finish();
        }

    }
}
