/* Stand-in for the ad network's full-screen ad (not served here; the ad service is not rebuilt).
 * A load succeeds once MobileAds is initialised and an ad unit id is set; the ad is a plain dialog
 * that says whether it was asked for as non-personalised, with a Close button.
 * Answers come later through the listener, on the main looper. */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

public class InterstitialAd {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private AdRequest loadedRequest;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request) {
        // A missing ad unit id gives a failed load through the listener here, whereas the ad SDK
        // throws IllegalStateException from loadAd.
        final boolean invalid = MobileAds.appId == null || adUnitId == null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (invalid) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loadedRequest = request;
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (loadedRequest == null) {
            return;
        }
        Bundle extras = loadedRequest.networkExtras.get(AdMobAdapter.class);
        boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        loadedRequest = null;
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(nonPersonalized ? "Placeholder ad (non-personalised)" : "Placeholder ad (personalised)")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adListener.onAdClosed();
                    }
                })
                .show();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdOpened();
            }
        });
    }
}
