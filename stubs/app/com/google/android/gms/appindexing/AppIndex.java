// Stand-in for the Google Play services App Indexing entry point: the API handle and the
// indexing calls, which record nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {

    public static final Object API = new Object();

    public static final AppIndex AppIndexApi = new AppIndex();

    /**
     * Does nothing, while the real start reports the action to Google and returns a pending
     * result.
     */
    public void start(GoogleApiClient client, Action action) {
    }

    public void end(GoogleApiClient client, Action action) {
    }
}
