/*
 * Groups a main host, its BGP host and router URLs; the example passes it to
 * BgpClientProxy.saveHostInfo.
 */
package com.lanvelor.common.bgp2.flow;

import java.util.List;

class HostInfo {
    public String mainHost;
    public String bgpHost;
    public List<String> routerUrls;

    @Override
    public String toString() {
        return "HostInfo{mainHost=" + mainHost + ", bgpHost=" + bgpHost + ", routerUrls=" + routerUrls + "}";
    }
}
