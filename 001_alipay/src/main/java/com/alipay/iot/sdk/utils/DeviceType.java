package com.alipay.iot.sdk.utils;

/**
 * Known device families, walked in declaration order by DeviceManager: device() is matched
 * exactly against Build.MODEL, platform() as a substring of the ro.build.product,
 * ro.board.platform, ro.product.device and ro.product.name properties. The id tells
 * DeviceManager which CPU id and flash id reader to use.
 */
public enum DeviceType {
    F1("F1", "rk3288", 1),
    RK("RK", "rk", 2),
    F4("F4", "msm8953", 3),
    QCOM("QCOM", "msm", 4),
    SUNMI("SUNMI", "sunmi", 5),
    MARIO("MARIO", "mt8167", 6),
    MTK("MTK", "mt", 7);

    private final String device;
    private final String platform;
    private final int id;

    DeviceType(String device, String platform, int id) {
        this.device = device;
        this.platform = platform;
        this.id = id;
    }

    public String device() {
        return device;
    }

    public String platform() {
        return platform;
    }

    public int id() {
        return id;
    }
}
