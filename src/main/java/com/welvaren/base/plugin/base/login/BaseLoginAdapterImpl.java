/*
 * Gives the login layer one shared adapter whose getUserInfo hands back the process-wide UserInfo
 * instance.
 */
package com.welvaren.base.plugin.base.login;

import com.welvaren.utils.data.user.UserInfo;

public class BaseLoginAdapterImpl {
    private static final BaseLoginAdapterImpl INSTANCE = new BaseLoginAdapterImpl();

    public static BaseLoginAdapterImpl getInstance() {
        return INSTANCE;
    }

    public UserInfo getUserInfo() {
        return UserInfo.getInstance();
    }
}
