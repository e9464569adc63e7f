// Stand-in for Google Play's billing service: the real BillingClient.Builder, shadowed so that
// build() gives the StandInBillingClient instead of a client that binds to the Play Store.
package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StandInBillingClient(listener);
    }
}
