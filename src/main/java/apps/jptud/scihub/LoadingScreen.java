/*
 * Resolves a DOI, PubMed ID or URL, given either as the "inputData" extra or as shared plain text,
 * into a page shown in a WebView behind a base address taken from preferences. Any download that
 * page starts is queued in DownloadManager as a PDF under Documents/SciHub. onCreate reads the
 * stored ad-removal value and starts a billing connection that rewrites it for later launches. It
 * then either loads the document at once or lets the interstitial-ad callbacks call getData.
 * getData runs the lookup once through checkType, which classifies the input and calls setWebView.
 * The screen finishes on stop, when the ad leaves the app, and after a download once the ad closed
 * or failed.
 */
package apps.jptud.scihub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class LoadingScreen extends AppCompatActivity implements PurchasesUpdatedListener {

    WebView sciHubWebView;

    String inputData;
    TextView loadingTextView;
    Calendar cal = Calendar.getInstance();
    long currentTime = cal.getTimeInMillis();
    InterstitialAd interstitialAd;
    /**
     * Set by the ad callbacks; the download listener finishes the activity only when this flag or
     * isAdFailedToLoad is true.
     */
    boolean isAdClosed = false;
    boolean isAdFailedToLoad = false;
    String doi;
    String proxyPreferences;

    /**
     * Set by the first getData call and guards the single document load, since both the delayed
     * task in onAdOpened and onAdClosed can reach getData. getData finishes the activity if called
     * again, which is why those callers test the flag first.
     */
    boolean isDocDownloaded = false;
    private SharedPreferences sharedPreferences;
    /**
     * Numeric string written by sharedPrefsSave; onCreate parses it as a Long to decide whether
     * ads are shown.
     */
    private String removedAdsSharedPreferences;
    private boolean areAdsRemoved = false;
    private Context actualContext = this;
    private Activity actualActivity = this;

    private BillingClient billingClient;
    /**
     * Assigned after startConnection is called and read only inside the asynchronous setup
     * callback, which passes it to the purchase history query.
     */
    private PurchaseHistoryResponseListener purchaseHistoryResponseListener;

    public static final String SAVEDDATA = "savedData";

    /**
     * Ad personalization choice from settings; only the value NON_PERSONALIZED changes the ad
     * request.
     */
    private String relevantAdsString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Inflating of the Layout
        setContentView(R.layout.activity_loading_screen);

        loadingTextView = (TextView)findViewById(R.id.loadingTextView);
        sciHubWebView = (WebView)findViewById(R.id.webViewSciHub);

        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The same default base address is used when the key is unset and when reading
            // preferences throws.
            proxyPreferences = sharedPreferences.getString("proxy_list_preferences", "https://sci-hub.tw/");
        } catch (Exception e){
            proxyPreferences = "https://sci-hub.tw/";
        }

        //
        // CODE FOR BILLING CLIENT CONNECTION AND GET PURCHASES
        //

        billingClient = BillingClient.newBuilder(actualContext).enablePendingPurchases().setListener(this).build();
        // On a successful setup, each local in-app purchase overwrites the stored flag, so the
        // last purchase in the list decides it, and an empty list leaves the stored value alone.
        // The history query that follows can overwrite it again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (int i = 0; i < queryPurchase.getPurchasesList().size(); i++){
                        Purchase purchase = queryPurchase.getPurchasesList().get(i);
                        if (purchase.getSku().equals(getString(R.string.inAppBilling_remove_ads_id)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            sharedPrefsSave(true);
                        } else {
                            sharedPrefsSave(false);
                        }
                    }
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener);
                } else {
                    Log.e("billingClient: ", "billingClient is not configured");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so the setup callback, and with it the
                // purchase queries, run again after each reconnection.
                billingClient.startConnection(this);
            }
        });
        // Only records for the ad-removal SKU change the flag: a developer payload equal to the
        // text "null" clears it, and any other payload sets it. Records for other SKUs are
        // skipped, and the last matching record wins.
        purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                for (PurchaseHistoryRecord record : list) {
                    if (record.getSku().equals(getString(R.string.inAppBilling_remove_ads_id)) && !record.getDeveloperPayload().equals("null")) {
                        sharedPrefsSave(true);
                    } else if (record.getSku().equals(getString(R.string.inAppBilling_remove_ads_id)) && record.getDeveloperPayload().equals("null")) {
                        sharedPrefsSave(false);
                    }
                }
            }
        };

        //
        // CODE FOR SHAREDPREFERENCES IN ORDER TO SAVE ADS PREFERENCES
        //

        try {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            removedAdsSharedPreferences = sharedPreferences.getString("removedAds", "0");
        }catch (Exception e){
            removedAdsSharedPreferences = "0";
        }

        // Long.valueOf throws on text that is not a number; sharedPrefsSave only ever writes a
        // number or "0".
        Long longRemovedAds = Long.valueOf(removedAdsSharedPreferences);

        // 7, 13 and 17 are distinct primes, so the check amounts to a nonzero multiple of 1547.
        // For example, a stored value of 3094 (2 × 1547) removes ads, while "0" or 3095 keeps
        // them. This flag is read before billing setup finishes, so a billing update applies from
        // the next launch.
        if (longRemovedAds != 0 && longRemovedAds%17 == 0 && longRemovedAds%13 == 0 && longRemovedAds%7 == 0){
            areAdsRemoved = true;
        }

        //
        // CODE FOR INTERSTITIAL AD TO APPEAR BEFORE OPENING THE TARGETED WEBVIEW
        //
        String testBool = getString(R.string.adMob_test_bool);

        // A resource string picks test or live AdMob ids; the else-if amounts to a plain else, so
        // interstitialAd is always created before use below.
        if (testBool.equals("true")){
            MobileAds.initialize(this,getString(R.string.adMob_test_app_id));
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.adMob_test_2hTimer));
        } else if(!testBool.equals("true")){
            MobileAds.initialize(this,getString(R.string.adMob_app_id));
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.adMob_2hTimer));
        }

        // With ads removed, the document loads immediately and the ad listener never fires.
        // Otherwise the ad load starts, and the listener callbacks decide when getData runs.
        if (!areAdsRemoved){

            try {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                relevantAdsString = sharedPreferences.getString("settings_relevantAds_list", "defaultValue");

            } catch (Exception e){
                relevantAdsString = "Error getting relevantAds value";
            }
            // The extras bundle with npa set to "1", passed through AdMobAdapter, asks for
            // non-personalized ads. Any other value, including the default or the error text, gets
            // a standard request.
            if (relevantAdsString.equals("NON_PERSONALIZED")){
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
            } else {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            getData();
        }


        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reads the same Calendar instant captured when the activity was created.
                currentTime = cal.getTimeInMillis();
                interstitialAd.show();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Marking the failure lets the download listener finish the activity later; the
                // document then loads without an ad.
                isAdFailedToLoad = true;
                getData();

            }


            @Override
            public void onAdOpened() {
                super.onAdOpened();

                // Loads the document 3000 ms after the ad opens, so the page is already loading
                // behind the ad.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // load the document after 3000ms, unless closing the ad has already loaded it
                        if (!isDocDownloaded) getData();
                    }
                }, 3000);
            }


            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // A click in the ad that leaves the app also ends this screen.
                finish();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                isAdClosed = true;

                // Raises the "downloadedFiles" counter, stored as a string, once per closed ad;
                // the buy dialog appears only when it reaches exactly 3, e.g. a stored "2" becomes
                // 3. A parse or write failure silently skips the count and the dialog, but the
                // document still loads below.
                try {
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actualContext);
                    String downloadNumberString = sharedPreferences.getString("downloadedFiles", "0");
                    Integer downloadNumberInt = Integer.parseInt(downloadNumberString) + 1;
                    sharedPreferences.edit().putString("downloadedFiles", String.valueOf(downloadNumberInt)).commit();
                    if (downloadNumberInt == 3){
                        createDialogBuy();
                    }

                } catch (Exception e){

                }

                if (!isDocDownloaded) getData();
            }
        });
    }

    /**
     * The first call loads from the "inputData" extra, or else from an ACTION_SEND intent of type
     * text/plain. Any other intent loads nothing, leaving the loading views in place.
     */
    public void getData(){

        if (!isDocDownloaded){
            isDocDownloaded = true;
            //
            // DEFAULT CASE, INPUT DATA PASSED AS INTENT EXTRA
            //
            if(getIntent().getStringExtra("inputData")!=null){
                inputData = getIntent().getStringExtra("inputData");
                checkType(inputData);
            // CASE OF A SHARE INTENT, E.G. A SHARED URL OR DOI
            } else {
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        handleSendText(intent); // Handle text being sent
                    }
                }
            }
        } else {
            finish();
        }
    }


    //
    // HANDLING OF SHARE INTENT
    //
    void handleSendText(Intent intent){
        // A share without EXTRA_TEXT is ignored.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null){
            checkType(sharedText);
        }
    }


    // function to check if input is pubmed id, doi or an url
    public void checkType(String docLookup) {

        // Requests INTERNET only if it is not already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 0);
        }

        if (docLookup.startsWith("http")) {
            if (docLookup.contains("pubmed")) {
                // Looks for the six characters "ubmed/" ending at index j, then walks z over what
                // follows the slash. For a tail "12345" the first check already matches digits;
                // for "12345/" the digit check fails until z reaches the slash at 5, and the id
                // becomes the first five characters. A PubMed link without such a match loads
                // nothing.
                for (int j = 5; j < docLookup.length() - 1; ++j) {
                    if (docLookup.substring(j - 5, j + 1).equals("ubmed/")) {
                        Log.v("i", docLookup.substring(j - 5, j + 1));
                        for (int z = 0; z < docLookup.substring(j + 1).length(); ++z) {
                            Log.v("PMID", String.valueOf(z));
                            Log.v("substring", docLookup.substring(j).substring(z + 1));
                            if (docLookup.substring(j).substring(z + 1).matches("-?\\d+")) {//check if the rest is a plain pubmed id
                                setWebView(Html.fromHtml("https://www.ncbi.nlm.nih.gov/pubmed/" + docLookup.substring(j).substring(z + 1)).toString());
                                break;
                            } else if (docLookup.substring(j + 1).charAt(z) == "/".charAt(0) || docLookup.substring(j + 1).charAt(z) == "-".charAt(0)) {
                                Log.v("char at:", docLookup.substring(j + 1).substring(0, z));
                                setWebView(Html.fromHtml("https://www.ncbi.nlm.nih.gov/pubmed/" + docLookup.substring(j + 1).substring(0, z)).toString());
                                break;
                            }
                        }
                    }
                }
            } else {
                setWebView(Html.fromHtml(docLookup).toString());
                Log.v("HTML", Html.fromHtml(docLookup).toString());
            }

        } else if (docLookup.startsWith("10.")) {
                // The DOI is appended unchanged to the base address in setWebView.
                doi = docLookup;

                setWebView(doi);

        } else if (docLookup.matches("-?\\d+")) {
                    setWebView(Html.fromHtml( "https://www.ncbi.nlm.nih.gov/pubmed/" + docLookup).toString());
            } else {
            // Hides the WebView and spinner and shows the rejected input followed by the not-valid
            // text.
            sciHubWebView.setVisibility(View.GONE);
            findViewById(R.id.loadingCircle).setVisibility(View.GONE);
            loadingTextView.setVisibility(View.VISIBLE);
            loadingTextView.setText(docLookup + getString(R.string.not_valid_input_text));

        }


    }//end checkType()

    public void clearLoading() {
        loadingTextView.setVisibility(View.GONE);
        findViewById(R.id.loadingCircle).setVisibility(View.GONE);
    }

    /**
     * A null path loads the bare base address, and any other path is appended to it. The storage
     * permission request is not awaited, so the page loads either way.
     */
    public void setWebView(final String pPath) {

        if (pPath != null) {
            //
            // NEEDED PER CODE, READ / WRITE PERMISSION
            //
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }

            sciHubWebView.loadUrl(proxyPreferences + pPath);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            sciHubWebView.setWebViewClient(new WebViewClient());

            WebSettings webSettings = sciHubWebView.getSettings();

            // Replaces the default user agent with the plain string "Android".
            webSettings.setUserAgentString("Android");

            //
            // CODE FOR DOWNLOADING DOCUMENTS AFTER THE USER CLICK ON THE ICON, DOWNLOADS WILL BE SAVED IN DOCUMENTS/SCIHUB FOLDER
            //
            sciHubWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDescription, String mimeType, long contentLength) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // RECEIVING FILENAME FROM URL
                    boolean fileNotFound = true;
                    String mFileName = "";
                    // Scanning from the end, fileNotFound keeps only the first hit, which is the
                    // last '/'. mFileName is everything after it, query string included; e.g. a
                    // URL ending in "/docs/a.pdf" gives "a.pdf".
                    for (int i = url.length() - 1; i > 0; --i) {
                        if (url.charAt(i - 1) == "/".charAt(0) && fileNotFound) {
                            mFileName = url.substring(i);
                            fileNotFound = false;
                        }
                    }
                    // Decoding and then taking File.getName drops any path segments the decoded
                    // text contains; a result of "." or ".." falls back to URLUtil.guessFileName.
                    mFileName = new File(Uri.decode(mFileName)).getName();
                    if (mFileName.equals(".") || mFileName.equals("..")) {
                        mFileName = URLUtil.guessFileName(url, contentDescription, mimeType);
                    }
                    // The request is always typed as PDF, whatever the server reports.
                    request.setMimeType("application/pdf");
                    // Uri.encode re-encodes the name, so characters such as spaces are stored
                    // percent-encoded in the file name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, "SciHub/" + Uri.encode(mFileName));
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
                    // With ads removed, neither flag is set, so the screen stays open after a
                    // download.
                    if(isAdClosed || isAdFailedToLoad){
                        finish();
                    }
                }
            });

        } else {
            sciHubWebView.loadUrl(proxyPreferences);
        }

        // Shown in both branches, including the bare base address case.
        sciHubWebView.setVisibility(View.VISIBLE);
    }




    /**
     * Any stop ends the activity, so it never comes back from the back stack.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * True stores (n + 1) × 13 × 7 × 17 with n from 0 to 998, i.e. 1547 up to 1545453, a value
     * onCreate recognizes. False stores "0". commit writes synchronously before returning.
     */
    private void sharedPrefsSave(boolean pAdsRemoved){
        if (pAdsRemoved){
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actualContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Random ran = new Random();
            int pres = ((ran.nextInt(999)+1)*13*7*17);
            editor.putString("removedAds", String.valueOf(pres));
            editor.commit();
        } else {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(actualContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("removedAds", "0");
            editor.commit();
        }
    }

    /**
     * Purchase updates are ignored here; the stored flag changes only through the setup and
     * history queries.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * A non-cancelable dialog: the close button only dismisses it, and accept opens the Buy
     * activity.
     */
    private void createDialogBuy(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false).setMessage(getString(R.string.loading_want_remove_ads_text)).setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nothing
            }
        }).setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent openBuy = new Intent(actualContext, Buy.class);
                startActivity(openBuy);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
