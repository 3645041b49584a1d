/*
 * Declares the single payment entry point and the request object the game fills in before calling
 * it. The game builds a PaymentRequest through its setters and passes it to requestPay with an
 * activity and a PaymentHandler. It later receives the outcome through that handler's callbacks.
 * Because the request is Serializable, every value it holds must be serializable too.
 */
package com.jaltalor.manager;

import android.app.Activity;

import com.jaltalor.event.handler.PaymentHandler;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Starts a payment; the outcome reaches the handler as a PaymentEvent.
 */
public interface PaymentManager {

    /**
     * The outcome is not returned. It arrives as a PaymentEvent, which PaymentHandler routes to
     * one callback by result code.
     */
    public void requestPay(Activity activity, PaymentRequest request, PaymentHandler handler);

    /**
     * What the game asks to pay for. Passed between activities as an Intent extra.
     */
    public static class PaymentRequest implements Serializable {

        private String serverId;
        private String serverName;
        private String gameUserId;
        private String gameUsername;
        private String gameUserLevel;
        private String gameExtra;
        private String productId;
        private String productName;
        private String productDescription;
        /**
         * Primitive fields default to 0 when never set (amount 0.0f, count 0), while unset String
         * fields stay null. Nothing here checks values or ranges.
         */
        private float amount;
        private float gameCoinAmount;
        private String currency;
        private int count;

        // Read by CreateOrderRequest by reflection under this exact name and sent as extra_data
        // when not null.
        private HashMap<String, String> extraMap;

        /**
         * The plain getters and setters below validate nothing, and each setter overwrites the
         * previous value.
         */
        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getGameUserId() {
            return gameUserId;
        }

        public void setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
        }

        public String getGameUsername() {
            return gameUsername;
        }

        public void setGameUsername(String gameUsername) {
            this.gameUsername = gameUsername;
        }

        public void setGameUserLevel(String gameUserLevel) {
            this.gameUserLevel = gameUserLevel;
        }

        public String getGameExtra() {
            return gameExtra;
        }

        public void setGameExtra(String gameExtra) {
            this.gameExtra = gameExtra;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public void setProductDescription(String productDescription) {
            this.productDescription = productDescription;
        }

        /**
         * amount is a float, so a decimal amount is held in binary floating point and may not be
         * exact; for example, 0.1f is not exactly 0.1.
         */
        public float getAmount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public float getGameCoinAmount() {
            return gameCoinAmount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public int getCount() {
            return count;
        }

        /**
         * count is stored as given; zero or negative values are not rejected here.
         */
        public void setCount(int count) {
            this.count = count;
        }
    }
}
