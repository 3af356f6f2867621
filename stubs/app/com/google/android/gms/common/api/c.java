// Stand-in for the Google Play services API client (obfuscated name). App indexing is a Google
// service that is not rebuilt here: connecting and disconnecting do nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class c {

    public void c() {
    }

    public void d() {
    }

    public static class a_2 {

        public a_2(Context context) {
        }

        public a_2 a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
