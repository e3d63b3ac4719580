package com.welvaren.utils.data.user;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user, set by the login flow or the game.
 */
public class UserInfo {
    private static final UserInfo INSTANCE = new UserInfo();

    public String uid = "";

    public static UserInfo getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        return params;
    }
}
