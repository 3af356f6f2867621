/*
 * Launches the scanner app through ZXing's IntentIntegrator and turns the answer sent to the
 * activity's onActivityResult into a ScanResult. The integrator is bound to one activity when it
 * is built. The static parser keeps no state, so any activity can pass it the arguments of its
 * result callback.
 */
package com.valvovel.ascar.smartdriver;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts the barcode-scanner app through ZXing's IntentIntegrator and reads back its answer.
 */
public class BarcodeScanner {

    private final IntentIntegrator integrator;

    public BarcodeScanner(Activity activity) {
        integrator = new IntentIntegrator(activity);
    }

    public void initiateScan() {
        integrator.initiateScan();
    }

    /**
     * Null when the result is not the scanner's.
     */
    public static ScanResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        return result == null ? null : new ScanResult(result.getContents());
    }
}
