/*
 * Immutable holder for the text a scan returned, as built by BarcodeScanner.
 */
package com.valvovel.ascar.smartdriver;

public class ScanResult {

    private final String contents;

    public ScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
