// Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient.api): the purchase
// (by its token) that consumeAsync consumes.
package com.android.billingclient.api;

public class ConsumeParams {

    private final String purchaseToken;
    private final String developerPayload;

    private ConsumeParams(String purchaseToken, String developerPayload) {
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private in this stub, unlike the library's ConsumeParams, whose getPurchaseToken and
     * getDeveloperPayload are public.
     */
    String getPurchaseToken() {
        return purchaseToken;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    public static class Builder {

        private String purchaseToken;
        private String developerPayload;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken, developerPayload);
        }
    }
}
