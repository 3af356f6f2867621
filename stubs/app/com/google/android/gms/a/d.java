// Stand-in for an App Indexing "thing" (obfuscated name) and its builder: the name and address it
// is built with are not kept, as nothing is indexed.
package com.google.android.gms.a;

import android.net.Uri;

public class d {

    public static class a_2 {

        public a_2 c(String name) {
            return this;
        }

        public a_2 b(Uri uri) {
            return this;
        }

        public d b() {
            return new d();
        }
    }
}
