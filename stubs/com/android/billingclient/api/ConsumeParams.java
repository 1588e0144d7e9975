/* Stand-in for the billing library's consume request (see BillingClient). */
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        /**
         * The payload is dropped in this stub, whereas the billing library keeps it in the consume
         * request.
         */
        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
