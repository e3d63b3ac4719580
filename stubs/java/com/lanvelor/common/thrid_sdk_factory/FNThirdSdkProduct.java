// Stand-in for the store billing bridge (a billing service): the product to pay for.
package com.lanvelor.common.thrid_sdk_factory;

public class FNThirdSdkProduct {
    public String productId;
    public String token;
    public String uid;
    public String roleId;
    public String serverId;
    public String callbackInfo;
}
