/*
 * Shows the stored ad-personalization setting ("settings_relevantAds_list") in a single text view.
 * It shows "defaultValue" when the key is unset, or a fixed error text when reading preferences
 * throws.
 */
package apps.jptud.scihub;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class TestClass extends AppCompatActivity {
    private SharedPreferences sharedPreferences;
    private String relevantAdsString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_class);

        TextView testTextViewSettings = (TextView) findViewById(R.id.test_textView_settings_relevantAds);

        // getString throws ClassCastException if the key holds a non-string value, which the catch
        // turns into the error text.
        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            relevantAdsString = sharedPreferences.getString("settings_relevantAds_list", "defaultValue");

        } catch (Exception e){
            relevantAdsString = "Error getting value";
        }
        testTextViewSettings.setText(relevantAdsString);
    }
}
