package com.zenvomex.reminder;

/** 地图搜索配置常量。 */
public class MapConfig {
    // 高德 Web 服务 Key
    public static final String AMAP_KEY = "YOUR_AMAP_KEY";

    // 搜索代理地址，默认留空
    public static final String PROXY_URL =
            "";

    /** 配置了 Key 或代理地址时，站点搜索可用。 */
    public static boolean isSearchAvailable() {
        // Search is available when either the key or the proxy has non-whitespace text.
        return AMAP_KEY.trim().length() > 0 || PROXY_URL.trim().length() > 0;
    }
}
