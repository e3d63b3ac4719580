/*
 * Bridges the purchase interface to the OneStore channel of the third-party SDK factory and
 * reports each completed purchase to the game server before it is consumed. pay hands the product
 * to the SDK with no callback, so results arrive only through the listener that setPayListener
 * registers. On a success code the listener posts the purchase data to the URL from setOrderUrl,
 * adding the fields split out of the callback info by parseDevelopmentPayload. It then tells the
 * SDK's consume listener whether to consume the item. setOrderUrl and setPayListener must both run
 * before a purchase finishes.
 */
package com.welvaren.third.onestore.core;

import android.app.Activity;
import android.content.Context;

import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkCallback;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkFactory;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkParams;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkProduct;
import com.lanvelor.common.thrid_sdk_factory.FNThirdSdkType;
import com.welvaren.third.base.interfaces.IPurchase;
import com.welvaren.third.extra.ExtraParams;
import com.welvaren.third.model.EventParams;
import com.welvaren.third.model.PayParams;
import com.welvaren.utils.Ut;
import com.welvaren.utils.data.ResponseParser;
import com.welvaren.utils.data.user.UserInfo;
import com.welvaren.utils.http.HttpCallback;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpRequest;
import com.welvaren.utils.http.core.message.HttpResponse;

import org.json.JSONObject;

public class OneStorePurchaseImpl implements IPurchase {
    private static final String TAG = "OneStorePurchaseImpl";

    /**
     * Created lazily on the first setPayListener call and reused afterwards, so registering again
     * hands the factory the same listener instance.
     */
    private FNThirdSdkCallback mCallback;
    /**
     * Read inside the listener when each purchase result arrives, not when the listener is built,
     * so a later setOrderUrl call still applies; until then the POST goes to an empty URL.
     */
    private String mOrderUrl = "";

    @Override
    public boolean hasLib() {
        // Always reports false, whether or not the OneStore library is present.
        return false;
    }

    @Override
    public boolean init(Context context, EventParams eventParams, ExtraParams extraParams) {
        return false;
    }

    public boolean invoke(String s, EventParams eventParams, ExtraParams extraParams) {
        return false;
    }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException; the
     * null callback means the purchase outcome is delivered only to the listener registered by
     * setPayListener.
     */
    public void pay(Context context, PayParams payParams) {
        FNThirdSdkProduct product = new FNThirdSdkProduct();

        product.productId = payParams.getProductId();
        product.token = payParams.getToken();
        product.uid = payParams.getUid();
        product.roleId = payParams.getRoleId();
        product.serverId = payParams.getServerId();

        product.callbackInfo = payParams.getCallbackInfo();
        FNThirdSdkParams extra = new FNThirdSdkParams();
        FNThirdSdkFactory.getInstance().pay((Activity)context, FNThirdSdkType.ONESTORE, product, extra, null);
    }

