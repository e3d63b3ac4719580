/*
 * Carries the six string fields of a payment: product, token, user, role, server and callback
 * info. There is no validation and no default, so each field stays null until its setter is
 * called, and a setter accepts null or empty values as given.
 */
package com.welvaren.third.model;

/**
 * What the game pays for, and for whom.
 */
public class PayParams {
    private String productId;
    private String token;
    private String uid;
    private String roleId;
    private String serverId;
    /**
     * Passed through as an opaque string; nothing in this class reads or parses it.
     */
    private String callbackInfo;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }
}
