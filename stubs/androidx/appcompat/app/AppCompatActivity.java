// Stand-in for androidx.appcompat's AppCompatActivity. AppCompat is served, but its resources do not
// link with Debian's aapt (API 29) and its POMs do not resolve under Maven. The project only needs an
// Activity with a lifecycle (getLifecycle), which androidx.core's ComponentActivity already gives.
package androidx.appcompat.app;

import androidx.core.app.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {
}
