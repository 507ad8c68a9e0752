package com.zenvomex.reminder;

/** 自家服务器地址，按顺序尝试；系统属性 zenvomex.api（逗号分隔）可改指向。 */
public class Api {
    // 内置地址，占位
    private static final String BASES = "https://your-api-host";

    public static String[] bases() {
        String v = System.getProperty("zenvomex.api", BASES);
        return v.trim().split("\\s*,\\s*");
    }
}
