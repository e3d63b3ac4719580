// Stand-in for the store billing bridge (a billing service): result callback.
package com.lanvelor.common.thrid_sdk_factory;

public interface FNThirdSdkCallback {
    void onCallback(int code, String msg, FNThirdSdkParams params);
}
