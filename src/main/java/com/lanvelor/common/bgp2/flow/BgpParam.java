package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;
import java.util.Map;

class BgpParam {
    // request URL
    public String a;
    // use the cached replacement host
    public boolean b;
    // try the bgp host
    public boolean c;
    // try the routers
    public boolean d;
    // retry a failed router by HTTPDNS IP
    public boolean e;
    // HTTP method
    public String f = "GET";
    // run asynchronously
    public boolean g;
    // retry count
    public int j;
    // retry delay in ms
    public long k;
    // request params
    public Map<String, String> l;
    // request headers
    public Map<String, String> headers = new HashMap<String, String>();
}
