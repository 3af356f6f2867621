// Stand-in for an App Indexing "thing" and its builder: the name and address it is built with are
// not kept, as nothing is indexed.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri uri) {
            return this;
        }

        /**
         * Gives an empty Thing; the real builder keeps the name and URL.
         */
        public Thing build() {
            return new Thing();
        }
    }
}
