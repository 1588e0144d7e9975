/*
 * Shows the preference screen defined in R.xml.preferences by placing a PreferenceFragment in the
 * activity's content view. The stored values are what other screens read, as the tests show when
 * the chosen mirror reaches LoadingScreen and Donation.
 */
package apps.jptud.scihub;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/*Settings page: the proxy (mirror) used for the papers and the relevance of the ads.
* The values are read with PreferenceManager.getDefaultSharedPreferences.*/
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calles when the activity is first created
        super.onCreate(savedInstanceState);
        // replace drops any fragment already in the content view, so only one settings list shows.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
