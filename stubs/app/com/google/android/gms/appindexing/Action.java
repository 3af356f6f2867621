// Stand-in for an App Indexing action and its builder; nothing is sent with it.
package com.google.android.gms.appindexing;

public class Action {

    public static class Builder {

        public Builder(String type) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        /**
         * Gives an empty Action; the real builder keeps the type, object and status, this one
         * drops them.
         */
        public Action build() {
            return new Action();
        }
    }
}
