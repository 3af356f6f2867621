// Stand-in for the Google Play services App Indexing entry point (obfuscated name): the API
// handle `a` and the indexing calls `c`, which record nothing.
package com.google.android.gms.a;

import com.google.android.gms.common.api.c;

public class b {

    public static final Object a = new Object();

    public static final b c = new b();

    public void a(c client, a_2 action) {
    }

    public void b(c client, a_2 action) {
    }
}
