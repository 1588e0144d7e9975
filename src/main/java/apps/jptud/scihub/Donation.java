/*
 * Shows a donation screen whose single button opens the donate page of the proxy chosen in
 * settings. The click handler reads "proxy_list_preferences", appends "donate" and passes the
 * resulting URI to an ACTION_VIEW intent. If anything in that path throws, it retries once with
 * the built-in default address.
 */
package apps.jptud.scihub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Donation extends AppCompatActivity {

    //Define variables
    Context defaultContext = this;
    SharedPreferences sharedPreferences; //not used
    Button donationPageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calles when the activity is first created
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        // This field is filled, but the click handler reads the preferences again into its own
        // local variable.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(defaultContext);
        donationPageButton = (Button) findViewById(R.id.dButton);

        //onClicklistener for donation button
        donationPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    //load proxyname from preferences
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(defaultContext);
                    String proxyUrl = sharedPreferences.getString("proxy_list_preferences", "https://sci-hub.tw/");
                    Uri donatePage = Uri.parse(proxyUrl + "donate");
                    Intent donate = new Intent(Intent.ACTION_VIEW, donatePage);
                    startActivity(donate);
                } catch (Exception e) {
                    //fall back to the default donation page
                    Uri donatePage = Uri.parse("https://sci-hub.tw/donate");
                    // Reached, for example, when no app can open the first URI. This second
                    // startActivity sits outside any try, so a failure here is not caught.
                    Intent donate = new Intent(Intent.ACTION_VIEW, donatePage);
                    startActivity(donate);
                }

            }
        });
    }
//onCreate
}
