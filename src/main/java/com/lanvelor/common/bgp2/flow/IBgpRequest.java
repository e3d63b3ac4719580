package com.lanvelor.common.bgp2.flow;

/**
 * Performs one request to url and reports the result through back.
 */
interface IBgpRequest {
    void doRequest(String url, BgpParam param, BgpBack back);
}
