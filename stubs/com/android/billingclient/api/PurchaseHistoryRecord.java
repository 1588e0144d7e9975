/* Stand-in for the billing library's purchase history record (see BillingClient). */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;
    private final String developerPayload;

    PurchaseHistoryRecord(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
