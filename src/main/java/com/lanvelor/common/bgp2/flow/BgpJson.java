/*
 * Reads single keys from parsed JSON, as a long or a list of strings.
 */
package com.lanvelor.common.bgp2.flow;

import java.util.List;

interface BgpJson {
    boolean hasKey(String key);

    long getLong(String key);

    List<String> getStringList(String key);
}
