// Stand-in for the store billing bridge (a billing service): the supported store channels.
package com.lanvelor.common.thrid_sdk_factory;

public enum FNThirdSdkType {
    ONESTORE,
    SAMSUNG
}
