package com.lanvelor.common.bgp2.flow;

import java.util.HashMap;
import java.util.Map;

class BgpParam {
    public String url;
    // use the cached replacement host
    public boolean useCacheHost;
    public boolean requestBgpHost;
    public boolean requestRouter;
    // retry a failed router by HTTPDNS IP
    public boolean useHttpDns;
    public String method = "GET";
    public boolean async;
    public int retryCount;
    // retry delay in ms
    public long retryDelay;
    public Map<String, String> params;
    public Map<String, String> headers = new HashMap<String, String>();
}
