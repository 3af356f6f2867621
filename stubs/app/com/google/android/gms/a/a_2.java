// Stand-in for an App Indexing action (obfuscated name) and its builder; nothing is sent with it.
package com.google.android.gms.a;

public class a_2 {

    public static class a_3 {

        public a_3(String type) {
        }

        public a_3 a(d thing) {
            return this;
        }

        public a_3 b(String status) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
