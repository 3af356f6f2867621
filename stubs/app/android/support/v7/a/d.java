// Stand-in for the support library's activity base class, which is known here only by its
// obfuscated name: a plain subclass of android.app.Activity.
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
