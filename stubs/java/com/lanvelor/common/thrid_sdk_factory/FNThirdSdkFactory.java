// Stand-in for the store billing bridge (a billing service): fake payments and consumes, never charges.
package com.lanvelor.common.thrid_sdk_factory;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FNThirdSdkFactory {
    private static final String TAG = "FNThirdSdkStub";
    private static final String CONSUME_METHOD = "HwSMConsumePurchase";
    private static final FNThirdSdkFactory INSTANCE = new FNThirdSdkFactory();

    private final Map<FNThirdSdkType, FNThirdSdkCallback> payListeners = new EnumMap<>(FNThirdSdkType.class);
    // purchase id -> purchase
    private final Map<String, Purchase> purchases = new HashMap<>();
    private boolean nextPaymentPaid;

    private static class Purchase {
        final String productId;
        boolean consumed;

        Purchase(String productId) {
            this.productId = productId;
        }
    }

    public static FNThirdSdkFactory getInstance() {
        return INSTANCE;
    }

    /** Test hook: the next pay() call succeeds; the flag is reset after that call. */
    public static void markNextPaymentPaid() {
        synchronized (INSTANCE) {
            INSTANCE.nextPaymentPaid = true;
        }
        Log.i(TAG, "markNextPaymentPaid");
    }

    /** Test hook: true when the purchase exists and has been consumed. */
    public static boolean isConsumed(String purchaseId) {
        synchronized (INSTANCE) {
            Purchase purchase = INSTANCE.purchases.get(purchaseId);
            return purchase != null && purchase.consumed;
        }
    }

    public void setPayListener(Activity activity, FNThirdSdkType type, FNThirdSdkParams params,
                               FNThirdSdkCallback callback) {
        synchronized (this) {
            payListeners.put(type, callback);
        }
        Log.i(TAG, "setPayListener " + type);
    }

    public void pay(Activity activity, FNThirdSdkType type, FNThirdSdkProduct product,
                    FNThirdSdkParams params, FNThirdSdkCallback callback) {
        boolean paid;
        FNThirdSdkCallback listener;
        synchronized (this) {
            // Unlike the store, where the buyer decides, the result here comes only from the flag
            // markNextPaymentPaid sets. Reading and clearing it under one lock lets each mark
            // serve exactly one pay call, even a call with a null product, which still answers 1.
            // The answer also goes out on the calling thread before pay returns.
            paid = nextPaymentPaid;
            nextPaymentPaid = false;
            listener = payListeners.get(type);
        }
        String productId = product == null ? null : product.productId;
        if (!paid || product == null) {
            Log.i(TAG, "pay " + type + " productId=" + productId + " -> 1 payment not completed");
            answer(listener, callback, 1, "payment not completed", new FNThirdSdkParams());
            return;
        }

        String purchaseId = UUID.randomUUID().toString();
        synchronized (this) {
            purchases.put(purchaseId, new Purchase(productId));
        }

        FNThirdSdkParams result = new FNThirdSdkParams();
        result.add("pay_type", "1");
        result.add("productId", productId);
        result.add("token", product.token);
        result.add("roleId", product.roleId);
        result.add("serverId", product.serverId);
        result.add("callbackInfo", product.callbackInfo);
        result.add("purchase_id", purchaseId);
        result.add("payment_id", UUID.randomUUID().toString());
        result.add("purchase_token", purchaseId);
        // This signature is only the SHA-256 hex of the purchase id. The store does not make it,
        // so a check against a store's signing key will not accept it.
        result.add("signature", sha256Hex(purchaseId));
        if (type == FNThirdSdkType.ONESTORE) {
            result.add("original_data", originalData(productId, purchaseId));
            result.add("callbackInfo", product.uid + "_SSJJ_" + product.callbackInfo + "_SSJJ_"
                    + product.token + "_SSJJ_" + product.serverId + "_SSJJ_" + product.roleId);
            result.addObj("consume_listener", new FNThirdSdkParams.TransformCallback() {
                @Override
                public void onCallback(int code, String msg, FNThirdSdkParams p) {
                    Log.i(TAG, "consume_listener " + purchaseId + " code=" + code + " msg=" + msg);
                    if (code == 0) {
                        consume(purchaseId, productId);
                    }
                }
            });
        } else {
            result.add("original_data", purchaseId);
        }

        Log.i(TAG, "pay " + type + " productId=" + productId + " -> 0 purchaseId=" + purchaseId);
        answer(listener, callback, 0, "payment completed", result);
    }

    public void invoke(Activity activity, String name, FNThirdSdkType type, FNThirdSdkParams params,
                       FNThirdSdkCallback callback) {
        Log.i(TAG, "invoke " + name + " " + type);
        int code;
        String msg;
        FNThirdSdkParams result = new FNThirdSdkParams();
        if (CONSUME_METHOD.equals(name) && params != null) {
            String purchaseId = params.get("original_data");
            code = consume(purchaseId, params.get("productId"));
            msg = code == 0 ? "consume success" : "consume failed";
            result.add("purchase_id", purchaseId);
        } else {
            code = 1;
            msg = "unsupported: " + name;
        }
        if (callback != null) {
            callback.onCallback(code, msg, result);
        }
    }

    private int consume(String purchaseId, String productId) {
        int code;
        synchronized (this) {
            Purchase purchase = purchaseId == null ? null : purchases.get(purchaseId);
            if (purchase == null || purchase.consumed
                    || (productId != null && !productId.equals(purchase.productId))) {
                code = 1;
            } else {
                purchase.consumed = true;
                code = 0;
            }
        }
        Log.i(TAG, "consume " + purchaseId + " -> " + code);
        return code;
    }

    private static void answer(FNThirdSdkCallback listener, FNThirdSdkCallback callback, int code,
                               String msg, FNThirdSdkParams params) {
        if (listener != null) {
            listener.onCallback(code, msg, params);
        }
        if (callback != null && callback != listener) {
            callback.onCallback(code, msg, params);
        }
    }

    private static String originalData(String productId, String purchaseId) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId == null ? JSONObject.NULL : productId);
            json.put("purchaseId", purchaseId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