    public void setPayListener(Activity activity) {
        // The listener is built once; later calls only register it again with the factory.
        if (mCallback == null) {
            mCallback = new FNThirdSdkCallback() {
                @Override
                public void onCallback(int i, String msg, FNThirdSdkParams fnThirdSdkParams) {
                    // Only code 0 is handled; any other code returns without a server request or a
                    // consume decision.
                    if (i == 0) {
                        String payType = fnThirdSdkParams.get("pay_type");
                        // A pay_type of "1" marks a fresh purchase and anything else a redelivered
                        // one; both go through the same server request below, and only the log
                        // line differs.
                        if ("1".equals(payType)) {
                            Ut.logBaseI(TAG, "oneStore充值成功流程");
                        } else {
                            Ut.logBaseI(TAG, "oneStore补单流程");

                        }

                        String productId = fnThirdSdkParams.get("productId");
                        String purchaseToken = fnThirdSdkParams.get("purchase_token");
                        String signature = fnThirdSdkParams.get("signature");
                        String originalData = fnThirdSdkParams.get("original_data");
                        String callbackInfo = fnThirdSdkParams.get("callbackInfo");
                        // The consume listener may be absent; when it is, the server is still
                        // notified but no consume decision is sent back.
                        FNThirdSdkParams.TransformCallback obj = fnThirdSdkParams.getObj("consume_listener") != null ? (FNThirdSdkParams.TransformCallback) fnThirdSdkParams.getObj("consume_listener") : null;
                        final FNThirdSdkParams.TransformCallback callbackConsumer = obj;
                        fnThirdSdkParams.get("purchase_time");

                        HttpRequest request = new HttpRequest.Builder().setMethod(HttpRequest.Method.POST)
                                .setUrl(mOrderUrl)
                                .addParams(UserInfo.getInstance().getCommonParams())
                                .addParam("originalData", originalData)
                                .addParam("purchaseToken", purchaseToken)
                                .addParam("product_id", productId)
                                .addParam("signature", signature)
                                .build();

                        // Must run after build(), because it writes straight into the built
                        // request's parameter map.
                        parseDevelopmentPayload(request, callbackInfo);
                        HttpHelper.getInstance().execute(request, new HttpCallback() {
                            @Override
                            public void onSuccess(HttpResponse response) {
                                // An unsuccessful HTTP status skips parsing, so the consume
                                // listener gets no call in that case.
                                if (response.isSuccessful()) {
                                    ResponseParser.parse(response.getBody(), new ResponseParser.Callback<String>() {
                                        @Override
                                        public void onSuccess(String data) {
                                            Ut.logBaseI(TAG, "下单成功，进行消费");
                                            //消耗商品
                                            if (callbackConsumer != null) {
                                                // Code 0 tells the SDK to consume the purchase, and
                                                // this happens only after the server accepted the
                                                // order.
                                                callbackConsumer.onCallback(0, "pay suc", new FNThirdSdkParams());
                                            }
                                        }

                                        @Override
                                        public void onFailed(String data, JSONObject obj) {
                                            Ut.logBaseE(TAG, "下单失败，不进行消费");
                                            if (callbackConsumer != null) {
                                                // Code 1 tells the SDK to leave the purchase
                                                // unconsumed.
                                                callbackConsumer.onCallback(1, "pay failed: " + data, new FNThirdSdkParams());
                                            }
                                        }

                                        @Override
                                        public void onException(Exception e) {
                                            Ut.logBaseException(TAG, e);
                                            if (callbackConsumer != null) {
                                                callbackConsumer.onCallback(1, "pay exception", new FNThirdSdkParams());
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(HttpError error) {
                                Ut.logBaseE(TAG, "下单失败，网络错误,不进行消费");
                                if(callbackConsumer!=null){
                                    callbackConsumer.onCallback(1, "pay internet error", new FNThirdSdkParams());
                                }
                            }
                        });
                    }
                }
            };
        }

        FNThirdSdkParams extra = new FNThirdSdkParams();
        FNThirdSdkFactory.getInstance().setPayListener(activity, FNThirdSdkType.ONESTORE, extra, mCallback);
    }

    /**
     * 处理developmentpayload：按"_SSJJ_"拆分后写入请求参数
     */
    private void parseDevelopmentPayload(HttpRequest httpRequest, String developpayload){
        // Element 0 is never used. For example, "x_SSJJ_cb_SSJJ_tok_SSJJ_s1" splits into four
        // parts, so index is 3 and callback_info=cb, oauth_token=tok and server_id=s1 are added;
        // role_id is left out.
        if(developpayload!=null&&developpayload.contains("_SSJJ_")){
            String [] parameters = developpayload.split("_SSJJ_");

            // String.split drops trailing empty strings, so a payload ending in "_SSJJ_" yields
            // fewer parts and the later keys are not added.
            int index = parameters.length-1;
            if(index>=1){
                var mCallbackInfo= parameters[1];
                httpRequest.getParams().put("callback_info",mCallbackInfo);
            }

            if(index>=2){
                var oauth_token =  parameters[2];
                httpRequest.getParams().put("oauth_token",oauth_token);
            }

            if(index>=3){
                var server_id = parameters[3];
                httpRequest.getParams().put("server_id",server_id);
            }

            if(index>=4){
                var role_id = parameters[4];
                httpRequest.getParams().put("role_id",role_id);
            }
        }else{
            Ut.logBaseI("developmentpayload为空,使用当前参数");
            // Without the separator only callback_info is written, as an empty value; server and
            // role come solely from the common user parameters.
            httpRequest.getParams().put("callback_info","");
        }
    }

    public void setOrderUrl(String mOrderUrl) {
        this.mOrderUrl = mOrderUrl;
    }

}
