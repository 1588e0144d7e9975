/* Stand-in for the consent SDK's form (not served here): a plain dialog with the privacy URL and one
 * button for each option the builder enabled. Answers come later, on the main looper. */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * Loads nothing in this stub: it only checks that a privacy URL was given, whereas the consent
     * SDK's form loads its own page from that URL.
     */
    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (builder.privacyUrl == null) {
                    builder.listener.onConsentFormError("No privacy policy URL");
                } else {
                    builder.listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setCancelable(false)
                .setTitle("Ads in this app")
                .setMessage("How may ads be chosen for you? Privacy policy: " + builder.privacyUrl);
        if (builder.personalized) {
            dialog.setPositiveButton("Personalised ads", choice(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalized) {
            dialog.setNegativeButton("Non-personalised ads", choice(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (builder.adFree) {
            dialog.setNeutralButton("Ad-free", choice(ConsentStatus.UNKNOWN, true));
        }
        dialog.show();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                builder.listener.onConsentFormOpened();
            }
        });
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status, final boolean adFree) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                builder.listener.onConsentFormClosed(status, adFree);
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
