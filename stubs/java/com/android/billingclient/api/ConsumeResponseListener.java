// Stand-in for Google Play Billing 3.x (README: stand-ins).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
