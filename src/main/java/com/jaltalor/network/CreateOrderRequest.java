/*
 * Creates a payment order at create_order for the active user from a PaymentManager.PaymentRequest
 * and a payment type. The constructor copies product, price, count and game account fields into
 * form parameters, plus optional extra_data and game_extra. On code 0 the callback reads
 * sevenga_order_id and the optional extra_data and calls onSuccess. A non-zero code calls onError
 * with the server's msg text. Every path that does not reach onSuccess ends in Debug.e with a
 * CodedException.
 */
package com.jaltalor.network;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.exception.CodedException;
import com.jaltalor.manager.PaymentManager;
import com.jaltalor.utils.Debug;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CreateOrderRequest extends BaseRequest {
    /**
     * Both fields are kept for subclasses; nothing in this class reads them after the constructor.
     */
    protected String paymentType;
    protected PaymentManager.PaymentRequest paymentRequest;

    protected abstract void onSuccess(String sevengaOrderId, JSONObject extraData);
    protected abstract void onError(int code, String errorMessage);

    public CreateOrderRequest(String paymentType, PaymentManager.PaymentRequest paymentRequest) {
        this.paymentType = paymentType;
        this.paymentRequest = paymentRequest;

        // The active user must be set before construction; its id and token are read with no null
        // check.
        String userId = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
        String loginToken = EngineController.getInstance().getUserManager().getActiveUser().getToken();

        //商品信息
        setUrl(NetworkUtil.getServerUrl() + "/api/pay/create_order");

        addParam("user_id", userId);
        addParam("login_token", loginToken);
        addParam("product_id", paymentRequest.getProductId());
        addParam("product_name", paymentRequest.getProductName());
        addParam("product_description", paymentRequest.getProductDescription());
        addParam("currency", paymentRequest.getCurrency());
        // Both float amounts go through formatAmount, so they reach the server as fixed
        // two-decimal text.
        addParam("amount", formatAmount(paymentRequest.getAmount()));
        addParam("game_coin_amount", formatAmount(paymentRequest.getGameCoinAmount()));
        addParam("count", "" + paymentRequest.getCount());

        addParam("server_id", paymentRequest.getServerId());
        addParam("game_user_id", paymentRequest.getGameUserId());
        addParam("game_user_name", paymentRequest.getGameUsername());

        try {
            // The request's declared extraMap field is read through reflection and cast to
            // HashMap<String, String>. If the field is missing, cannot be read or holds another
            // map type, the exception is caught, warnings are logged and extra_data is simply not
            // sent.
            Field extraMapField = PaymentManager.PaymentRequest.class.getDeclaredField("extraMap");
            extraMapField.setAccessible(true);
            HashMap<String, String> extraMap = (HashMap<String, String>) extraMapField.get(paymentRequest);
            if (extraMap != null) {
                addParam("extra_data", new JSONObject(extraMap).toString());
            }
        } catch (Exception e) {
            Debug.w("CreateOrderRequest", "Cannot get extraMap field.");
            Debug.w(e);
        }

        // game_extra is added only when present, while the fields above are added as they are.
        if (paymentRequest.getGameExtra() != null) {
        	addParam("game_extra", paymentRequest.getGameExtra());
        }
        addParam("payment_type", paymentType);
        setCallback(new Response() {
            @Override
            public void onResponse(Result result) {
                JSONObject jsonObject = result.getData();
                CodedException exception;

                if (result.getCode() == 0) {
                    try {
                        // getString throws if sevenga_order_id is missing, which skips onSuccess.
                        // optJSONObject returns null for an absent extra_data, so onSuccess may
                        // receive null.
                        String sevengaOrderId = jsonObject.getString("sevenga_order_id");
                        JSONObject extraData = jsonObject.optJSONObject("extra_data");
                        onSuccess(sevengaOrderId, extraData);
                        return;
                    } catch (JSONException e) {
                        // On this parse failure no onError hook is called; the failure only
                        // reaches the log through the exception built here.
                        Debug.w(e);
                        exception = new CodedException("CreateOrderRequest " + e.getMessage());
                    }
                } else {
                	String message=null;
					// message stays null when msg is absent or unreadable, so onError can receive
					// a null message instead of a NetworkUtil lookup.
					if (jsonObject.has("msg")) {
						try {
							message = jsonObject.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
                	onError(result.getCode(), message);
                	exception = new CodedException("CreateOrderRequest", result.getCode());
                }
                Debug.e(exception);
            }
        });
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale, and %.2f fixes two
     * places with no grouping: 4.5f becomes "4.50" and 1234.5f becomes "1234.50".
     */
    private String formatAmount(float amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
