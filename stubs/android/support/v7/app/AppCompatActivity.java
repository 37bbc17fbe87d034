// Stand-in for the support library's android.support.v7.app.AppCompatActivity (appcompat-v7 is not
// served on Maven Central): the base of BaseActivity, a plain support-v4 FragmentActivity, since
// the screens draw their own title bar and use nothing of the compat action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
