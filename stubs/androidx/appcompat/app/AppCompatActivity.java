// Stands in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not served here):
// the app's screens use it as a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
