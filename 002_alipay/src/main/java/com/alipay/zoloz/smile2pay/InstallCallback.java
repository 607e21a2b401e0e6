/*
 * Extends the feature callback with two extra negative event codes, for model loading and for
 * token validation.
 */
package com.alipay.zoloz.smile2pay;

import com.alipay.zoloz.smile2pay.feature.FeatureCallback;

public abstract class InstallCallback extends FeatureCallback {

    public static final int EVENT_CODE_MODEL_LOADING                = -8;

    /**
     * 校验 AuthToken 中
     */
    public static final int EVENT_CODE_AUTHTOKEN_VALIDATING         = -9;
}
