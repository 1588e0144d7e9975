/*
 * Lets the user buy the "remove_ads" in-app product through the Play Billing client and records
 * ownership in the default shared preferences under "removedAds". onCreate connects the billing
 * client. Once setup succeeds, it fetches the product details to show the price and queries
 * purchase history to enable or disable the buy button. Purchase results arrive in
 * onPurchasesUpdated, which passes each purchase to handlePurache to store a code, update the
 * views and acknowledge it. The stored code is either "0" or a random multiple of 1547, and
 * EnterUrl tests it the same way to decide whether ads are removed.
 */
package apps.jptud.scihub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Buy extends AppCompatActivity implements PurchasesUpdatedListener{

    /**
     * The activity is kept as a Context here and as an Activity on the next line, so the anonymous
     * listeners can pass it to intents, preferences and launchBillingFlow.
     */
    private Context actualContext = this;
    private Activity activity = this;

    /**
     * Holds the "removedAds" code as a string; it is read with default "0" in onCreate and read
     * again with default "1" in updateSharedPrefsCode.
     */
    private String removedAdsSharedPreferences;

    //views et buttons
    private Button removeAdsButton, removeAdsDonateButton, getRemoveAdsTestButton;
    /**
     * Shows the product price once details arrive, and is replaced by the purchased label when the
     * product is owned.
     */
    private TextView removeAdsPriceText;

    //BillingClient
    private BillingClient billingClient;

    //Product sku details
    private SkuDetails removeAdsSku;

    //PurchaseHistoryListener
    private PurchaseHistoryResponseListener purchaseHistoryResponseListener;

    //Listener for acknowledged purchases
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    /**
     * Sets up views, billing and listeners. All billing work waits for startConnection to report
     * that setup finished, so removeAdsSku stays null until the details query answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calles when the activity is first created

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);


        // The four views must exist in activity_buy, otherwise the setOnClickListener calls below
        // fail.
        removeAdsButton = (Button) findViewById(R.id.removeAds_button);
        removeAdsDonateButton = (Button) findViewById(R.id.removeAds_donate);
        removeAdsPriceText = (TextView)findViewById(R.id.remoAds_price);
        getRemoveAdsTestButton = (Button) findViewById(R.id.removeAds_buttonTest);

        //dont show button to get ad-Free in test-actiivty for Testing
        if(!getString(R.string.adMob_test_bool).equals("true")){
            // The test consume button stays visible only when the adMob_test_bool string resource
            // is exactly "true"; any other text hides it.
            getRemoveAdsTestButton.setVisibility(View.GONE);
        }

        /* Here it is checked whether the app has permission to access the internet. */
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is passed, but this activity handles no permission result.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    0);
        }

        //shared preferences for in app purache
        try{
            // A missing key gives "0", which every check treats as ads not removed; the catch also
            // turns a non-string value under the key into "0".
            removedAdsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).getString("removedAds","0");
        }
        catch (Exception e){
            removedAdsSharedPreferences = "0";
        }

        //initialize billingClient inApp Billing
        billingClient = BillingClient.newBuilder(actualContext).enablePendingPurchases().setListener(this).build();
        // The connection is asynchronous, so the body of onBillingSetupFinished runs later, not
        // before the listeners below are set up.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Details and history are queried only when setup returns OK; any other code just
                // logs.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    //billingClient is ready
                    Log.d("billingClient: ","billingClient is now configured");

                    //list of skus
                    List<String> skuList = new ArrayList<>();
                    // The product id is the literal "remove_ads" here, while the history listener
                    // compares against the inAppBilling_remove_ads_id string resource.
                    skuList.add("remove_ads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // INAPP marks a one-time product, not a subscription.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    //debug
                    Log.d("skulist",skuList.toString());

                    //get skuDeatils
                    //method to get sku details
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener(){
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // The try also covers a null details list, which makes the toString
                            // call throw; the error is only logged and the price text keeps its
                            // layout value.
                            try{
                                Log.d("skuDetails",skuDetailsList.toString());
                                for(SkuDetails skuDetails : skuDetailsList){
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();

                                    //debug
                                    Log.d("sku : ",sku + ", price: " + price + ", String: " + skuDetails.toString());

                                    //test sku is same aw purchase
                                    if(sku.equals("remove_ads")){
                                        // Only the entry whose id matches is kept; the buy button
                                        // builds its flow params from this field.
                                        removeAdsSku = skuDetails;
                                        removeAdsPriceText.setText(price);
                                    }
                                }
                            }catch(Exception e){
                                // When this happens, removeAdsSku stays unset, so the buy button
                                // has no product details to launch with.
                                Log.e("skuDetailsList: ", "error getting sku details");
                            }
                        }
                    });

                    //get Billig Status async
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener);

                }
                else{//something went wrong here
                    // No retry follows a failed setup, so price and history stay unloaded for this
                    // screen.
                    Log.e("billingClient: ","billingClient is not configured");
                }
            }

            // A lost connection is not handled: no reconnect is tried, and later billing calls run
            // against the disconnected client.
            @Override
            public void onBillingServiceDisconnected() {
                //something went wrong with connection of Billing Client
            }
        });

        //Listener called when a purchase has been acknowledged
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            // Runs when Play answers the acknowledge request made in handlePurache, whatever the
            // response code in billingResult.
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(actualContext);
                shared.edit().putString("removedAds",String.valueOf((new Random().nextInt(99)+1) * 13 * 7 * 17));
                }
        };//acknowledgePurchaseResponseListener

        //onCLickListeners
        removeAdsDonateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Donation screen is opened as a separate activity; this screen stays on the
                // back stack.
                Intent donateIntent = new Intent(actualContext,Donation.class);
                startActivity(donateIntent);
            }
        });

        //onClicklistener for buy button
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start billing proccess
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(removeAdsSku).build();
                // The outcome of the billing flow is not returned here; it arrives later in
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(activity,purchaseParams);
            }
        });

        //Listener for inApp history purchase
         purchaseHistoryResponseListener = new PurchaseHistoryResponseListener(){
            // A record of the product counts as bought when its developer payload is anything but
            // the literal text "null". A record whose payload is "null" resets the code to "0" and
            // allows buying again. Records of other products are skipped, and when several records
            // match, the last one sets the final state.
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                for(PurchaseHistoryRecord ph : purchaseHistoryRecordList){
                    //buyed tested
                    if(ph.getSku().equals(getString(R.string.inAppBilling_remove_ads_id)) && !ph.getDeveloperPayload().equals("null")){
                        // Disabling the button blocks a second purchase attempt, which Play would
                        // answer with ITEM_ALREADY_OWNED.
                        removeAdsButton.setEnabled(false);
                        //remove_ads is buyed, so we show it as purchased
                        removeAdsPriceText.setText(R.string.donation_removeAds_buyed);

                        Log.e("test ","isBuyed");
                    }else if(ph.getSku().equals(getString(R.string.inAppBilling_remove_ads_id)) && ph.getDeveloperPayload().equals("null")){
                        //the price button should be enabled
                        sharedPrefsSave(false);
                        // sharedPrefsSave(false) on the line above commits "0", so EnterUrl treats
                        // ads as shown again.
                        removeAdsButton.setEnabled(true);
                    }
                }
            }
        };

        //listener for consuming the sku remove-ads
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener(){
            // Only reads the response code and does nothing with it; consumption success is not
            // reported to the user.
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                //for debug
                billingResult.getResponseCode();
            }
         };

        //test only for development
        //remove-ads is going to be comsumed (just for testing)
        getRemoveAdsTestButton.setOnClickListener(new View.OnClickListener() {
            // Test-only action: it refreshes history, then synchronously lists the current INAPP
            // purchases and consumes each one. After that, remove_ads can be bought again.
            @Override
            public void onClick(View view) {
                //get purache history
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,purchaseHistoryResponseListener);

                //get purchase code to comsume
                purchasesResults = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // Every returned purchase is consumed, not only remove_ads, and each consume
                // answers through consumeResponseListener.
                for(Purchase purchase : purchasesResults.getPurchasesList()){
                // debug action
                ConsumeParams ConsumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                        .setDeveloperPayload(purchase.getDeveloperPayload())
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                    //debug action
                    billingClient.consumeAsync(ConsumeParams,consumeResponseListener);
                }
            }
        });

    }

    //private variable
    private Purchase.PurchasesResult purchasesResults;

    /**
     * Handles every billing flow result. OK with a list processes each purchase.
     * ITEM_ALREADY_OWNED repairs the stored code and reloads history so the button state matches
     * Play. FEATURE_NOT_SUPPORTED and USER_CANCELED only show a toast. Other codes, such as ERROR
     * or SERVICE_UNAVAILABLE, fall through with no feedback.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purachses) {

        //Purched complete and result list not null
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purachses != null){
            // If one purchase throws, the purchases after it in the list are not handled either.
            try{
                for(Purchase purchase : purachses){
                    handlePurache(purchase);
                }
            }catch(Exception e)
            {
                // The views may already be partly updated when this is logged.
                Log.e("onPursacheUpdated ","Billing result is Ok but can't handle purchase");
            }
        }
        //not supported
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){
            Toast.makeText(actualContext,getString(R.string.billig_error_not_suported),Toast.LENGTH_LONG).show();
        }
        //already owned item but not comsumed
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Toast.makeText(actualContext,getString(R.string.billig_error_already_owned),Toast.LENGTH_LONG).show();
            updateSharedPrefsCode();
            //set again purachse history
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener);
        }
        //user cancelled transaction
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            Toast.makeText(actualContext,getString(R.string.billig_error_user_cancelled),Toast.LENGTH_LONG).show();
        }
    }//onPurchase Updated



    /**
     * Grants ads removal only for purchases in the PURCHASED state; PENDING and other states
     * change nothing until a later update reports them as purchased.
     */
    private void handlePurache(Purchase purchase){

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

            // The code is committed before acknowledging, so ads stay removed even if the
            // acknowledge call fails.
            sharedPrefsSave(true);
            removeAdsButton.setEnabled(false);
            //remove_ads  buyed, so we show it as purchased
            removeAdsPriceText.setText(R.string.donation_removeAds_buyed);

            //Grant entitlement to the user , and enable the right functions from app here

            if (!purchase.isAcknowledged()) {
                // Acknowledging is skipped for purchases Play already reports as acknowledged, so
                // repeated updates send no duplicate request.
                com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The answer goes to acknowledgePurchaseResponseListener set up in onCreate.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,acknowledgePurchaseResponseListener );
            }
        }
    }//handlePurache

    /*
    * InApp Billing part end
    * */

    /*
    *   shared preferences values save implemented here
     */

    private void sharedPrefsSave(boolean purchaseValue){

        //ads are going to be removed
        if(purchaseValue){
            // commit writes synchronously on the calling thread, so the new code is stored before
            // the method returns.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(actualContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            // nextInt(999) gives 0 to 998, so the factor is 1 to 999. For example, a draw of 4
            // stores 5 * 1547 = 7735, which passes the divisibility test in updateSharedPrefsCode
            // and in EnterUrl.
            editor.putString("removedAds",String.valueOf((new Random().nextInt(999)+1) * 13 * 7 * 17));
            editor.commit();
        }else{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(actualContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            // "0" fails every check because zero is rejected explicitly, even though it divides
            // evenly.
            editor.putString("removedAds","0");
            editor.commit();

        }
    }//sharedPreferences save


    //Multiply 13 * 7 * 17 = 1547
    //Here we check that the removeAds sharedPreference is not a fake value by checking if the value is a multiple of 1547.
    private void updateSharedPrefsCode(){

        try{
            // The default here is "1", not "0"; a missing key still fails the check below, since 1
            // is not divisible by 7, so a new code is written.
            removedAdsSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).getString("removedAds","1");
        }
        catch (Exception e){
            removedAdsSharedPreferences = "0";
        }

        // A non-numeric stored value throws NumberFormatException, and this method does not catch
        // it.
        Long sharedPrefValue = Long.valueOf(removedAdsSharedPreferences);

        // A value passes only if it is nonzero and divisible by 17, 13 and 7. For example, 3094 =
        // 2 * 1547 is left alone, while 1 or 1548 is replaced by a new code. It is called only on
        // ITEM_ALREADY_OWNED, where Play reports the product as owned.
        if(sharedPrefValue == 0 || sharedPrefValue % 17 !=0 || sharedPrefValue % 13 != 0 || sharedPrefValue % 7 != 0){
            sharedPrefsSave(true);
        }
    }//shared prefs code assoicated
}//Buy classe
