package com.lanvelor.common.bgp2.flow;

/**
 * Status 1 is success, -2 means 404 (blacklisted host), -1 any other failure.
 */
interface BgpBack {
    void onBack(int status, String msg, BgpResponse response);
}
