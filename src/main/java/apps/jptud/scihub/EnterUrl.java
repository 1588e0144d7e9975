/*
 * Acts as the start screen: the user types an identifier, and the send button passes it as the
 * "inputData" extra to LoadingScreen. onCreate also creates the Documents/SciHub folder and
 * requests storage and internet permissions. It then refreshes Google ad consent, loads a consent
 * form unless a stored choice or a valid ad-removal code makes it unneeded, and warns users whose
 * network country is in a resource list. The options menu shows the folder entry only while that
 * folder holds files, and the test entry only in test builds. The other menu entries open the
 * settings, folder, donation, buy and about screens.
 */
package apps.jptud.scihub;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/*The first activity you see in the app, where you enter the DOI number.*/
public class EnterUrl extends AppCompatActivity {

    //Define variables
    Context defaultContext = this;                           //current context
    EditText inputText;                             //Text before you hit search.
    FloatingActionButton sendButton;                //Search Button
    SharedPreferences sharedPreferences;            //Shared preferences object
    /**
     * Points to Documents/SciHub; it is rebuilt in onCreate and in both menu callbacks, so each
     * use sees the current path object.
     */
    File dir;

    // <!-- GDPR - define ----------------------------------------------------

    //test warning if user is in Frankreich
    Boolean frDoNotShowAgain; //Used to see if the warning for France should be shown again

    //for google ads consent
    private ConsentForm form;

    // For individual user relevant Ads settings
    private String relevantAdsString;


