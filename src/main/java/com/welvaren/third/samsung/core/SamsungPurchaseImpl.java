/*
 * Bridges the purchase interface to the Samsung channel of the third-party SDK factory and
 * confirms each successful purchase with the game server before it is consumed. pay starts a
 * purchase without a callback. The listener set by setPayListener receives the result, posts the
 * purchase and payment ids with role, server and token data to the order URL, and asks the SDK to
 * consume the purchase only when the server response parses as success. setOrderUrl must run
 * before a purchase completes.
 */
package com.welvaren.third.samsung.core;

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

public class SamsungPurchaseImpl implements IPurchase {

    @Override
    public boolean hasLib() {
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
     * Read when each purchase callback runs, so it can be set after setPayListener but must be set
     * before results arrive.
     */
    private String orderUrl = "";

    public void setPayListener(final Activity activity) {
        // A new callback object is created and registered on every call.
        FNThirdSdkFactory.getInstance().setPayListener(activity, FNThirdSdkType.SAMSUNG, new FNThirdSdkParams(), new FNThirdSdkCallback() {
            @Override
            public void onCallback(int code, final String msg, FNThirdSdkParams fnThirdSdkParams) {
                // Non-zero codes are ignored without logging or a server request.
                if(code == 0){
                    String payType = fnThirdSdkParams.get("pay_type");
                    // pay_type "1" is a fresh purchase; "3" and "2" are redelivery paths found by
                    // a query and by payment respectively; every type reaches the same server
                    // request.
                    if("1".equals(payType)){
                        Ut.logBaseI("SmPay","SM充值成功流程");
                    }else{
                        Ut.logBaseI("SmPay","SM补单流程");
                        if("3".equals(payType)){
                            Ut.logBaseI("SmPay","查单SM补单流程");
                        }else if ("2".equals(payType)){
                            //支付补单
                            Ut.logBaseI("SmPay","支付SM补单流程");
                        }
                    }

                    // productId and purchaseId are final because the nested consume callback
                    // captures them.
                    final String productId = fnThirdSdkParams.get("productId");
                    String callbackInfo = fnThirdSdkParams.get("callbackInfo");
                    String roleId = fnThirdSdkParams.get("roleId");
                    String serverId = fnThirdSdkParams.get("serverId");
                    final String purchaseId = fnThirdSdkParams.get("purchase_id");
                    String paymentId = fnThirdSdkParams.get("payment_id");
                    String token = fnThirdSdkParams.get("token");
                    // purchaseId is sent under both receipt_data and receiptData, and payment_id
                    // goes out as transaction_id.
                    HttpRequest request = new HttpRequest.Builder().setMethod(HttpRequest.Method.POST)
                            .setUrl(orderUrl)
                            .addParams(UserInfo.getInstance().getCommonParams())
                            .addParam("product_id",productId).addParam("receipt_data",purchaseId)
                            .addParam("receiptData",purchaseId)
                            .addParam("transaction_id",paymentId)
                            .addParam("callback_info",callbackInfo)
                            .addParam("oauth_token",token)
                            .addParam("roleId",roleId)
                            .addParam("server_id",serverId)
                            .build();

                    HttpHelper.getInstance().execute(request, new HttpCallback() {
                        @Override
                        public void onSuccess(HttpResponse response) {
                            // A non-successful HTTP status ends the flow with no log and no
                            // consume.
                            if (response.isSuccessful()) {
                                ResponseParser.parse(response.getBody(), new ResponseParser.Callback<String>() {
                                    @Override
                                    public void onSuccess(String data) {
                                        //消耗商品
                                        FNThirdSdkParams extra = new FNThirdSdkParams();
                                        extra.add("productId",productId);
                                        extra.add("original_data",purchaseId);
                                        // The consume call carries productId and the purchase id
                                        // as original_data, and it runs only after the server
                                        // accepted the order.
                                        FNThirdSdkFactory.getInstance().invoke(activity,"HwSMConsumePurchase",FNThirdSdkType.SAMSUNG,extra,new FNThirdSdkCallback(){
                                            @Override
                                            public void onCallback(int code, String msg, FNThirdSdkParams fnThirdSdkParams) {
                                                if(code == 0){
                                                    Ut.logBaseI("SmPay","SM消费成功："+msg);
                                                }else{
                                                    Ut.logBaseE("SmPay","SM消费失败："+msg);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(String data, JSONObject obj) {
                                        // The purchase is left unconsumed when the server rejects
                                        // the order.
                                        Ut.logBaseE("SmPay","SM下单失败: "+data);
                                    }

                                    @Override
                                    public void onException(Exception e) {
                                        Ut.logBaseException(e);
                                        Ut.logBaseE("SmPay","SM下单异常："+e.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(HttpError error) {
                            // A network failure also leaves the purchase unconsumed.
                            Ut.logBaseE("SmPay","SM下单失败，网络异常："+error.getMessage());
                        }
                    });
                }
            }
        });
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    /**
     * The context must be an Activity or the cast throws; the outcome arrives only through the
     * listener registered by setPayListener.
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
        FNThirdSdkFactory.getInstance().pay((Activity)context, FNThirdSdkType.SAMSUNG, product, extra, null);
    }
}
