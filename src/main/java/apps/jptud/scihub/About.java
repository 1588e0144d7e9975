/*
 * Shows a fixed about screen: on creation the activity only inflates its layout, and it keeps no
 * state and handles no input.
 */
package apps.jptud.scihub;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called when the activity is first created.
        super.onCreate(savedInstanceState);
        // Set the user interface layout for this Activity
        setContentView(R.layout.activity_about);
    }
}
