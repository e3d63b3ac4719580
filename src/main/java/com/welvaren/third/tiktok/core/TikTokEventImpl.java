/*
 * Sends game analytics to the TikTok Business SDK. init builds the SDK configuration and starts
 * tracking; the logging methods then send either standard TikTok events or custom events built
 * from event parameter keys. Purchases are reported with a single in-app content item priced from
 * the given string, in a currency that follows the AppsFlyer currency setting. hasLib checks by
 * reflection whether the SDK classes are present, and init must succeed before events are tracked.
 */
package com.welvaren.third.tiktok.core;

import android.content.Context;

import com.welvaren.third.af.AppsFlyerEntry;
import com.welvaren.third.base.interfaces.IEvent;
import com.welvaren.third.extra.ExtraParams;
import com.welvaren.third.model.EventParams;
import com.welvaren.third.tiktok.TikTokEntry;
import com.welvaren.utils.Ut;
import com.welvaren.utils.common.log.Logger;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;

public class TikTokEventImpl implements IEvent {
    @Override
    public boolean init(Context context, EventParams eventParams, ExtraParams extraParams) {

        // Any exception during configuration or start-up is logged and turns into a false return.
        try{
            String tiktokAppId = Ut.getResString(context,"ssjj_tiktok_app_id");
            // The package name is passed as the app id, while the TikTok app id comes from the
            // string resource.
            TikTokBusinessSdk.TTConfig config = new TikTokBusinessSdk.TTConfig(context.getApplicationContext())
                    .setAppId(context.getPackageName()) // Set AppId as package name
                    .setTTAppId(tiktokAppId)
                    .setLogLevel(TikTokBusinessSdk.LogLevel.INFO);
            if (Ut.isOpenThirdEventSdkDebugMode()){
                Ut.logBaseI("打开TT测试模式");
                config.openDebugMode();
            }
            // initializeSdk must precede startTrack, so tracking begins only once the
            // configuration is applied.
            TikTokBusinessSdk.initializeSdk(config);

            Ut.logBaseI("TT初始化成功");
            TikTokBusinessSdk.startTrack();

            return true;
        }catch (Exception e){
            Ut.logBaseException(e);
            return false;
        }
    }

    @Override
    public void logEvent(Context context, String eventName, EventParams eventParams) {
        // The match ignores case, so "finishguide" also qualifies; the event is forwarded through
        // TikTokEntry as the standard tutorial-complete event instead of being tracked here.
        if("Finish_Guide".equalsIgnoreCase(eventName)||"FinishGuide".equalsIgnoreCase(eventName)){
            Ut.logBaseI("事件转换，Finish_Guide转换成标准事件");
            TikTokEntry.getInstance().logEvent(context, EventName.COMPLETE_TUTORIAL.toString(), eventParams);
        }else{
            TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(eventName);
            // Each regular key becomes a property; a null or empty parameter set yields an event
            // with only its name.
            if(eventParams!=null&&!eventParams.getKeys().isEmpty()){
                for(String key :eventParams.getKeys()){
                    builder.addProperty(key,eventParams.getValue(key));
                }
            }

            // Values for the extra keys are read with the same getValue lookup used for the
            // regular keys.
            if(eventParams!=null&&!eventParams.getExtraKeys().isEmpty()){
                for(String key :eventParams.getExtraKeys()){
                    builder.addProperty(key,eventParams.getValue(key));
                }
            }
            TikTokBusinessSdk.trackTTEvent(builder.build());
        }

    }

    @Override
    public void logPurchaseEvent(Context context, String price, String orderId) {
        try {
            // The price is parsed twice, as a double for the event value and as a float for the
            // content price. For example, "4.99" gives a value of 4.99 and one item at 4.99f; a
            // null or non-numeric price throws, is logged, and no event is sent.
            double value = Double.parseDouble(price);
            float contentPrice = Float.parseFloat(price);
            TTContentParams contentParams = TTContentParams.newBuilder().setContentCategory("game")
                    .setPrice(contentPrice).setQuantity(1).build();
            TTContentParams[] params = {contentParams};
            // The builder's result is cast to TTContentsEvent before being tracked.
            TTContentsEvent event = (TTContentsEvent) TTPurchaseEvent.newBuilder()
                    .setCurrency(resolveCurrency())
                    .setValue(value)
                    .setContents(params)
                    .setContentType("inapp")
                    .addProperty("order",orderId)
                    .build();
            TikTokBusinessSdk.trackTTEvent(event);
        }catch (Exception e){
            Ut.logBaseException(e);
        }
    }

    public void login() {
        TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.LOGIN.toString()).build());
    }

    @Override
    public boolean hasLib() {
        try{
            // Loading the SDK entry class by name shows whether the library is on the classpath;
            // ClassNotFoundException leads to the false return.
            Class.forName("com.tiktok.TikTokBusinessSdk");
            return true;
        }catch (Exception e){
            Ut.logBaseW("没有tiktok类库");
        }
        return false;
    }

    public boolean invoke(String name, EventParams eventParams, ExtraParams extraParams) {
        return false;
    }

    public void logInstall() {
        TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.INSTALL_APP.toString()).build());
    }

    public void logLaunch() {
        TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.LAUNCH_APP.toString()).build());
    }

    public void logCreateRole(String roleId, String nickName) {
        TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.CREATE_ROLE.toString())
                .addProperty("role_id", roleId)
                .addProperty("role_name", nickName)
                .build());
    }

    public void logRegister() {
        TikTokBusinessSdk.trackTTEvent(TTBaseEvent.newBuilder(EventName.REGISTRATION.toString()).build());
    }

    public void logout() {
        TikTokBusinessSdk.logout();
    }

    public void setCustomerUserIdentify(String identify, String userName, String phoneNum, String email) {
        Logger.log("setCustomerUserIdentify："+identify+",userName:"+userName);
        // The previous identity is logged out first so that the new one replaces it.
        TikTokBusinessSdk.logout();
        // Each empty argument is replaced with "uk" before identify is called.
        TikTokBusinessSdk.identify(Ut.isStringEmpty(identify)?"uk":identify,Ut.isStringEmpty(userName)?"uk":userName,Ut.isStringEmpty(phoneNum)?"uk":phoneNum,Ut.isStringEmpty(email)?"uk":email);
    }

    // 按AppsFlyer配置的币种返回TT币种，默认USD
    private TTContentsEventConstants.Currency resolveCurrency() {
        // The AppsFlyer code is compared ignoring case, so "krw" maps to KRW; a null or unlisted
        // code falls through to USD.
        if ("USD".equalsIgnoreCase(AppsFlyerEntry.getInstance().getAppsflyerCurrencyCode())) {
            return TTContentsEventConstants.Currency.USD;
        } else if ("KRW".equalsIgnoreCase(AppsFlyerEntry.getInstance().getAppsflyerCurrencyCode())) {
            return TTContentsEventConstants.Currency.KRW;
        } else if ("JPY".equalsIgnoreCase(AppsFlyerEntry.getInstance().getAppsflyerCurrencyCode())) {
            return TTContentsEventConstants.Currency.JPY;
        } else if ("TWD".equalsIgnoreCase(AppsFlyerEntry.getInstance().getAppsflyerCurrencyCode())) {
            return TTContentsEventConstants.Currency.TWD;
        } else if ("HKD".equalsIgnoreCase(AppsFlyerEntry.getInstance().getAppsflyerCurrencyCode())) {
            return TTContentsEventConstants.Currency.HKD;
        } else {
            return TTContentsEventConstants.Currency.USD;
        }
    }
}