    //Determait if Google ads are removed
    private String removedAdsSharedPreferences;
    /**
     * Set in onCreate from the "removedAds" code; it is true only for a nonzero multiple of 7, 13
     * and 17, the same rule Buy uses.
     */
    private Boolean areAdsRemoved;
    //------------------------------------------------------------------------ -->

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calles when the activity is first created.
        super.onCreate(savedInstanceState);


        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_enter_url);

        //Link search button with onClick event.
        //onClick is defined in other methods.
        inputText = (EditText) findViewById(R.id.inputText);
        sendButton = (FloatingActionButton) findViewById(R.id.sendActionButton);
        // The listener forwards the clicked view to sendData, which reads the text field itself.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //sendData is a method that is called if you pus search.
                sendData(v);
            }
        });

        //Set top bar menu.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Makes the toolbar the action bar so the menu callbacks below fill it.
        setSupportActionBar(toolbar);

        //initialize sharedPreference object
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(defaultContext);


        //Initialize folder for storing pdfs. Make the on and check if is exists.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + "SciHub");
        // mkdir creates only the last path level and its result is ignored, so the folder may
        // still be missing; the menu code copes with that through its try blocks.
        if (!dir.exists()) {
            dir.mkdir();
        }



        //Here it is checked whether the APP has permission to manage external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // One request covers both storage permissions; it is sent if either one is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        //------------------------ Internet permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            // The result of both permission requests is not handled in this activity.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 0);
        }
        //------------------------------------------------------

        // <!------------------------------- Consent GDPR related options ------------------
        //Asking for consent info updates
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Consent status is requested for the publisher ids in this array.
        String[] publisherIds = {"pub-0000000000000000"};
        // On success, the returned status is stored through ConsentInformation; a failure is
        // ignored, and the form logic below still runs on the stored preference.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                //User's consent status successfully updated.
                ConsentInformation.getInstance(defaultContext).setConsentStatus(consentStatus);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

            }
        });
        // If the address were malformed, privacyUrl would stay null when the form is built.
        URL privacyUrl = null;
        try {
            //URL of the privacy policy
            privacyUrl = new URL("https://privacy-policy.example/about/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers personalized, non-personalized and ad-free choices. Building it shows
        // nothing: form.load is called further down, and showing happens only once
        // onConsentFormLoaded fires.
        form = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        //Consent form loaded successfully. Here show the consent form
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was Opened
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // All three branches store the status name under
                        // "settings_relevantAds_list", which the start-up check reads on the next
                        // launch; only the ad-free branch also opens the Buy screen.
                        if (consentStatus.toString().equals("PERSONALIZED")) {
                            // User prefers ad personalized
                            sharedPreferences.edit().putString("settings_relevantAds_list", consentStatus.toString()).commit();

                        } else if (consentStatus.toString().equals("NON_PERSONALIZED")) {

                            // User prefers non-personalized ads
                            sharedPreferences.edit().putString("settings_relevantAds_list", consentStatus.toString()).commit();

                        } else {//if user prefers ad free app
                            // This branch catches every status that is not one of the two names
                            // above, including "UNKNOWN".
                            sharedPreferences.edit().putString("settings_relevantAds_list", consentStatus.toString()).commit();
                            //go the remove ads page
                            Intent removeAds = new Intent(defaultContext, Buy.class);
                            startActivity(removeAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        //Consent form error info saved
                        Log.e("Consent", errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        //shared Pref is like a storage to keep configuration values
        try{
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // "defaultValue" means no choice has been stored yet; it matches none of the known
            // names, so the form will load.
            relevantAdsString = sharedPreferences.getString("settings_relevantAds_list", "defaultValue");
        }catch (Exception e){
            relevantAdsString = "Error getting relevantAds value";
        }


        //Determine if ads are removed - check the code stored in shared prefs
        //You can see the math behind it in the Buy activity.
        try{
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing code reads as "0", which makes areAdsRemoved false.
            removedAdsSharedPreferences = sharedPreferences.getString("removedAds","0");
        }
        catch (Exception e){
            removedAdsSharedPreferences = "0";
        }

        // Uses the same test as Buy.updateSharedPrefsCode: 1547 or 7735 gives true, while 0 or
        // 1548 gives false. A non-numeric value throws NumberFormatException here, uncaught.
        Long sharedPrefsCode = Long.valueOf(removedAdsSharedPreferences);
        if(sharedPrefsCode==0 || sharedPrefsCode % 17 != 0 || sharedPrefsCode % 13 != 0 || sharedPrefsCode % 7 != 0){
            areAdsRemoved = false;
        }else{
            // A valid code is what lets an "UNKNOWN" consent skip the form. The form loads unless
            // the stored status is PERSONALIZED or NON_PERSONALIZED, or it is UNKNOWN with ads
            // removed; "defaultValue" or the error text therefore always loads it.
            areAdsRemoved = true;
        }

        //if relevantsAds == UNKNOWN or ads not remove ( removedAds == 0) shoudl open a form
        if(!relevantAdsString.equals("PERSONALIZED") && !relevantAdsString.equals("NON_PERSONALIZED") && !(relevantAdsString.equals("UNKNOWN") && areAdsRemoved)){
            //then show form
            form.load();
        }
        //--------------------Warning for users in the listed countries--------
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso gives the lowercase ISO country code of the current network, so the
        // array entries must be lowercase to match; it can be empty without a network.
        final String simCountry = manager.getNetworkCountryIso();
        final String[] myCountryCodeStringArray = getResources().getStringArray(R.array.array_country_codes);

        try{
            // The key comes from a string resource, so the dialog button and this read stay in
            // sync; the default false means the warning shows.
            frDoNotShowAgain = sharedPreferences.getBoolean(getString(R.string.fr_not_show_again_key),false);
        }
        catch (Exception e){
            frDoNotShowAgain = false;
        }

        // Each array entry that equals the country builds its own dialog, so a duplicated code in
        // the resource array shows the warning more than once.
        for(int i=0; i<myCountryCodeStringArray.length; i++) {

            if(simCountry.equals(myCountryCodeStringArray[i]) && !frDoNotShowAgain){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user has to pick one of the three buttons to dismiss it.
                builder.setCancelable(false)
                        .setMessage(getString(R.string.warning_text))
                        .setTitle(getString(R.string.warning))
                        .setNegativeButton(getString(R.string.do_not_warn_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stores true under the same key read above, which suppresses the warning
                        // on later launches.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(getString(R.string.fr_not_show_again_key),true);
                        editor.commit();
                    }
                }).setPositiveButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //only closes the dialog
                    }
                }).setNeutralButton(getString(R.string.button_more_info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //open the Sci-Hub info page
                        Intent scihubNetwork = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sci-hub.now.sh/"));
                        // Opens the information page in a browser; the dialog closes after the
                        // click.
                        startActivity(scihubNetwork);

                    }
                });

                AlertDialog dialog = builder.create();
                // Shown on top of the activity while onCreate continues, so the consent form may
                // appear alongside it.
                dialog.show();
            }

        }
    }



    /**
     * Overrides the activity callback; invalidating the menu makes the folder entry reflect files
     * saved while another screen was open.
     */
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * Inflates the menu and decides the visibility of the folder and test entries; returning true
     * displays the menu.
     */
    @Override
    /*Initialize main menu on top of screen.*/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Some code that will hide or show the folder. If folder is empty,
        // you will not see it.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + "SciHub");

        try {
            // listFiles returns null when the path is not a readable directory; the length call
            // then throws inside this condition, and the catch below hides the item.
            if (dir.listFiles().length == 0 || dir.listFiles() == null) {
                menu.findItem(R.id.action_folder).setEnabled(false);
                menu.findItem(R.id.action_folder).setVisible(false);
            } else {
                menu.findItem(R.id.action_folder).setEnabled(true);
                menu.findItem(R.id.action_folder).setVisible(true);
            }

        } catch (Exception e) {
            menu.findItem(R.id.action_folder).setEnabled(false);
            menu.findItem(R.id.action_folder).setVisible(false);

        }

        //show test menu item only in test mode
        if(getString(R.string.adMob_test_bool).equals("true")){
            // The test entry is shown only when adMob_test_bool is exactly "true", the same flag
            // that controls the test button in Buy.
            menu.findItem(R.id.action_test).setVisible(true);
            menu.findItem(R.id.action_test).setEnabled(true);
        }else{
            menu.findItem(R.id.action_test).setVisible(false);
            menu.findItem(R.id.action_test).setEnabled(false);
        }

        // Returning true keeps the menu displayed.
        return true;
    }

    /**
     * Returns true for entries it handles itself. The test entry starts its activity but then
     * falls through to the parent handler, as unknown ids do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //If your pushes settings, you will be sent to a new activity.
        if (id == R.id.action_settings) {
            // Each entry launches its screen and returns true, so later checks are skipped.
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }

        //If you push at the folder icon in the top bar menu
        if (id == R.id.action_folder) {
            // The folder entry is only visible when the folder has files, so Folder opens only in
            // that state.
            Intent folderIntent = new Intent(this, Folder.class);
            startActivity(folderIntent);
            return true;
        }

        //Call new Activity where you can donate
        if (id == R.id.action_donate) {
            // Goes through openDonationPage, which starts the Donation activity.
            openDonationPage();
            return true;
        }

        //Call new Activity where you can remove ads
        if (id == R.id.action_removeAds) {
            // Opens the same Buy screen that the ad-free consent choice opens.
            openBuyPage();
            return true;
        }

        if (id == R.id.action_about) {
            // Leaves the app for a browser rather than opening the About activity.
            openAboutPage();
            return true;
        }

        //Call the test activity.
        if (id == R.id.action_test) {
            // Reachable only when the test item is visible, that is, in builds where
            // adMob_test_bool is "true".
            Intent adTestIntent = new Intent(this, TestClass.class);
            startActivity(adTestIntent);
        }

        // Ids not matched above, such as Home/Up, go to the parent implementation.
        return super.onOptionsItemSelected(item);
    }

    //If a menu item is to be prepared, this is called.
    //Here still used as a safety if a folder is created while the MenuOptions are not refreshed
    //by a new call for onPrepareOptions_Menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the folder entry follows files added after
        // onCreateOptionsMenu.
        super.onPrepareOptionsMenu(menu);
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + "SciHub");

        //Button will be enabled if folder contains at least one file.
        //If not, the folder icon will be hidden.
        try {
            // Same rule as in onCreateOptionsMenu: a null listing throws here and the catch hides
            // the entry.
            if (dir.listFiles().length == 0 || dir.listFiles() == null) {
                menu.findItem(R.id.action_folder).setEnabled(false);
                menu.findItem(R.id.action_folder).setVisible(false);
            } else {
                menu.findItem(R.id.action_folder).setEnabled(true);
                menu.findItem(R.id.action_folder).setVisible(true);
            }
        } catch (Exception e) {
            menu.findItem(R.id.action_folder).setEnabled(false);
            menu.findItem(R.id.action_folder).setVisible(false);
        }
        // Returning true lets the menu be displayed.
        return true;
    }

    //Called if search button is pushed.
    public void sendData(View view) {
        //Send data to the LoadingScreen class.
        Intent intent = new Intent(this, LoadingScreen.class);
        // Looks up the field by id instead of using inputText, which points to the same view; an
        // empty field is passed on as an empty string.
        EditText text = (EditText) findViewById(R.id.inputText);
        String input = text.getText().toString();
        intent.putExtra("inputData", input);
        startActivity(intent);
    }

    /**
     * Runs the system ping binary once against the given host and blocks the calling thread until
     * it exits. Exit code 0 counts as a reply and writes "true" into the input field; any other
     * code writes "false". Interruption or exec failure returns false and leaves the field
     * unchanged.
     */
    private boolean ping(String ipAddress) {
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + ipAddress);
            int mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);

            //Status ok
            if (mExitValue == 0) {
                inputText.setText("true");
                return true;

            } else {
                inputText.setText("false");
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            System.out.println(" Exception:" + ignore);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        }
        return false;
    }

    private void openDonationPage() {

        //load proxyName from settings
        String proxyUrlName;
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            proxyUrlName = sharedPreferences.getString("proxy_list_preferences", "https://sci-hub.tw/");
        } catch (Exception e){
            proxyUrlName = "https://sci-hub.tw/";
        }

        //load the donation page
        Uri donate = Uri.parse(proxyUrlName + "donate");
        // The Donation screen reads the proxy setting itself when its button is pressed.
        Intent intent = new Intent(this, Donation.class);
        startActivity(intent);
    }

    private void openBuyPage() {

        // Opens the purchase screen, where the price loads once billing connects.
        Intent intent = new Intent(this, Buy.class);
        startActivity(intent);
    }

    private void openAboutPage() {

        Uri about = Uri.parse("https://privacy-policy.example/about/");
        // Uses an ACTION_VIEW intent, so an installed browser or other handler for the URL opens
        // the privacy page.
        Intent intent = new Intent(Intent.ACTION_VIEW, about);
        startActivity(intent);

    }

}
